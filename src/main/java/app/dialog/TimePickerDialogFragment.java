/*
 * Implements a dialog fragment for keying in a time as four digit buttons (hour tens, hour ones,
 * minute tens, minute ones), in 24-hour, 12-hour with an AM/PM toggle, or 36-hour form.
 * newInstance picks the format from the device's 24-hour setting and packs request code, title,
 * format and initial minutes into the arguments. onCreateView reads those back, or the saved
 * instance state in preference, to fill the buttons. Every click runs through onClick: a digit key
 * is checked by isKeyAllowed for the selected position, written into a button, and the whole
 * display is rewritten from computeMinutes via showMinutes. The button texts are the only store of
 * the entered time; OK turns them into minutes for the target fragment's TimeEditListener.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import java.text.DateFormatSymbols;

import app.base.BaseFragment;
import calendar.model.ClockFormat;
import calendar.model.Meridiem;
import app.util.TzDateTime;

/**
 * 時刻編集用ダイアログフラグメントです。
 */
public class TimePickerDialogFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 編集するボタン
     */
    private JButton hourButtons[];
    /**
     * Minute tens and ones buttons, in that order; parseButtons relies on the order to weight the
     * digits as 10 and 1.
     */
    private JButton minuteButtons[];
    /**
     * The hour buttons followed by the minute buttons, so index 0..3 is hour tens, hour ones,
     * minute tens, minute ones; selectedIndex and the position cases in isKeyAllowed and onClick
     * use these indexes.
     */
    private JButton allButtons[];
    private JTextView timeLabel;
    /**
     * Shown only in 12-hour format, where it toggles amPm; 24- and 36-hour formats show timeLabel
     * instead.
     */
    private JButton ampmButton;

    /**
     * 選択中の入力ボタン位置
     */
    private int selectedIndex = 0;

    /**
     * ダイアログ識別用リクエストコード
     */
    private int requestCode = -1;

    /**
     * 入力を許可するキー
     */
    private final int keyIds[] = new int[] {
            R.id.key_zero,
            R.id.key_one,
            R.id.key_two,
            R.id.key_three,
            R.id.key_four,
            R.id.key_five,
            R.id.key_six,
            R.id.key_seven,
            R.id.key_eight,
            R.id.key_nine,
    };

    /**
     * 指定されたキーのインデックスを返します。
     * @param id キーID
     * @return インデックス (見つからない場合 -1)
     */
    private int findKeyIndex(int id) {
        // The array order makes the returned index equal to the digit on the key, so the result is
        // used directly as the key value; any non-digit view id gives -1, which isKeyAllowed
        // rejects.
        for(int i=0; i<keyIds.length; i++) {
            if(keyIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * サポートする入力形式
     */
    private ClockFormat timeFormat = ClockFormat.HOUR_24;

    /**
     * リスナーインタフェース
     */
    public interface TimeEditListener {
        /**
         * minutes counts from midnight as produced by computeMinutes: 0..1439 in 24- and 12-hour
         * format, 0..2159 in 36-hour format.
         */
        void onTimeSet(int requestCode, int minutes);
        /**
         * Sent both by the clear key and by OK when every digit button still shows "-".
         */
        void onTimeCleared(int requestCode);
    }

    /**
     * 午前午後
     */
    private Meridiem amPm = null;

    /**
     * Turns the button digits into minutes from midnight, or null when both hour and minute
     * buttons are all "-"; a blank half counts as 0 and out-of-range values are clamped rather
     * than rejected.
     */
    private Integer computeMinutes() {
        Integer hour = parseButtons(hourButtons);
        Integer minute = parseButtons(minuteButtons);
        if(hour == null && minute == null) {
            return null;
        }
        switch (timeFormat) {
            case HOUR_24: {
                // Example: buttons showing 29:75 give min(23, 29) * 60 + min(59, 75) = 1439.
                return (Math.min(24 - 1, hour == null ? 0 : hour)) * 60
                        + (Math.min(60 - 1, minute == null ? 0 : minute));
            }
            case HOUR_12: {
                int h = hour == null ? 0 : hour;
                // Both "12" and "00" mean the first hour of the half-day; amPm then decides
                // morning or afternoon.
                if(h == 12) {
                    h = 0;  // 12時間制の特例
                }
                // Example: 12:30 with PM gives 0 * 60 + 30 + 720 = 750; the same buttons with AM
                // give 30.
                return (Math.min(12 - 1, h)) * 60
                        + (Math.min(60 - 1, minute == null ? 0 : minute))
                        + (Meridiem.PM.equals(amPm) ? 12 * 60 : 0);
            }
            case HOUR_36: {
                // The 36-hour format allows hours past midnight: 27:15 gives 27 * 60 + 15 = 1635,
                // with the hour capped at 35.
                return (Math.min(36 - 1, hour == null ? 0 : hour)) * 60
                        + (Math.min(60 - 1, minute == null ? 0 : minute));

            }
        }
        return null;
    }

    /**
     * 指定された入力位置、キーの組み合わせが実行可能かを判定します。
     * @param minutes 現在の入力時刻(分)
     * @param pos 入力位置
     * @param key キー番号
     * @return 入力可能な場合 true
     */
    private boolean isKeyAllowed(Integer minutes, int pos, int key) {
        // minutes is the value before the new key is applied, so for the hour ones digit it
        // reflects the tens digit already entered.
        ClockFormat fmt = timeFormat;
        JButton hours[] = hourButtons;
        JButton minuteBtns[] = minuteButtons;
        // Before onCreateView has built the buttons no key is accepted.
        if(hours == null || minuteBtns == null) {
            return false;
        }
        switch (pos) {
            case 0: {
                // 時の10の位の場合
                return 0<=key && key<=9;
            }
            case 1: {
                // 時の1の位の場合
                Integer h = (minutes == null ? null : minutes / 60);
                // Example: with the tens digit 2 the buttons read at least 20:00, so h is 20 or
                // more and only 0..3 is allowed, keeping the hour at 23 or below.
                if(ClockFormat.HOUR_24.equals(fmt)) {
                    if (h == null || h < 20) {
                        // 20時台より前は0～9を許可
                        return 0 <= key && key <= 9;
                    } else {
                        // 20時台は0～3のみ許可
                        return 0 <= key && key <= 3;
                    }
                } else if(ClockFormat.HOUR_12.equals(fmt)) {
                    // Here the tens button text is checked directly: a tens digit of 1 limits the
                    // hour to 10..12; anything else allows 0..9.
                    if ("1".equals(hours[0].getText())) {
                        // 10～12時
                        return 0 <= key && key <= 2;
                    } else {
                        // 0～9時
                        return 0 <= key && key <= 9;
                    }
                } else if(ClockFormat.HOUR_36.equals(fmt)) {
                    // With the tens digit 3 only 30..35 can be entered, matching the 35-hour cap
                    // in computeMinutes.
                    if (h == null || h < 30) {
                        // 30時台より前は0～9を許可
                        return 0 <= key && key <= 9;
                    } else {
                        // 30時台は0～5のみ許可
                        return 0 <= key && key <= 5;
                    }
                }
                // Reached for any other format value, so the key is refused.
                return false;
            }
            case 2: {
                // 10分の単位の場合
                return 0<=key && key<=9;
            }
            case 3: {
                // 1分の単位の場合
                return 0<=key && key<=9;
            }
        }
        return false;
    }

    /**
     * ダイアログを作成するファクトリーメソッドです。
     * @param context コンテキスト
     * @param target ターゲットフラグメント
     * @param requestCode リクエストコード
     * @param title ダイアログタイトル
     * @param allowHour36 ダイアログ36時のサポート
     * @param minutes 初期分時間
     * @return ダイアログ
     */
    public static TimePickerDialogFragment newInstance(Context context, Fragment target, int requestCode, String title, boolean allowHour36, Integer minutes) {
        // タイムフォーマットの選択
        ClockFormat fmt = ClockFormat.HOUR_24;
        // A device set to 12-hour display always gets the 12-hour picker; allowHour36 only takes
        // effect when the device uses 24-hour display.
        if (!DateFormat.is24HourFormat(context)) {
            fmt = ClockFormat.HOUR_12;
        } else {
            if(allowHour36) {
                fmt = ClockFormat.HOUR_36;
            }
        }
        // Caps the initial value to the last minute the chosen format can show, so a 36-hour value
        // such as 1700 becomes 1439 in 24-hour format.
        if(minutes != null) {
            switch (fmt) {
                case HOUR_24: {
                    minutes = Math.min(minutes, 24 * 60 - 1);
                    break;
                }
                case HOUR_12: {
                    // In 12-hour format the value still spans the whole day (0..1439); showMinutes
                    // splits it into a 1..12 hour plus AM or PM.
                    minutes = Math.min(minutes, 12 * 2 * 60 - 1);
                    break;
                }
                case HOUR_36: {
                    minutes = Math.min(minutes, 36 * 60 - 1);
                    break;
                }
            }
        }
        // The format is chosen here and stored as an argument, so it survives recreation without
        // reading the device setting again.
        return createInstance(target, requestCode, title, fmt, minutes);
    }

    /**
     * ダイアログを作成するファクトリーメソッドです。
     * @param target ターゲットフラグメント
     * @param requestCode リクエストコード
     * @param title ダイアログタイトル
     * @param timeFormat 入力形式指定
     * @param minutes 初期分時間
     * @return ダイアログ
     */
    private static TimePickerDialogFragment createInstance(Fragment target, int requestCode, String title, ClockFormat timeFormat, Integer minutes) {
        // 引数のセット
        Bundle args = new Bundle();
        // These keys are read back in onCreateView; onSaveInstanceState writes the same keys so
        // both paths can share the loading code.
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        if(timeFormat != null) {
            // Stored by enum name and restored with ClockFormat.valueOf; omitted when null, which
            // makes onCreateView fall back to 24-hour format.
            args.putString("arg_input_type", timeFormat.name());
        }
        if(minutes != null) {
            args.putInt("arg_minutes", minutes);
        }

        TimePickerDialogFragment f = new TimePickerDialogFragment();
        // The target fragment receives the TimeEditListener callbacks in onClick; the request code
        // travels in the arguments instead of the target request code, which is always 0 here.
        f.setTargetFragment(target, 0);
        f.setArguments(args);
        return f;
    }

    private void selectNextButton() {
        JButton buttons[] = allButtons;
        if(buttons == null) {
            return;
        }
        // Stops at the last position, the minute ones digit, so further digit keys keep
        // overwriting that digit.
        selectedIndex++;
        if(selectedIndex >= buttons.length) {
            selectedIndex = buttons.length - 1;
        }
        selectButton(buttons[selectedIndex].getId());
    }

    /**
     * The back key only moves the selection; the digit already entered stays shown.
     */
    private void selectPreviousButton() {
        JButton buttons[] = allButtons;
        if(buttons == null) {
            return;
        }
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        selectButton(buttons[selectedIndex].getId());
    }

    /**
     * 指定されたIDのボタンを選択します。
     * @param id ボタンID
     */
    private void selectButton(int id) {
        // 一致するボタンのみ選択状態にする
        JButton buttons[] = allButtons;
        if (buttons == null) return;
        // Matches by view id and keeps exactly one button selected; an id that matches none
        // deselects all of them and leaves selectedIndex unchanged.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].getId() == id) {
                selectedIndex = i;
                buttons[i].setSelected(true);
            } else {
                buttons[i].setSelected(false);
            }
        }
    }

    /**
     * 指定されたボタンに時刻を表示します。
     * @param minutes 0:0～23:59、0:0～35:59までの時刻の場合、0～2159までの時刻で、それ以外の不明な場合、null。
     */
    private void showMinutes(Integer minutes) {
        // Does nothing until onCreateView has created the buttons.
        JButton hours[] = hourButtons;
        JButton minutesB[] = minuteButtons;
        if(hours == null || minutesB == null) {
            return;
        }
        // A null time shows "-" in every digit and resets amPm to AM in 12-hour format, or null
        // otherwise.
        if (minutes == null) {
            switch (timeFormat) {
                case HOUR_24:
                case HOUR_36:
                    amPm = null;
                    break;
                case HOUR_12:
                    amPm = Meridiem.AM;
                    break;
            }
            // 全て"-"を表示する
            for (JButton hour : hours) {
                hour.setText("-");
            }
            for(JButton minute : minutesB) {
                minute.setText("-");
            }
        } else {
            // Example: 750 gives hour 12 and minute 30.
            int hour = minutes / 60;
            int minute = minutes % 60;
            switch (timeFormat) {
                case HOUR_24: {
                    hour = (hour >= 24 ? 23 : hour);
                    break;
                }
                case HOUR_12: {
                    // Turns a whole-day hour into a 1..12 hour plus meridiem: hour 12 becomes PM
                    // and 0, then 12; hour 0 becomes AM and 12.
                    hour = (hour >= 24 ? 23 : hour);
                    if (hour < 12) {
                        amPm = Meridiem.AM;
                    } else {
                        amPm = Meridiem.PM;
                        hour -= 12;
                    }
                    if (hour == 0) {
                        hour = 12;
                    }
                    break;
                }
                case HOUR_36: {
                    hour = (hour >= 36 ? 35 : hour);
                    break;
                }
            }
            //時刻を表示
            switch(timeFormat) {
                case HOUR_24:
                case HOUR_36: {
                    hours[0].setText(String.valueOf(hour / 10));
                    hours[1].setText(String.valueOf(hour % 10));
                    break;
                }
                case HOUR_12: {
                    // When the user keyed 0 and 0 for the hour, computeMinutes gives hour 0, which
                    // this method turns into 12; keeping "00" here stops the display from jumping
                    // to "12" over what was typed.
                    if(hour == 12 && "0".equals(hours[0].getText())) {
                        // 12時で10の位が0の場合は00を表示
                        hours[0].setText(String.valueOf(0));
                        hours[1].setText(String.valueOf(0));
                    } else {
                        // それ以外はそのまま表示
                        hours[0].setText(String.valueOf(hour / 10));
                        hours[1].setText(String.valueOf(hour % 10));
                    }
                    break;
                }
            }
            //分を表示
            minutesB[0].setText(String.valueOf(minute / 10));
            // Rewriting every digit fills blanks with zeros, so typing 2 into an empty hour tens
            // digit shows 20:00.
            minutesB[1].setText(String.valueOf(minute % 10));
        }
    }

    /**
     * ボタンの数字を数値に変換します。すべて未入力の場合は null を返します。
     */
    private Integer parseButtons(JButton buttons[]) {
        // Returns null when the array or any button in it is missing, which computeMinutes treats
        // the same as no input.
        if(buttons == null) {
            return null;
        }
        // Each digit is weighted by its place from the right: "1","5" gives 1 * 10 + 5 * 1 = 15,
        // and "2","-" gives 20 because a "-" contributes nothing.
        int parse = 0;
        boolean isNothing = true;
        for(int i=0; i<buttons.length; i++) {
            if(buttons[i] == null) {
                return null;
            }
            String text = buttons[i].getText().toString();
            if("-".equals(text)) {
                continue;
            }
            try {
                // Text that is not a number adds nothing but still counts as entered, since
                // isNothing is cleared below either way.
                parse += Integer.parseInt(text) * Math.floor(Math.pow(10d, buttons.length - i - 1));
            } catch(NumberFormatException e) {
            }
            isNothing = false;
        }
        return (isNothing ? null : parse);
    }

    /**
     * Switches between the plain label and the AM/PM button by format, and shows the locale's AM
     * or PM string, so it must run after anything that changes timeFormat or amPm.
     */
    private void updateAmPmView() {
        switch(timeFormat) {
            case HOUR_24:
            case HOUR_36: {
                if(timeLabel != null) {
                    timeLabel.setVisibility(View.VISIBLE);
                }
                if(ampmButton != null) {
                    ampmButton.setVisibility(View.GONE);
                }
                break;
            }
            case HOUR_12: {
                if(timeLabel != null) {
                    timeLabel.setVisibility(View.GONE);
                }
                if(ampmButton != null) {
                    ampmButton.setVisibility(View.VISIBLE);
                    // getAmPmStrings gives the locale's AM string at index 0 and PM at index 1; a
                    // null amPm is shown as AM.
                    String ampmStr[] = (new DateFormatSymbols()).getAmPmStrings();
                    if(amPm == null || Meridiem.AM.equals(amPm)) {
                        ampmButton.setText(ampmStr[0]);
                    } else {
                        ampmButton.setText(ampmStr[1]);
                    }
                }
                break;
            }
        }
    }

    /* (非 Javadoc)
     * @see Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the typed state under the same keys as the arguments, plus the selected position,
        // so onCreateView can restore it after recreation.
        super.onSaveInstanceState(outState);

        // 入力値をセーブ
        outState.putInt("request_code", requestCode);
        outState.putString("arg_input_type", timeFormat.name());
        outState.putInt("arg_input_pos", selectedIndex);
        // Stored as minutes, which may be clamped, so digits beyond a format's range are not kept
        // as typed; nothing is stored when all digits are "-", which restores as blank.
        Integer minutes = computeMinutes();
        if(minutes != null) {
            outState.putInt("arg_minutes", minutes);
        }
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1 and ends up in the default branch, where findKeyIndex and
        // isKeyAllowed reject it.
        int id = (v == null ? -1 : v.getId());
        switch (id) {
            case R.id.ampm_switch: {
                // Only 12-hour format has a meridiem; toggling it changes the computeMinutes
                // result by 720 without touching the digit buttons.
                if(ClockFormat.HOUR_12.equals(timeFormat)) {
                    if(amPm == null || Meridiem.AM.equals(amPm)) {
                        amPm = Meridiem.PM;
                    } else {
                        amPm = Meridiem.AM;
                    }
                    updateAmPmView();
                }
                break;
            }
            case R.id.cancel: {
                // Cancel sends no callback, but a target without TimeEditListener still throws
                // here before the dialog is passed to onDismiss.
                Fragment f = getTargetFragment();
                if(!(f instanceof TimeEditListener)) {
                    throw new IllegalStateException("OnTimeEditDialogListener is not implemented in fragment.");
                }
                onDismiss(getDialog());
                break;
            }
            case R.id.clear: {
                Fragment f = getTargetFragment();
                // Clear reports no time regardless of the digits shown.
                if(f instanceof TimeEditListener) {
                    ((TimeEditListener)f).onTimeCleared(requestCode);
                } else {
                    throw new IllegalStateException("OnTimeEditDialogListener is not implemented in fragment.");
                }
                onDismiss(getDialog());
                break;
            }
            case R.id.key_back: {
                // The back key moves the selection only; it never clears a digit.
                selectPreviousButton(); // 一つ前の入力項目に
                break;
            }
            case R.id.hour_ten:
            case R.id.hour_one:
            case R.id.minute_ten:
            case R.id.minute_one: {
                // 入力するボタンの選択
                selectButton(id);
                break;
            }
            case R.id.key_now: {
                // 現在時刻を設定
                TzDateTime time = new TzDateTime();
                // The current time is shown through showTime and showMinutes, which also set amPm
                // in 12-hour format; the selected position stays where it was.
                time.setNow();
                showTime(time);
                updateAmPmView();
                break;
            }
            case R.id.ok: {
                Fragment f = getTargetFragment();
                if(f instanceof TimeEditListener) {
                    // A result of null, when all digits are "-", is reported as cleared rather
                    // than as a time.
                    Integer minutes = computeMinutes();
                    if(minutes == null) {
                        ((TimeEditListener)f).onTimeCleared(requestCode);
                    } else {
                        ((TimeEditListener)f).onTimeSet(requestCode, minutes);
                    }
                } else {
                    throw new IllegalStateException("OnTimeEditDialogListener is not implemented in fragment.");
                }
                onDismiss(getDialog());
                break;
            }
            default: {
                // ボタンが押された
                int key = findKeyIndex(id);
                // A refused key (including any non-digit view such as the time label, whose index
                // is -1) leaves both the digits and the selection unchanged.
                if(!isKeyAllowed(computeMinutes(), selectedIndex, key)) {
                    // 許可されていないキーなので無視
                    break;
                }
                JButton buttons[] = allButtons;
                if(buttons != null) {
                    switch(selectedIndex) {
                        case 0: {
                            // 時の10の位の場合
                            boolean initZero = false;
                            if(ClockFormat.HOUR_24.equals(timeFormat)) {
                                // 10の位に入らない数字なら、10の位を0にして1の位に入力する
                                initZero = (key > 24 / 10);
                            } else if(ClockFormat.HOUR_12.equals(timeFormat)) {
                                // The tens limit is the format's hour count divided by 10 (2, 1 or
                                // 3); a larger key is treated as a one-digit hour. Example in
                                // 24-hour format: key 5 writes 0 into the tens digit, moves to the
                                // ones digit and writes 5, giving 05:00.
                                initZero = (key > 12 / 10);
                            } else if(ClockFormat.HOUR_36.equals(timeFormat)) {
                                initZero = (key > 36 / 10);
                            }
                            if(initZero) {
                                // The post-increment moves selectedIndex to the hour ones digit,
                                // so the key below lands there and selectNextButton then moves on
                                // to the minute tens digit.
                                buttons[selectedIndex++].setText(String.valueOf(0));
                            }
                            break;
                        }
                    }
                    // 時分を変更
                    buttons[selectedIndex].setText(String.valueOf(key));
                    // Re-rendering from computeMinutes fills blank digits with zeros, clamps
                    // over-range values, and recomputes amPm from the value that already includes
                    // the PM offset.
                    showMinutes(computeMinutes());
                }
                // Advances only after an accepted key; a refused key breaks out above and keeps
                // the selection.
                selectNextButton(); // 次の入力項目に
                break;
            }
        }
    }

    /* (非 Javadoc)
     * @see Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ダイアログコンテンツ表示
        View view = inflater.inflate(R.layout.fragment_time_edit, container, false);
        timeLabel = (JTextView)view.findViewById(R.id.time_label);
        ampmButton = (JButton)view.findViewById(R.id.ampm_switch);
        hourButtons = new JButton[] {
                (JButton)view.findViewById(R.id.hour_ten),	// 10h
                (JButton)view.findViewById(R.id.hour_one),	// 1h
        };
        minuteButtons = new JButton[] {
                (JButton)view.findViewById(R.id.minute_ten),	// 10m
                (JButton)view.findViewById(R.id.minute_one),	// 1m
        };
        // Built from the two arrays in hour-then-minute order, which fixes the positions 0..3 used
        // throughout.
        allButtons = new JButton[hourButtons.length + minuteButtons.length];
        int i = 0;
        for(JButton button : hourButtons) {
            allButtons[i++] = button;
        }
        for(JButton button : minuteButtons) {
            allButtons[i++] = button;
        }

        timeLabel.setOnClickListener(this);
        ampmButton.setOnClickListener(this);
        // Every button on the keypad and display routes to onClick; the listener is shared and
        // branches on the view id.
        for(int keyId : keyIds) {
            view.findViewById(keyId).setOnClickListener(this);
        }
        for(JButton button : allButtons) {
            button.setOnClickListener(this);
        }
        view.findViewById(R.id.key_back).setOnClickListener(this);
        view.findViewById(R.id.key_now).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.clear).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        // 保存された値をセット
        Bundle args = getArguments();
        // Saved state wins over the arguments, so digits typed before a recreation replace the
        // initial value.
        if(savedInstanceState != null) {
            // 保存値のロード
            this.requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            // timeFormat must be set before showMinutes, which branches on it to split and display
            // the value.
            this.timeFormat = savedInstanceState.containsKey("arg_input_type") ? ClockFormat.valueOf(savedInstanceState.getString("arg_input_type")) : ClockFormat.HOUR_24;
            selectButton(allButtons[savedInstanceState.containsKey("arg_input_pos") ? savedInstanceState.getInt("arg_input_pos") : 0].getId());
            // A saved minutes value is restored only when digits had been entered; otherwise all
            // buttons show "-".
            showMinutes(savedInstanceState.containsKey("arg_minutes") ? Integer.valueOf(savedInstanceState.getInt("arg_minutes")) : null);
        } else if(args != null) {
            // 引数の値をロード
            this.requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
            // The request code and format saved later in onSaveInstanceState come from these
            // fields, so they must be loaded here on the first creation.
            this.timeFormat = args.containsKey("arg_input_type") ? ClockFormat.valueOf(args.getString("arg_input_type")) : ClockFormat.HOUR_24;
            selectButton(0);
            showMinutes(args.containsKey("arg_minutes") ? Integer.valueOf(args.getInt("arg_minutes")) : null);
        } else {
            timeFormat = ClockFormat.HOUR_24;
            selectButton(0);
            showMinutes(null);
        }
        // Called last because showMinutes may have just set amPm and timeFormat is now final for
        // this view.
        updateAmPmView();

        return view;
    }

    /**
     * Passes the hour and minute of the given time as minutes from midnight to showMinutes, which
     * clamps and splits them for the current format.
     */
    private void showTime(TzDateTime date) {
        showMinutes(date.hour * 60 + date.minute);
    }

}
