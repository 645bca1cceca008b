package com.quatefen.open.events;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.astro.DateTimeUtil;
import base.BaseFragment;
import calendar.model.EventKind;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_ui.widget.JButton;

import app.util.AuthManager;
import app.util.CompareUtils;
import app.util.TzDateTime;

/**
 * イベントの日時編集機能を提供する基底クラス.
 * イベントの日時編集に関わる機能を定義し、イベント個別の差分ロジックを抽象化する.
 */
public abstract class EventTimeEditor extends BaseFragment {

    /**
     * 利用可能なタイムゾーンIDを提供する.
     * @param viewCalendar 表示中のカレンダー
     * @param preferredTzNames 利用したいタイムゾーンIDの優先リスト
     * @return 優先リストのうち利用可能な最初のID。
     * どれも該当しなかった場合はカレンダーに設定されたIDが利用可能であればそのID、
     * それ以外はデフォルト値を返す.
     */
    protected String pickAvailableName(final ViewCalendar viewCalendar, final String... preferredTzNames) {
        final AuthManager authManager = AuthManager.getInstance();
        if (preferredTzNames != null && preferredTzNames.length > 0) {
            // Order matters: the first preferred ID that AuthManager lists is returned.
            for (final String tzName : preferredTzNames) {
                if (authManager.getAvailableTimeZoneIds().contains(tzName)) {
                    return tzName;
                }
            }
        }
        // The calendar's start zone is used only if it is listed too. Otherwise the default name
        // is returned, also when viewCalendar is null.
        if (viewCalendar != null && authManager.getAvailableTimeZoneIds().contains(viewCalendar.beginTimezone)) {
            return viewCalendar.beginTimezone;
        }
        return authManager.getDefaultTimeZoneId();
    }

    /**
     * 日付ボタンにテキスト表示を設定する.
     * @param button 対象のボタン
     * @param year 対象の年
     * @param month 対象の月（1始まり）
     * @param day 対象の日
     */
    protected void setDateButtonText(final JButton button, final Integer year, final Integer month, final Integer day) {
        if (button != null) {
            final String label;
            if (year != null && month != null && day != null) {
                final TzDateTime date = new TzDateTime();
                // The month is 1-based here and is reduced by one for setDateTime, so March (3) is
                // passed as 2. The time fields are zeroed.
                date.setDateTime(0, 0, 0, day, month - 1, year);
                label = DateTimeUtil.formatFullDateOf(getContext(), date);
            } else {
                label = DateTimeUtil.formatFullDateOf(getContext(), null);
            }
            button.setText(label);
        }
    }

    /**
     * 時刻ボタンにテキスト表示を設定する.
     * @param button 対象のボタン
     * @param minutes 対象の時刻
     */
    protected void setTimeButtonText(final JButton button, final Integer minutes) {
        if (button != null) {
            final String label = DateTimeUtil.formatMinutesOfDay(getContext(), minutes);
            button.setText(label);
        }
    }

    /**
     * 日付ボタンと時刻ボタンのテキストおよび有効/無効を設定する.
     * @param dateButton 対象の日付ボタン
     * @param timeButton 対象の時刻ボタン
     * @param viewTime 対象の時刻
     */
    protected void bindTimeButtons(final JButton dateButton, final JButton timeButton, final ViewTime viewTime) {
        // Both buttons must be non-null here because setEnabled is called on them directly, unlike
        // the null-tolerant text setters.
        if (viewTime == null) {
            dateButton.setEnabled(false);
            timeButton.setEnabled(false);
            setDateButtonText(dateButton, null, null, null);
            setTimeButtonText(timeButton, null);
        } else if (!viewTime.isDateSet()) {
            dateButton.setEnabled(true);
            timeButton.setEnabled(false);
            setDateButtonText(dateButton, viewTime.year, viewTime.month, viewTime.day);
            setTimeButtonText(timeButton, viewTime.minutes);
        } else {
            dateButton.setEnabled(true);
            timeButton.setEnabled(true);
            setDateButtonText(dateButton, viewTime.year, viewTime.month, viewTime.day);
            setTimeButtonText(timeButton, viewTime.minutes);
        }
    }

