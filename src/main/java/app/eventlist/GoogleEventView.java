/*
 * Shows the detail of one Google Calendar event instance inside the shared event-detail adapter.
 * setEvent stores the calendar, the instance and its reminders, then turns the instance into one
 * EventData item through buildEventData, which cleans the title marks, trims all-day end times,
 * and applies calendar colour, icon and mark lookups. When a row is bound, bindExtraViews reads
 * the stored instance and reminders again to fill the recurrence and reminder rows, converting the
 * rule's UNTIL time to local time. clear drops all of that state, and refresh2 does nothing, so
 * content comes only from setEvent.
 */
package app.eventlist;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.widget.JTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import agreement.ContentViewBinder;
import agreement.RepeatDescriber;
import app.astro.DateTimeUtil;
import app.event.recur.EventData;
import app.paging2.EventDetailAdapter;
import app.paging2.Refreshable;
import app.prefs.GeneralPreferences;
import app.recurrence.RecurrenceSet;
import calendarfilter.CalendarInfo;
import calendarfilter.CalendarKeys;
import calendarsync.CalendarEventUtils;
import app.util.BuildConfigReader;
import app.util.DateTimeUtils;
import app.util.TzDateTime;
import db.CalendarSystem;
import db.CalendarType;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.RRule;
import com.google.ical.values.DateTimeValue;

/**
 * Googleイベント詳細表示アダプタ
 */
public class GoogleEventView extends EventDetailAdapter implements Refreshable {

	private static final String TAG = GoogleEventView.class.getSimpleName();

	/**
	 * Kept only for clear() to reset; the shown code never reads it.
	 */
	private GcalContract.Calendar calendar = null;
	/**
	 * Read again by bindExtraViews for the recurrence row, so it must stay in step with the item
	 * added by setEvent.
	 */
	private GcalContract.InstanceEvent event = null;
	/**
	 * Accumulates across setEvent calls and is emptied only by clear().
	 */
	private final List<GcalContract.Reminder> reminders = new ArrayList<GcalContract.Reminder>();

	/**
	 * refresh2() does nothing in this class, so a new view stays empty until setEvent supplies
	 * data.
	 */
	public GoogleEventView(Context context) {
		super(context);
		refresh2();
	}

	/**
	 * インスタンスイベントからイベントデータを構築する。
	 */
	private EventData buildEventData(Context context, GcalContract.InstanceEvent eventInstance) {
		// eventId stays null; the row id and calendar id are taken from the instance so the icon
		// and colour lookups below can use them.
		EventData event = new EventData();
		event.id = null; // does not have QUATEFEN event id
		event.rowId = eventInstance.rowId;
		event.calendarId = eventInstance.calendarId;

		// イベント文字列修飾
		String text = eventInstance.title;
		event.title = CalendarEventUtils.stripMarkSuffix(text);
		event.important = CalendarEventUtils.hasBracketMark(text);
		event.complete = CalendarEventUtils.hasColorMark(text);

		event.location = eventInstance.eventLocation;
		event.summary = eventInstance.description;
		event.priority = eventInstance.eventColor;

		event.startTimeZone = eventInstance.eventTimezone;
		event.endTimeZone = eventInstance.endTimezone;
		// A null allDay value counts as a timed event.
		event.allDay = (eventInstance.allDay != null && eventInstance.allDay.intValue() != 0);

		event.repeatStart = eventInstance.dtStart;
		event.beginMillis = eventInstance.instanceBegin;
		event.repeatUntil = event.endMillis = eventInstance.instanceEnd;
		event.beginDay = eventInstance.instanceStartDay;
		// GcalInstanceDao reads START_MINUTE into endDay and END_DAY into startMinute.
		event.beginMinute = eventInstance.instanceEndDay;
		event.startOffset = event.beginMinute;
		event.endDay = eventInstance.instanceStartMinute;
		event.endOffset = event.endMinute = eventInstance.instanceEndMinute;
		event.source = "google";

		// When no end zone is given, the start zone is used so both ends are read in the same
		// zone.
		if (TextUtils.isEmpty(event.endTimeZone)) {
			event.endTimeZone = event.startTimeZone;
		}

		// For all-day events the minute offsets are cleared, so only day values describe the span.
		if (event.allDay) {
			// 終日予定
			event.startOffset = null;
			event.beginMinute = null;
			event.endOffset = null;
			event.endMinute = null;
			// 終了日時を1日前にする
			event.repeatUntil -= DateUtils.DAY_IN_MILLIS;
			event.endMillis -= DateUtils.DAY_IN_MILLIS;
		}

		// 予定の色付け
		if (GeneralPreferences.getInstance().getBooleanDefault("display_setting_google_calendar_color", false)) {
			// Googleカレンダーの色付けを有効にしている場合、カレンダーに色が設定されているとき、イベントの色を上書く。
			ViewCalendar viewCalendar = ViewCalendar.fromIdParts(context, CalendarType.GOOGLE_CALENDARS.value(), event.calendarId);
			if (viewCalendar != null && viewCalendar.calendarColor != null) {
				event.priority = viewCalendar.calendarColor;
			}
		}
		// シーケンス番号
		Set<CalendarInfo> calendars = EventManager.getDefault().getEvents(context).get(CalendarKeys.makeKey(CalendarType.GOOGLE_CALENDARS.value(), event.calendarId));
		// Only the first entry the iterator yields is used; a missing or empty set leaves settingColor
		// unset.
		if (calendars != null && calendars.size() > 0) {
			event.settingColor = calendars.iterator().next().second;
		}

		// 独自アイコンのマッピング
		if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
			&& (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
		) {
			Pair<EventIcon, EventMark> extendEvent = EventManager.getDefault().getEventIcon(context, event.rowId);
			if (extendEvent != null) {
				EventIcon icon = extendEvent.first;
				EventMark mark = extendEvent.second;
				if (icon != null) {
                    // A preset icon takes precedence over a custom icon when both exist.
                    if (icon.presetIcon != null) {
						event.iconId = icon.presetIcon.name;						//アイコン名称
					} else if (icon.customIcon != null) {
						event.iconId = icon.customIcon.name;						//アイコン名称
					}
				}
				if (mark != null) {
					event.markName = mark.name;									//標識名称
					event.markKind = mark.kind.value();							//標識種別
					if (mark.colorCode != null) {
						event.markColorCode = mark.colorCode.code;						//標識カラー名
						event.markColorEnabled = mark.colorCode.enabled;					//標識カラー有効
					}
					if (mark.colorArgb != null) {
						// Each colour channel becomes eight lowercase hex digits, e.g. 255 becomes
						// "000000ff"; a null channel stays null.
						event.markColorRed = (mark.colorArgb.red == null)? null : String.format("%08x", mark.colorArgb.red);		//標識カラー赤
						event.markColorGreen = (mark.colorArgb.green == null)? null : String.format("%08x", mark.colorArgb.green);	//標識カラー緑
						event.markColorBlue = (mark.colorArgb.blue == null)? null : String.format("%08x", mark.colorArgb.blue);//標識カラー青
					}
				}
			}
		}

		return event;
	}