    /**
     * タイムゾーン行のボタン表示および表示/非表示を設定する.
     * @param group 対象の設定列
     * @param button 対象のボタン
     * @param viewCalendar 表示中のカレンダー
     * @param allViewTimes 対象の時刻リスト
     */
    protected void bindCalendarRow(final ViewGroup group, final JButton button, final ViewCalendar viewCalendar, final ViewTime... allViewTimes) {
        boolean hasTimes = false;
        boolean hasTimeValue = false;
        String preferredTzName = null;
        if (allViewTimes != null && allViewTimes.length > 0) {
            for (final ViewTime viewTime : allViewTimes) {
                if (viewTime != null) {
                    hasTimes = true;
                    // The first non-empty zone among the times is kept. A null or empty zone on an
                    // earlier time does not block a later one.
                    if (TextUtils.isEmpty(preferredTzName)) {
                        preferredTzName = viewTime.timezone;
                    }
                    if (viewTime.minutes != null) {
                        hasTimeValue = true;
                    }
                }
            }
        }

        if (button != null) {
            final String timezone = pickAvailableName(viewCalendar, preferredTzName);
            final AuthManager authManager = AuthManager.getInstance();
            final String displayName = authManager.getDisplayName(timezone);
            final String description = authManager.getOffsetText(timezone);
            // With display name D, description S and ID Z the label reads "D  [ S (Z) ]".
            button.setText(displayName + "  [ " + description + " (" + timezone + ") ]");
        }
        if (group != null) {
            // The row is hidden when no non-null time was passed.
            if (!hasTimes) {
                group.setVisibility(View.GONE);
            } else if (!hasTimeValue && CompareUtils.equalsOrBothEmpty(preferredTzName, AuthManager.getInstance().getDefaultTimeZoneId())
                    && (viewCalendar == null
                    || CompareUtils.equalsOrBothEmpty(preferredTzName, viewCalendar.beginTimezone))) {
                // Reached when no time has minutes and the zone equals the default name and, if a
                // calendar is shown, also the calendar's start zone. Null and empty count as
                // equal, so an unset zone matches an empty default.
                group.setVisibility(View.GONE);
            } else {
                group.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * イベント制御モジュールを返す.
     * @return イベント制御モジュール
     */
    protected abstract EventKind getEventController();

    /**
     * イベントを変更する.
     * @param newEvent 変更後のイベント
     */
    protected abstract void updateEvent(ViewEvent newEvent);

    /**
     * Builds the event that the form currently describes.
     * @return イベント
     */
    protected abstract ViewEvent buildEvent();

    /** Digest of the form when the event finished loading; null until then. */
    private byte[] loadedDigest;

    /**
     * Called once the form shows the loaded (or new) event; remembers its state so that
     * hasUnsavedChanges can tell later edits apart.
     */
    protected void onEventReady() {
        loadedDigest = buildEvent().toBytes();
    }

    /**
     * True when the form no longer describes the event recorded by onEventReady. False before
     * the event has finished loading.
     */
    protected boolean hasUnsavedChanges() {
        return loadedDigest != null && !java.util.Arrays.equals(loadedDigest, buildEvent().toBytes());
    }

    /**
     * イベント操作のアクションハンドラ.
     */
    public interface EventActionListener {

        /**
         * イベントを編集する.
         * @param calendarId 対象のカレンダーID
         * @param originalEvent 編集対象のイベント
         */
        void onEventEdit(final CalendarId calendarId, final ViewEvent originalEvent);

        /**
         * イベントを削除する.
         * @param calendarId 対象のカレンダーID
         * @param originalEvent 削除対象のイベント
         */
        void onEventDelete(final CalendarId calendarId, final ViewEvent originalEvent);
    }
}