	@Override
	protected void bindExtraViews(int position, View convertView, ViewHolder holder, EventData event) {
		super.bindExtraViews(position, convertView, holder, event);

		// The title container and its border are shown only while the icon or the title view is
		// visible, so an empty header strip is not left behind.
		if (holder.titleContainer != null || holder.titleBorder != null) {
			boolean titleVisible = ((holder.iconView != null && holder.iconView.getVisibility() == View.VISIBLE)
				|| (holder.titleView != null && holder.titleView.getVisibility() == View.VISIBLE));
			if (holder.titleContainer != null) holder.titleContainer.setVisibility((titleVisible)? View.VISIBLE : View.GONE);
			if (holder.titleBorder != null) holder.titleBorder.setVisibility((titleVisible)? View.VISIBLE : View.GONE);
		}

		// イベント情報は非表示
		View[] vs = new View[]{
			holder.countdownView, holder.tagsContainer, holder.tagsContainerRelative, holder.contentsContainer,
		};
		for (View v : vs) {
			if (v != null) v.setVisibility(View.GONE);
		}

		final Context context = getContext();

		// ローカルコピー
		GcalContract.Event eventRecur = this.event;
		// The loop below walks a copy, so a clear() or setEvent() during binding cannot change the
		// list being read.
		final List<GcalContract.Reminder> reminders = new ArrayList<GcalContract.Reminder>(this.reminders);

		// 繰り返しイベント
		boolean repeated = (eventRecur != null && !TextUtils.isEmpty(eventRecur.rrule)
			&& eventRecur.dtStart != null && !TextUtils.isEmpty(eventRecur.eventTimezone));
		if (holder.repeatRow != null) holder.repeatRow.setVisibility(repeated? View.VISIBLE : View.GONE);
		if (holder.repeatRuleView != null) {
			String eventSource = (eventRecur == null)? null : eventRecur.rrule;
			RecurrenceSet rrules = TextUtils.isEmpty(eventSource)? null : new RecurrenceSet(CalendarSystem.GREGORIAN.value(), eventSource);
			if (rrules != null && rrules.isSupported()) {
				try {
					// 繰り返しルールの終了日時をローカルタイムゾーンに変換する
					RRule rule = (RRule)rrules.getRule();
					DateValue until = rule.getUntil();
					if (until != null) {
						// 終了日時をUTCとして取り込む
						Integer day = until.day(), month = until.month() - 1, year = until.year();
						Integer minute = 0, hour = 0;
						// A date-only UNTIL has no time part and is taken as 00:00 UTC.
						if (until instanceof DateTimeValue) {
							minute = ((DateTimeValue)until).minute();
							hour = ((DateTimeValue)until).hour();
						}
						final TzDateTime utcEnd = new TzDateTime("UTC");
						utcEnd.setDateTime(0, minute, hour, day, month, year);
						// E.g. an UNTIL of 15:00 UTC becomes 00:00 on the next day in a UTC+9
						// zone.
						utcEnd.changeZone(DateTimeUtils.getDefaultZoneId());
						utcEnd.computeMillis(false);
						// ローカル終了日時を指定
						rule.setUntil(new DateTimeValueImpl(utcEnd.year, utcEnd.month + 1, utcEnd.day, utcEnd.hour, utcEnd.minute, utcEnd.second));
						// 繰り返しを正規化する
						eventSource = RepeatDescriber.normalizeRule(rule, utcEnd.hour*60+utcEnd.minute);
					}
				} catch (ParseException e) {
					if (BuildConfigReader.debug) {
						Log.e(TAG, "Parse error on event recurrence.", e);
					}
				}
			}
			String description = !repeated? "" : RepeatDescriber.describeRepeatRule(
				context, CalendarSystem.GREGORIAN.value(), eventSource, eventRecur.dtStart, eventRecur.eventTimezone);
			holder.repeatRuleView.setText(description);
		}

		// 通知
		final boolean notified = (reminders.size() > 0);
		if (holder.notifyRow != null) holder.notifyRow.setVisibility(notified? View.VISIBLE : View.GONE);
		if (holder.notifyContainer != null) {
			// キャプションのフォントサイズを踏襲する
			Float captionSize = convertView.findViewById(R.id.notify_caption) != null? ((TextView)convertView.findViewById(R.id.notify_caption)).getTextSize() : null;

			// Old reminder views are removed first, so rebinding the same row does not add them
			// twice.
			holder.notifyContainer.removeAllViews();
			if (notified) {
				for (final GcalContract.Reminder r : reminders) {
					JTextView tv = new JTextView(context);
					if (captionSize != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionSize);
					tv.setText(DateTimeUtil.formatDuration(context, r.minutes));
					holder.notifyContainer.addView(tv);
				}
				ContentViewBinder.scaleView(holder.notifyContainer);
			}
		}
	}

	public void setEvent(GcalContract.Calendar calendar, GcalContract.InstanceEvent event, List<GcalContract.Reminder> reminders) {
		this.calendar = calendar;
		this.event = event;
		// Reminders are appended, not replaced; a null or empty list leaves earlier ones in place.
		if (reminders != null && reminders.size() > 0) {
			this.reminders.addAll(reminders);
		}

		final Context context = getContext();
		// Each call adds one more item, so clear() must run first to show a single event.
		if (context != null && event != null) {
			addItem(buildEventData(context, event));
		}
	}

	/**
	 * ビューをクリアする
	 */
	@Override
	public void clear() {
		this.calendar = null;
		this.event = null;
		this.reminders.clear();

		super.clear();
	}

	@Override
	public void refresh2() {
		// do nothing
	}
}
