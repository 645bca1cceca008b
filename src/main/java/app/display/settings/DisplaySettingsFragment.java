/*
 * Edits display preferences on a settings screen, with one option spinner per setting. A
 * background task reads each value from GeneralPreferences into baseline fields and then positions
 * the spinners. On save, each spinner's current choice is compared with its baseline, and only
 * changed settings are written or removed, again off the main thread. The changed keys are
 * returned to the hosting activity as an OK result, or the result is cancelled when the list is
 * empty. A caution dialog may come first when the portrait lock was turned off, and dismissing it
 * resumes the finish step; after recreation, baselines come from the saved-instance bundle
 * instead.
 */
package app.display.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import agenda.refill.BaseTimeviewFragment;
import agreement.DialogAsyncTask;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.prefs.BasePreferences;
import app.prefs.GeneralPreferences;
import app.util.CompareUtils;
import app.util.LocaleUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;
import types.ColorTarget;
import types.CountLimit;
import types.ItemSize;
import types.MarkType;
import types.Placement;
import types.TextSize;
import types.VisibilityMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Listens for clicks on the save and cancel buttons and for dismissal of its own caution dialog.
 * The setting type of each spinner is fixed by the adapter class it gets in onCreateView, and each
 * select or get helper checks that adapter type before touching the spinner.
 */
public class DisplaySettingsFragment extends BaseFragment2 implements View.OnClickListener, JAlertDialogFragment.DismissListener {
    private static final String TAG = DisplaySettingsFragment.class.getSimpleName();

    /**
     * View references are filled in onCreateView and stay null until then; the select and get
     * helpers treat a null button like one with no usable adapter and do nothing or return null.
     */
    private JButton settingButton;
    private JButton cancelButton;
    private JOptionButton textSizeButton;
    private JOptionButton toolbarPositionButton;
    private JOptionButton calendarAttachEventButton;
    private JOptionButton eventListCalendarNameButton;
    private JOptionButton eventListEditorButton;
    private JOptionButton todoCountButton;
    private JOptionButton importantCountButton;
    private JOptionButton selectorModeButton;
    private JOptionButton googleColorButton;
    private JOptionButton completedTaskButton;
    private JOptionButton arabicCalendarButton;
    private JOptionButton overcountButton;
    private JOptionButton overcountViewTypeButton;
    private JOptionButton calendarHeightButton;
    private JOptionButton eventColorButton;
    private JOptionButton minimumWeekButton;
    private JOptionButton attachIconButton;
    private JOptionButton outOfMonthButton;
    private JOptionButton completableScheduleButton;
    private JOptionButton orientationButton;
    private JOptionButton displayEventImageButton;

    /**
     * Baseline values hold what was stored when the screen opened, either read by loadSettings or
     * rebuilt from the saved-instance bundle. saveSettings compares each one with the matching
     * spinner's current choice. Boxed types let null stand for an absent value; for example,
     * minimumWeek stays null when its preference key does not exist.
     */
    private Placement toolbarPosition;
    private ItemSize textSize;
    private Integer minimumWeek;
    private VisibilityMode eventListCalendarName;
    private VisibilityMode eventListEditor;
    private VisibilityMode calendarAttachEvent;
    private CountLimit todoCount;
    private CountLimit importantCount;
    private Boolean googleCalendarColor;
    private Boolean completedTask;
    private Boolean arabicCalendar;
    private Boolean orientationLockPortrait;
    private VisibilityMode calendarOvercount;
    private MarkType overcountViewType;
    private TextSize calendarHeight;
    private ColorTarget eventColor;
    private VisibilityMode attachIcon;
    /**
     * Holds more than the page select mode, but saveSettings compares only its pageSelectMode and
     * writes the whole object when that differs.
     */
    private TimeviewRefillSetting refillSetting;
    private Boolean outOfMonth;
    private Boolean completableSchedule;
    private Boolean displayEventImage;

    /**
     * The arguments carry only the title string resource id under the "title" key.
     */
    public static DisplaySettingsFragment newInstance(){
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__display);

        DisplaySettingsFragment f = new DisplaySettingsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Works through the pending cautions one dialog at a time, then ends the activity. The list is
     * consumed from the front, and cautions.remove(0) runs before showCautionDialog stores the
     * list in the dialog bundle, so the bundle holds only the cautions still to come. With one
     * caution, for example, the list is empty when that dialog is dismissed, and the next call
     * goes straight to finishing.
     */
    private void finishOrShowNextCaution(final ArrayList<String> result, ArrayList<String> cautions) {
        if(cautions.size() > 0){
            showCautionDialog(result, cautions, cautions.remove(0));
        }else{
            // getActivity() returns null when the fragment is not attached; in that case no result
            // is set and nothing is finished.
            Activity activity = getActivity();
            if(activity != null) {
                // A null or empty key list means nothing was written, so the caller gets
                // RESULT_CANCELED. Otherwise the changed preference keys travel under
                // "extra_effected_list" with RESULT_OK.
                if (result == null || result.isEmpty()) {
                    activity.setResult(Activity.RESULT_CANCELED);
                } else {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("extra_effected_list", result);
                    activity.setResult(Activity.RESULT_OK, intent);
                }
                activity.finish();
            }
        }
    }

    /**
     * Reads every display preference on a background thread and applies the values on the main
     * thread. The task holds the fragment only through a WeakReference, so a pending load does not
     * keep a closed fragment alive. Values are gathered in the task's own fields rather than the
     * fragment's, so the background thread never writes fragment state.
     */
    private void loadSettings(){
        final WeakReference<DisplaySettingsFragment> fragmentRef = new WeakReference<>(this);
        new AsyncTask<Void, Void, Void>(){
            private ItemSize textSize;
            private Placement toolbarPosition;
            private Integer minimumWeek;
            private VisibilityMode calendarAttachEvent;
            private VisibilityMode eventListCalendarName;
            private VisibilityMode eventListEditor;
            private CountLimit todoCount;
            private CountLimit importantCount;
            private Boolean googleCalendarColor;
            private Boolean completedTask;
            private Boolean arabicCalendar;
            private Boolean orientationLockPortrait;
            private VisibilityMode calendarOvercount;
            private MarkType overcountViewType;
            private TextSize calendarHeight;
            private ColorTarget eventColor;
            private VisibilityMode attachIcon;
            // Starts as a new instance and is handed to loadRefillSetting at the end of
            // doInBackground. That same instance becomes the baseline, so after a load the refill
            // baseline is never null.
            private TimeviewRefillSetting refillSetting = new TimeviewRefillSetting();
            private Boolean outOfMonth;
            private Boolean completableSchedule;
            private Boolean displayEventImage;

            @Override
            protected Void doInBackground(Void... params) {
                // Integer-valued settings are read with getLegacyInteger and mapped to enums with
                // valueOfSelf. The value for an absent key is decided by those helpers; if the
                // mapping gives null, the select helpers later fall back to the first spinner
                // entry.
                textSize = ItemSize.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_text_size"));
                // The local value is reused for each integer read below; each read replaces it
                // before the next mapping.
                Integer value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_toolbar_position");
                toolbarPosition = Placement.valueOfSelf(value);

                // This setting is stored as a boolean rather than an enum int, so it becomes SHOW
                // or HIDE here and is turned back into a boolean on save. AUTO cannot arise for
                // it, which matches its two-entry adapter.
                boolean showEvent = GeneralPreferences.getInstance().getBooleanDefault("show_event_detail_on_calendar", false);
                calendarAttachEvent = showEvent ? VisibilityMode.SHOW : VisibilityMode.HIDE;

                value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_eventlist_attach_calendar_name");
                eventListCalendarName = VisibilityMode.valueOfSelf(value);

                value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_eventlist_attach_editor");
                eventListEditor = VisibilityMode.valueOfSelf(value);

                value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_todo_count");
                todoCount = CountLimit.valueOfSelf(value);

                value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_important_count");
                importantCount = CountLimit.valueOfSelf(value);

                // Boolean settings take their default in code when the key is absent. Among these,
                // only the Google color defaults to false and the rest default to true.
                // filterCautions uses the same true default for the orientation key.
                googleCalendarColor = GeneralPreferences.getInstance().getBooleanDefault("display_setting_google_calendar_color", false);
                completedTask = GeneralPreferences.getInstance().getBooleanDefault("display_setting_completed_task", true);
                arabicCalendar = GeneralPreferences.getInstance().getBooleanDefault("display_setting_arabic_calendar", true);
                orientationLockPortrait = GeneralPreferences.getInstance().getBooleanDefault("display_setting_orientation_lock_portrait", true);

                // Unlike the other integer settings, this one is read with getIntDefault and a
                // default of 1, so an int always exists before valueOfSelf maps it.
                int intValue = GeneralPreferences.getInstance().getIntDefault("display_setting_event_count_view_mode", 1);
                calendarOvercount = VisibilityMode.valueOfSelf(Integer.valueOf(intValue));

                value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_event_count_view_type");
                overcountViewType = MarkType.valueOfSelf(value);

                value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_calendar_cell_height");
                calendarHeight = TextSize.valueOfSelf(value);

                value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_event_color_type");
                eventColor = ColorTarget.valueOfSelf(value);

                // minimumWeek is read only when the key exists. A screen opened with no stored
                // value therefore keeps a null baseline, and selectMinimumWeek shows the first
                // entry, 1.
                if (GeneralPreferences.getInstance().containsDefault("display_setting_calendar_minimum_week")) {
                    minimumWeek = GeneralPreferences.getInstance().getLegacyInteger("display_setting_calendar_minimum_week");
                }

                value = GeneralPreferences.getInstance().getLegacyInteger("display_setting_calendar_attach_icon");
                attachIcon = VisibilityMode.valueOfSelf(value);

                outOfMonth = GeneralPreferences.getInstance().getBooleanDefault("display_setting_calendar_out_of_month", true);
                completableSchedule = GeneralPreferences.getInstance().getBooleanDefault("display_setting_completable_schedule", true);
                displayEventImage = GeneralPreferences.getInstance().getBooleanDefault("display_setting_calendar_display_event_image", true);
                // Fills the pre-created refill object last; its pageSelectMode is what the
                // selector spinner later reflects.
                GeneralPreferences.getInstance().loadRefillSetting(refillSetting);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The fragment may have been collected while the task ran; in that case the loaded
                // values are dropped and no spinner is touched.
                DisplaySettingsFragment fragment = fragmentRef.get();
                if(fragment == null){
                    return;
                }
                // Baselines are stored before any spinner is set. They therefore reflect the
                // preferences even if a select helper returns early because its button or adapter
                // is missing.
                fragment.applyLoadedSettings(textSize, toolbarPosition, calendarAttachEvent, eventListCalendarName, eventListEditor, todoCount, importantCount, googleCalendarColor, completedTask, arabicCalendar, calendarOvercount, overcountViewType, calendarHeight, eventColor, minimumWeek, attachIcon, refillSetting, outOfMonth, completableSchedule, orientationLockPortrait, displayEventImage);
                // Each select call positions one spinner. A null value, or one whose lookup gives
                // a negative index, selects entry 0 instead.
                fragment.selectTextSize(textSize);
                fragment.selectToolbarPosition(toolbarPosition);
                fragment.selectCalendarAttachEvent(calendarAttachEvent);
                fragment.selectEventListCalendarName(eventListCalendarName);
                fragment.selectEventListEditor(eventListEditor);
                fragment.selectTodoCount(todoCount);
                fragment.selectImportantCount(importantCount);
                fragment.selectGoogleColor(googleCalendarColor);
                fragment.selectCompletedTask(completedTask);
                fragment.selectArabicCalendar(arabicCalendar);
                fragment.selectOvercount(calendarOvercount);
                fragment.selectOvercountViewType(overcountViewType);
                fragment.selectCalendarHeight(calendarHeight);
                fragment.selectEventColor(eventColor);
                fragment.selectMinimumWeek(minimumWeek);
                fragment.selectAttachIcon(attachIcon);
                fragment.selectRefillSetting(refillSetting);
                fragment.selectOutOfMonth(outOfMonth);
                fragment.selectCompletableSchedule(completableSchedule);
                fragment.selectOrientation(orientationLockPortrait);
                fragment.selectDisplayEventImage(displayEventImage);
            }
        }.execute();
    }

    /**
     * Snapshots every baseline and every current selection on the main thread, then writes the
     * differences in a background task. The snapshot has to happen here because the getSelected
     * helpers read views. The final locals give the anonymous task fixed values even if the fields
     * change later.
     */
    private void saveSettings(){
        // 表示項目を比較
        final ItemSize savedTextSize = this.textSize;
        // Each pair below is the baseline value and then the current choice. A getter returns null
        // for a GONE spinner or one without its expected adapter.
        final ItemSize selectedTextSize = getSelectedTextSize();

        final Placement savedToolbarPosition = this.toolbarPosition;
        final Placement selectedToolbarPosition = getSelectedToolbarPosition();

        final VisibilityMode savedCalendarAttachEvent = this.calendarAttachEvent;
        final VisibilityMode selectedCalendarAttachEvent = getSelectedCalendarAttachEvent();

        final VisibilityMode savedEventListCalendarName = this.eventListCalendarName;
        final VisibilityMode selectedEventListCalendarName = getSelectedEventListCalendarName();

        final VisibilityMode savedEventListEditor = this.eventListEditor;
        final VisibilityMode selectedEventListEditor = getSelectedEventListEditor();

        final CountLimit savedTodoCount = this.todoCount;
        final CountLimit selectedTodoCount = getSelectedTodoCount();

        final CountLimit savedImportantCount = this.importantCount;
        final CountLimit selectedImportantCount = getSelectedImportantCount();

        final Boolean savedGoogleCalendarColor = this.googleCalendarColor;
        final Boolean selectedGoogleCalendarColor = getSelectedGoogleColor();

        final Boolean savedCompletedTask = this.completedTask;
        final Boolean selectedCompletedTask = getSelectedCompletedTask();

        final Boolean savedArabicCalendar = this.arabicCalendar;
        final Boolean selectedArabicCalendar = getSelectedArabicCalendar();

        final Boolean savedOrientationLockPortrait = this.orientationLockPortrait;
        final Boolean selectedOrientationLockPortrait = getSelectedOrientation();

        final VisibilityMode savedCalendarOvercount = this.calendarOvercount;
        final VisibilityMode selectedCalendarOvercount = getSelectedOvercount();

        final MarkType savedOvercountViewType = this.overcountViewType;
        final MarkType selectedOvercountViewType = getSelectedOvercountViewType();

        final TextSize savedCalendarHeight = this.calendarHeight;
        final TextSize selectedCalendarHeight = getSelectedCalendarHeight();

        final ColorTarget savedCalendarEventColor = this.eventColor;
        final ColorTarget selectedCalendarEventColor = getSelectedEventColor();

        final Integer savedMinimumWeek = this.minimumWeek;
        final Integer selectedMinimumWeek = getSelectedMinimumWeek();

        final VisibilityMode savedAttachIcon = this.attachIcon;
        final VisibilityMode selectedAttachIcon = getSelectedAttachIcon();

        final TimeviewRefillSetting savedRefillSetting = this.refillSetting;
        final TimeviewRefillSetting selectedRefillSetting = getSelectedRefillSetting();

        final Boolean savedOutOfMonth = this.outOfMonth;
        final Boolean selectedOutOfMonth = getSelectedOutOfMonth();

        final Boolean savedCompletableSchedule = this.completableSchedule;
        final Boolean selectedCompletableSchedule = getSelectedCompletableSchedule();

        final Boolean savedDisplayEventImage = this.displayEventImage;
        final Boolean selectedDisplayEventImage = getSelectedDisplayEventImage();

        // DialogAsyncTask receives the activity and this fragment. Its onPostExecute recovers the
        // fragment through getFragment() and checks it for null before use.
        new DialogAsyncTask<Void, Void, ArrayList<String>>(getActivity(), this) {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                // Collects the preference keys that were actually changed, in the order the checks
                // run. This list becomes the activity result and the input to filterCautions.
                ArrayList<String> result = new ArrayList<>();
                // 表示項目設定を保存
                if(!CompareUtils.objectsEqual(savedTextSize, selectedTextSize)){
                    if(selectedTextSize == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_text_size");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_text_size", selectedTextSize.value());
                    }
                    result.add("display_setting_text_size");
                }
                if(!CompareUtils.objectsEqual(savedToolbarPosition, selectedToolbarPosition)){
                    if(selectedToolbarPosition == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_toolbar_position");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_toolbar_position", selectedToolbarPosition.value());
                    }
                    result.add("display_setting_toolbar_position");
                }
                if(!CompareUtils.objectsEqual(savedCalendarAttachEvent, selectedCalendarAttachEvent)){
                    if(selectedCalendarAttachEvent == null){
                        GeneralPreferences.getInstance().removeDefault("show_event_detail_on_calendar");
                    }else {
                        // Converted back to the boolean form it was read from: only SHOW stores
                        // true, so HIDE stores false.
                        GeneralPreferences.getInstance().putBooleanDefault("show_event_detail_on_calendar", selectedCalendarAttachEvent == VisibilityMode.SHOW);
                    }
                    result.add("show_event_detail_on_calendar");
                }
                if(!CompareUtils.objectsEqual(savedEventListCalendarName, selectedEventListCalendarName)){
                    if(selectedEventListCalendarName == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_eventlist_attach_calendar_name");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_eventlist_attach_calendar_name", selectedEventListCalendarName.value());
                    }
                    result.add("display_setting_eventlist_attach_calendar_name");
                }
                if(!CompareUtils.objectsEqual(savedEventListEditor, selectedEventListEditor)){
                    if(selectedEventListEditor == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_eventlist_attach_editor");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_eventlist_attach_editor", selectedEventListEditor.value());
                    }
                    result.add("display_setting_eventlist_attach_editor");
                }
                if(!CompareUtils.objectsEqual(savedTodoCount, selectedTodoCount)){
                    if(selectedTodoCount == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_todo_count");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_todo_count", selectedTodoCount.value());
                    }
                    result.add("display_setting_todo_count");
                }
                if(!CompareUtils.objectsEqual(savedImportantCount, selectedImportantCount)){
                    if(selectedImportantCount == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_important_count");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_important_count", selectedImportantCount.value());
                    }
                    result.add("display_setting_important_count");
                }
                if(!CompareUtils.objectsEqual(savedGoogleCalendarColor, selectedGoogleCalendarColor)){
                    if(selectedGoogleCalendarColor == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_google_calendar_color");
                    }else {
                        GeneralPreferences.getInstance().putBooleanDefault("display_setting_google_calendar_color", selectedGoogleCalendarColor);
                    }
                    result.add("display_setting_google_calendar_color");
                }
                if(!CompareUtils.objectsEqual(savedCompletedTask, selectedCompletedTask)){
                    if(selectedCompletedTask == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_completed_task");
                    }else {
                        GeneralPreferences.getInstance().putBooleanDefault("display_setting_completed_task", selectedCompletedTask);
                    }
                    result.add("display_setting_completed_task");
                }
                if(!CompareUtils.objectsEqual(savedCalendarOvercount, selectedCalendarOvercount)){
                    if(selectedCalendarOvercount == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_event_count_view_mode");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_event_count_view_mode", selectedCalendarOvercount.value());
                    }
                    result.add("display_setting_event_count_view_mode");
                }
                if(!CompareUtils.objectsEqual(savedOvercountViewType, selectedOvercountViewType)){
                    if(selectedOvercountViewType == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_event_count_view_type");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_event_count_view_type", selectedOvercountViewType.value());
                    }
                    result.add("display_setting_event_count_view_type");
                }
                if(!CompareUtils.objectsEqual(savedCalendarHeight, selectedCalendarHeight)){
                    if(selectedCalendarHeight == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_calendar_cell_height");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_calendar_cell_height", selectedCalendarHeight.value());
                    }
                    result.add("display_setting_calendar_cell_height");
                }
                if(!CompareUtils.objectsEqual(savedCalendarEventColor, selectedCalendarEventColor)){
                    if(selectedCalendarEventColor == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_event_color_type");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_event_color_type", selectedCalendarEventColor.value());
                    }
                    result.add("display_setting_event_color_type");
                }
                if(!CompareUtils.objectsEqual(savedMinimumWeek, selectedMinimumWeek)){
                    if(selectedMinimumWeek == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_calendar_minimum_week");
                    }else {
                        // minimumWeek is already the Integer to store, so it is written as is
                        // rather than through value().
                        GeneralPreferences.getInstance().putIntDefault("display_setting_calendar_minimum_week", selectedMinimumWeek);
                    }
                    result.add("display_setting_calendar_minimum_week");
                }
                if(!CompareUtils.objectsEqual(savedAttachIcon, selectedAttachIcon)){
                    if(selectedAttachIcon == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_calendar_attach_icon");
                    }else {
                        GeneralPreferences.getInstance().putIntDefault("display_setting_calendar_attach_icon", selectedAttachIcon.value());
                    }
                    result.add("display_setting_calendar_attach_icon");
                }
                // Only pageSelectMode decides whether the refill setting changed. When it differs,
                // the whole selected object, a clone of the baseline carrying the new mode, is
                // saved. The key recorded in result, "display_setting_selector_mode", is not one
                // of the keys read in loadSettings.
                if(!CompareUtils.objectsEqual(savedRefillSetting == null ? null : savedRefillSetting.pageSelectMode, selectedRefillSetting == null ? null : selectedRefillSetting.pageSelectMode)){
                    GeneralPreferences.getInstance().saveRefillSetting(selectedRefillSetting);
                    result.add("display_setting_selector_mode");
                }
                if(!CompareUtils.objectsEqual(savedOutOfMonth, selectedOutOfMonth)){
                    if(selectedOutOfMonth == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_calendar_out_of_month");
                    }else {
                        GeneralPreferences.getInstance().putBooleanDefault("display_setting_calendar_out_of_month", selectedOutOfMonth);
                    }
                    result.add("display_setting_calendar_out_of_month");
                }

                if(!CompareUtils.objectsEqual(savedCompletableSchedule, selectedCompletableSchedule)){
                    if(selectedCompletableSchedule == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_completable_schedule");
                    }else {
                        GeneralPreferences.getInstance().putBooleanDefault("display_setting_completable_schedule", selectedCompletableSchedule);
                    }
                    result.add("display_setting_completable_schedule");
                }

                if(!CompareUtils.objectsEqual(savedOrientationLockPortrait, selectedOrientationLockPortrait)){
                    if(selectedOrientationLockPortrait == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_orientation_lock_portrait");
                    }else {
                        GeneralPreferences.getInstance().putBooleanDefault("display_setting_orientation_lock_portrait", selectedOrientationLockPortrait);
                    }
                    result.add("display_setting_orientation_lock_portrait");
                }

                // The Arabic layout choice is compared and saved only under an Arabic locale, the
                // same check onCreateView uses to show that spinner. In any other locale the
                // stored value is left untouched.
                if(LocaleUtils.isArabic(getActivity())){
                    if(!CompareUtils.objectsEqual(savedArabicCalendar, selectedArabicCalendar)){
                        if(selectedArabicCalendar == null){
                            GeneralPreferences.getInstance().removeDefault("display_setting_arabic_calendar");
                        }else {
                            GeneralPreferences.getInstance().putBooleanDefault("display_setting_arabic_calendar", selectedArabicCalendar);
                        }
                        result.add("display_setting_arabic_calendar");
                    }
                }

                if(!CompareUtils.objectsEqual(savedDisplayEventImage, selectedDisplayEventImage)){
                    if(selectedDisplayEventImage == null){
                        GeneralPreferences.getInstance().removeDefault("display_setting_calendar_display_event_image");
                    }else {
                        GeneralPreferences.getInstance().putBooleanDefault("display_setting_calendar_display_event_image", selectedDisplayEventImage);
                    }
                    result.add("display_setting_calendar_display_event_image");
                }

                // The list may be empty, which finishOrShowNextCaution turns into RESULT_CANCELED.
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                super.onPostExecute(result);
                // getFragment() may be null once the fragment is gone; then this path neither sets
                // a result nor finishes the activity.
                DisplaySettingsFragment fragment = (DisplaySettingsFragment) getFragment();
                if(fragment != null){
                    // Cautions are computed from the keys just written, using the preferences as
                    // they now stand after the writes above.
                    fragment.finishOrShowNextCaution(result, DisplaySettingsFragment.this.filterCautions(result));
                }
            }
        }.execute();
    }

    /**
     * Copies the values loaded by loadSettings into the baseline fields on the main thread. The
     * parameter order must match the call in onPostExecute exactly. Several adjacent parameters
     * share a type (VisibilityMode, CountLimit, Boolean), so a swap would still compile.
     */
    private void applyLoadedSettings(ItemSize textSize, Placement toolbarPosition, VisibilityMode calendarAttachEvent, VisibilityMode eventListCalendarName, VisibilityMode eventListEditor, CountLimit todoCount, CountLimit importantCount, Boolean googleCalendarColor, Boolean completedTask, Boolean arabicCalendar, VisibilityMode calendarOvercount, MarkType overcountViewType, TextSize calendarHeight, ColorTarget eventColor, Integer minimumWeek, VisibilityMode attachIcon, TimeviewRefillSetting refillSetting, Boolean outOfMonth, Boolean completableSchedule, Boolean orientationLockPortrait, Boolean displayEventImage) {
        this.textSize = textSize;
        this.toolbarPosition = toolbarPosition;
        this.calendarAttachEvent = calendarAttachEvent;
        this.eventListCalendarName = eventListCalendarName;
        this.eventListEditor = eventListEditor;
        this.todoCount = todoCount;
        this.importantCount = importantCount;
        this.googleCalendarColor = googleCalendarColor;
        this.completedTask = completedTask;
        this.arabicCalendar = arabicCalendar;
        this.calendarOvercount = calendarOvercount;
        this.overcountViewType = overcountViewType;
        this.calendarHeight = calendarHeight;
        this.eventColor = eventColor;
        this.minimumWeek = minimumWeek;
        this.attachIcon = attachIcon;
        this.refillSetting = refillSetting;
        this.outOfMonth = outOfMonth;
        this.completableSchedule = completableSchedule;
        this.orientationLockPortrait = orientationLockPortrait;
        this.displayEventImage = displayEventImage;
    }

    /**
     * Positions the text-size spinner on itemSize. It returns silently when the button or adapter
     * is absent or of another type. A null size becomes INVALID_POSITION, and any negative index
     * falls back to 0, the first ItemSize constant.
     */
    private void selectTextSize(ItemSize itemSize){
        SpinnerAdapter adapter = textSizeButton == null ? null : textSizeButton.getAdapter();
        if (!(adapter instanceof TextSizeAdapter)) {
            return;
        }
        int index = itemSize == null ? AdapterView.INVALID_POSITION : ((TextSizeAdapter)adapter).getPosition(itemSize);
        textSizeButton.setSelection(index >= 0 ? index : 0);
    }

    /**
     * Returns the chosen size, or null when the spinner is missing, has another adapter type, is
     * GONE, or holds a non-ItemSize item. saveSettings treats that null as a request to remove the
     * stored key.
     */
    private ItemSize getSelectedTextSize() {
        SpinnerAdapter adapter = textSizeButton == null ? null : textSizeButton.getAdapter();
        if (!(adapter instanceof TextSizeAdapter)) {
            return null;
        }
        if(textSizeButton.getVisibility() == View.GONE){
            return null;
        }
        Object item = textSizeButton.getSelectedItem();
        if(!(item instanceof ItemSize)){
            return null;
        }
        return (ItemSize)item;
    }

    /**
     * Uses the same fallback rule; in ToolbarPositionAdapter entry 0 is BOTTOM, so a null position
     * shows BOTTOM.
     */
    private void selectToolbarPosition(Placement placement){
        SpinnerAdapter adapter = toolbarPositionButton == null ? null : toolbarPositionButton.getAdapter();
        if (!(adapter instanceof ToolbarPositionAdapter)) {
            return;
        }
        int index = placement == null ? AdapterView.INVALID_POSITION : ((ToolbarPositionAdapter)adapter).getPosition(placement);
        toolbarPositionButton.setSelection(index >= 0 ? index : 0);
    }

    /**
     * Returns null for a missing, foreign-adapter or GONE spinner, otherwise the Placement shown.
     */
    private Placement getSelectedToolbarPosition() {
        SpinnerAdapter adapter = toolbarPositionButton == null ? null : toolbarPositionButton.getAdapter();
        if (!(adapter instanceof ToolbarPositionAdapter)) {
            return null;
        }
        if(toolbarPositionButton.getVisibility() == View.GONE){
            return null;
        }
        Object item = toolbarPositionButton.getSelectedItem();
        if(!(item instanceof Placement)){
            return null;
        }
        return (Placement)item;
    }

    /**
     * These one-line wrappers only pick the button. The shared selectAttachOption and
     * getSelectedAttachOption helpers hold the logic, so the accepted values depend on each
     * button's AttachOptionAdapter subclass.
     */
    private void selectCalendarAttachEvent(VisibilityMode visibilityMode){
        selectAttachOption(calendarAttachEventButton, visibilityMode);
    }

    private VisibilityMode getSelectedCalendarAttachEvent() {
        return getSelectedAttachOption(calendarAttachEventButton);
    }

    private void selectEventListCalendarName(VisibilityMode visibilityMode){
        selectAttachOption(eventListCalendarNameButton, visibilityMode);
    }

    private VisibilityMode getSelectedEventListCalendarName() {
        return getSelectedAttachOption(eventListCalendarNameButton);
    }

    private void selectEventListEditor(VisibilityMode visibilityMode){
        selectAttachOption(eventListEditorButton, visibilityMode);
    }

    private VisibilityMode getSelectedEventListEditor() {
        return getSelectedAttachOption(eventListEditorButton);
    }

    /**
     * Both count spinners use CountAdapter subclasses that list every CountLimit, so any non-null
     * stored count has an entry.
     */
    private void selectTodoCount(CountLimit counts){
        selectCountOption(todoCountButton, counts);
    }

    private CountLimit getSelectedTodoCount() {
        return getSelectedCount(todoCountButton);
    }

    private void selectImportantCount(CountLimit counts){
        selectCountOption(importantCountButton, counts);
    }

    private CountLimit getSelectedImportantCount() {
        return getSelectedCount(importantCountButton);
    }

    /**
     * Boolean settings share selectBooleanOption and getSelectedBoolean. Every BooleanAdapter
     * subclass here lists true before false, so a null value shows the true option.
     */
    private void selectGoogleColor(Boolean bool){
        selectBooleanOption(googleColorButton, bool);
    }

    private Boolean getSelectedGoogleColor() {
        return getSelectedBoolean(googleColorButton);
    }

    private void selectCompletedTask(Boolean bool){
        selectBooleanOption(completedTaskButton, bool);
    }

    private Boolean getSelectedCompletedTask() {
        return getSelectedBoolean(completedTaskButton);
    }

    private void selectArabicCalendar(Boolean bool){
        selectBooleanOption(arabicCalendarButton, bool);
    }

    private Boolean getSelectedArabicCalendar() {
        return getSelectedBoolean(arabicCalendarButton);
    }

    /**
     * On API 26, onCreateView hides this spinner, so getSelectedOrientation returns null there.
     */
    private void selectOrientation(Boolean bool){
        selectBooleanOption(orientationButton, bool);
    }

    private Boolean getSelectedOrientation() {
        return getSelectedBoolean(orientationButton);
    }

    /**
     * The overcount spinner uses OvercountAdapter, ordered AUTO, SHOW, HIDE, so a null mode shows
     * AUTO.
     */
    private void selectOvercount(VisibilityMode visibilityMode){
        selectAttachOption(overcountButton, visibilityMode);
    }

    private VisibilityMode getSelectedOvercount() {
        return getSelectedAttachOption(overcountButton);
    }

    /**
     * MarkType entries follow MarkType.values() order, so the fallback is the first declared
     * constant.
     */
    private void selectOvercountViewType(MarkType markType){
        SpinnerAdapter adapter = overcountViewTypeButton == null ? null : overcountViewTypeButton.getAdapter();
        if (!(adapter instanceof OvercountViewTypeAdapter)) {
            return;
        }
        int index = markType == null ? AdapterView.INVALID_POSITION : ((OvercountViewTypeAdapter)adapter).getPosition(markType);
        overcountViewTypeButton.setSelection(index >= 0 ? index : 0);
    }

    private MarkType getSelectedOvercountViewType() {
        SpinnerAdapter adapter = overcountViewTypeButton == null ? null : overcountViewTypeButton.getAdapter();
        if (!(adapter instanceof OvercountViewTypeAdapter)) {
            return null;
        }
        if(overcountViewTypeButton.getVisibility() == View.GONE){
            return null;
        }
        Object item = overcountViewTypeButton.getSelectedItem();
        if(!(item instanceof MarkType)){
            return null;
        }
        return (MarkType)item;
    }

    /**
     * calendarHeight is a TextSize, a different type from the ItemSize used for text size, so each
     * has its own adapter and instanceof check.
     */
    private void selectCalendarHeight(TextSize textSize){
        SpinnerAdapter adapter = calendarHeightButton == null ? null : calendarHeightButton.getAdapter();
        if (!(adapter instanceof CalendarHeightAdapter)) {
            return;
        }
        int index = textSize == null ? AdapterView.INVALID_POSITION : ((CalendarHeightAdapter)adapter).getPosition(textSize);
        calendarHeightButton.setSelection(index >= 0 ? index : 0);
    }

    private TextSize getSelectedCalendarHeight() {
        SpinnerAdapter adapter = calendarHeightButton == null ? null : calendarHeightButton.getAdapter();
        if (!(adapter instanceof CalendarHeightAdapter)) {
            return null;
        }
        if(calendarHeightButton.getVisibility() == View.GONE){
            return null;
        }
        Object item = calendarHeightButton.getSelectedItem();
        if(!(item instanceof TextSize)){
            return null;
        }
        return (TextSize)item;
    }

    /**
     * Event color falls back to the first ColorTarget constant when the stored value is null or
     * the lookup gives a negative index.
     */
    private void selectEventColor(ColorTarget target){
        SpinnerAdapter adapter = eventColorButton == null ? null : eventColorButton.getAdapter();
        if (!(adapter instanceof EventColorAdapter)) {
            return;
        }
        int index = target == null ? AdapterView.INVALID_POSITION : ((EventColorAdapter)adapter).getPosition(target);
        eventColorButton.setSelection(index >= 0 ? index : 0);
    }

    private ColorTarget getSelectedEventColor() {
        SpinnerAdapter adapter = eventColorButton == null ? null : eventColorButton.getAdapter();
        if (!(adapter instanceof EventColorAdapter)) {
            return null;
        }
        if(eventColorButton.getVisibility() == View.GONE){
            return null;
        }
        Object item = eventColorButton.getSelectedItem();
        if(!(item instanceof ColorTarget)){
            return null;
        }
        return (ColorTarget)item;
    }

    /**
     * Looks up the Integer itself in MinimumWeekAdapter, whose entries are 1, 2 and 3. For
     * example, 2 sits at index 1, while null selects index 0 and shows 1.
     */
    private void selectMinimumWeek(Integer minimumWeek){
        SpinnerAdapter adapter = minimumWeekButton == null ? null : minimumWeekButton.getAdapter();
        if (!(adapter instanceof MinimumWeekAdapter)) {
            return;
        }
        int index = minimumWeek == null ? AdapterView.INVALID_POSITION : ((MinimumWeekAdapter)adapter).getPosition(minimumWeek);
        minimumWeekButton.setSelection(index >= 0 ? index : 0);
    }

    /**
     * Unlike the enum getters, this returns the raw Integer item, which saveSettings writes
     * directly.
     */
    private Integer getSelectedMinimumWeek() {
        SpinnerAdapter adapter = minimumWeekButton == null ? null : minimumWeekButton.getAdapter();
        if (!(adapter instanceof MinimumWeekAdapter)) {
            return null;
        }
        if(minimumWeekButton.getVisibility() == View.GONE){
            return null;
        }
        Object item = minimumWeekButton.getSelectedItem();
        if(!(item instanceof Integer)){
            return null;
        }
        return (Integer)item;
    }

    private void selectAttachIcon(VisibilityMode visibilityMode){
        selectAttachOption(attachIconButton, visibilityMode);
    }

    private VisibilityMode getSelectedAttachIcon() {
        return getSelectedAttachOption(attachIconButton);
    }

    /**
     * Converts the stored int pageSelectMode to a PageSelectMode with valueOfSelf before the
     * lookup. A null setting, or a mode that maps to null, selects entry 0, which is NONE.
     */
    private void selectRefillSetting(TimeviewRefillSetting refillSetting){
        SpinnerAdapter adapter = selectorModeButton == null ? null : selectorModeButton.getAdapter();
        if (!(adapter instanceof SelectorModeAdapter)) {
            return;
        }
        BaseTimeviewFragment.PageSelectMode mode = refillSetting == null ? null : BaseTimeviewFragment.PageSelectMode.valueOfSelf(refillSetting.pageSelectMode);
        int index = mode == null ? AdapterView.INVALID_POSITION : ((SelectorModeAdapter)adapter).getPosition(mode);
        selectorModeButton.setSelection(index >= 0 ? index : 0);
    }

    /**
     * Builds the refill setting to save: every field comes from a clone of the baseline, or from a
     * fresh instance when there is none, and only pageSelectMode is replaced. A hidden or unusable
     * spinner yields a null mode rather than an early return, so a non-null object is always
     * returned.
     */
    private TimeviewRefillSetting getSelectedRefillSetting() {
        SpinnerAdapter adapter = selectorModeButton == null ? null : selectorModeButton.getAdapter();
        BaseTimeviewFragment.PageSelectMode pageSelectMode = null;
        if (adapter instanceof SelectorModeAdapter) {
            if(selectorModeButton.getVisibility() != View.GONE){
                Object item = selectorModeButton.getSelectedItem();
                if(item instanceof BaseTimeviewFragment.PageSelectMode){
                    pageSelectMode = (BaseTimeviewFragment.PageSelectMode)item;
                }
            }
        }
        // The baseline's own pageSelectMode is read later for the comparison in saveSettings, so
        // the new mode is set on clone() rather than on the baseline object.
        TimeviewRefillSetting refillSetting = this.refillSetting == null ? new TimeviewRefillSetting() : this.refillSetting.clone();
        refillSetting.pageSelectMode = pageSelectMode == null ? null : pageSelectMode.value();
        return refillSetting;
    }

    private void selectOutOfMonth(Boolean bool){
        selectBooleanOption(outOfMonthButton, bool);
    }

    private Boolean getSelectedOutOfMonth() {
        return getSelectedBoolean(outOfMonthButton);
    }

    private void selectCompletableSchedule(Boolean isCompletable){
        selectBooleanOption(completableScheduleButton, isCompletable);
    }

    private Boolean getSelectedCompletableSchedule() {
        return getSelectedBoolean(completableScheduleButton);
    }

    private void selectDisplayEventImage(Boolean isDisplayEventImage){
        selectBooleanOption(displayEventImageButton, isDisplayEventImage);
    }

    private Boolean getSelectedDisplayEventImage() {
        return getSelectedBoolean(displayEventImageButton);
    }

    /**
     * Shared by every VisibilityMode spinner; the instanceof check against the abstract
     * AttachOptionAdapter accepts each of its subclasses. Positions depend on each subclass's
     * entry list: in CalendarAttachEventAdapter SHOW is 0 and HIDE is 1, while in
     * AttachIconAdapter SHOW is 1.
     */
    private void selectAttachOption(JOptionButton button, VisibilityMode visibilityMode){
        SpinnerAdapter adapter = button == null ? null : button.getAdapter();
        if (!(adapter instanceof AttachOptionAdapter)) {
            return;
        }
        int index = visibilityMode == null ? AdapterView.INVALID_POSITION : ((AttachOptionAdapter)adapter).getPosition(visibilityMode);
        button.setSelection(index >= 0 ? index : 0);
    }

    /**
     * Returns null when the button is missing, not backed by an AttachOptionAdapter, GONE, or
     * showing a non-VisibilityMode item.
     */
    private VisibilityMode getSelectedAttachOption(JOptionButton button) {
        SpinnerAdapter adapter = button == null ? null : button.getAdapter();
        if (!(adapter instanceof AttachOptionAdapter)) {
            return null;
        }
        if(button.getVisibility() == View.GONE){
            return null;
        }
        Object item = button.getSelectedItem();
        if(!(item instanceof VisibilityMode)){
            return null;
        }
        return (VisibilityMode)item;
    }

    /**
     * Applies the same selection rule to CountLimit spinners; entry 0 is the first CountLimit
     * constant.
     */
    private void selectCountOption(JOptionButton button, CountLimit counts){
        SpinnerAdapter adapter = button == null ? null : button.getAdapter();
        if (!(adapter instanceof CountAdapter)) {
            return;
        }
        int index = counts == null ? AdapterView.INVALID_POSITION : ((CountAdapter)adapter).getPosition(counts);
        button.setSelection(index >= 0 ? index : 0);
    }

    /**
     * Returns null for a missing, foreign-adapter or GONE spinner. saveSettings then removes the
     * count key if its baseline was non-null.
     */
    private CountLimit getSelectedCount(JOptionButton button){
        SpinnerAdapter adapter = button == null ? null : button.getAdapter();
        if (!(adapter instanceof CountAdapter)) {
            return null;
        }
        if(button.getVisibility() == View.GONE){
            return null;
        }
        Object item = button.getSelectedItem();
        if(!(item instanceof CountLimit)){
            return null;
        }
        return (CountLimit) item;
    }


    /**
     * Looks up a Boolean entry. Each BooleanAdapter here lists true first, so null maps to index 0
     * and the spinner shows the true option.
     */
    private void selectBooleanOption(JOptionButton button, Boolean bool){
        SpinnerAdapter adapter = button == null ? null : button.getAdapter();
        if (!(adapter instanceof BooleanAdapter)) {
            return;
        }
        int index = bool == null ? AdapterView.INVALID_POSITION : ((BooleanAdapter)adapter).getPosition(bool);
        button.setSelection(index >= 0 ? index : 0);
    }

    /**
     * The item is checked with instanceof Boolean, so the result is exactly the entry shown, or
     * null when the spinner cannot be read.
     */
    private Boolean getSelectedBoolean(JOptionButton button){
        SpinnerAdapter adapter = button == null ? null : button.getAdapter();
        if (!(adapter instanceof BooleanAdapter)) {
            return null;
        }
        if(button.getVisibility() == View.GONE){
            return null;
        }
        Object item = button.getSelectedItem();
        if(!(item instanceof Boolean)){
            return null;
        }
        return (Boolean)item;
    }

    /**
     * Picks from the changed keys those that need a warning before finishing. Only the
     * portrait-lock key qualifies, and only when its stored value is now false. The read uses the
     * same true default as loadSettings, so a removed key reads as true and raises no caution. For
     * example, a result of text size and portrait lock, with the lock now false, gives just the
     * portrait-lock key.
     */
    private ArrayList<String> filterCautions(final ArrayList<String> result) {
        ArrayList<String> filteredCaution = new ArrayList<>();
        BasePreferences preferences = GeneralPreferences.getInstance();
        for(String key : result){
            if("display_setting_orientation_lock_portrait".equals(key)) {
                if(!preferences.getBooleanDefault(key, true)) {
                    filteredCaution.add(key);
                }
            }
        }
        return filteredCaution;
    }

    /**
     * Shows one caution dialog, packing the changed keys and the remaining cautions into its data
     * bundle so onDialogDismissed can continue with them. Only the portrait-lock key has a dialog
     * here.
     */
    private void showCautionDialog(final ArrayList<String> result, final ArrayList<String> cautions, final String caution){
        Bundle data = new Bundle();
        data.putStringArrayList("effected", result);
        data.putStringArrayList("cautions", cautions);

        if ("display_setting_orientation_lock_portrait".equals(caution)) {
            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                    .setTitle(R.string.caution)
                    .setMessage(getString(R.string.display_setting_caution_unlock_orientation_lock_portrait, getString(R.string.settings__display_orientation_lock_portrait)))
                            .setData(data)
                            .setPositiveButton(R.string.ok);
            // The fragment itself is the dismiss target, and request code 1 is the value
            // onDialogDismissed switches on.
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 1, builder);
            DialogHelper.showDialog(getActivity(), dialog);
        }
    }

    /**
     * Writes the baseline values into the outgoing bundle as raw ints and booleans. onCreateView reads them
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(textSize != null) {
            outState.putInt("arg_text_size", textSize.value());
        }
        if(toolbarPosition != null) {
            outState.putInt("arg_toolbar_position", toolbarPosition.value());
        }
        if(calendarAttachEvent != null) {
            outState.putInt("arg_calendar_attach_event", calendarAttachEvent.value());
        }
        if(eventListCalendarName != null) {
            outState.putInt("arg_eventlist_attach_calendar_name", eventListCalendarName.value());
        }
        if(eventListEditor != null) {
            outState.putInt("arg_eventlist_attach_editor", eventListEditor.value());
        }
        if(todoCount != null) {
            outState.putInt("arg_todo_count", todoCount.value());
        }
        if(importantCount != null) {
            outState.putInt("arg_important_count", importantCount.value());
        }
        if(googleCalendarColor != null) {
            outState.putBoolean("arg_google_calendar_color", googleCalendarColor);
        }
        if(completedTask != null) {
            outState.putBoolean("arg_completed_task", completedTask);
        }
        if(arabicCalendar != null) {
            outState.putBoolean("arg_arabic_calendar", arabicCalendar);
        }
        if(calendarOvercount != null) {
            outState.putInt("arg_calendar_overcount", calendarOvercount.value());
        }
        if(overcountViewType != null) {
            outState.putInt("arg_calendar_overcount_viewtype", overcountViewType.value());
        }
        if(calendarHeight != null) {
            outState.putInt("arg_calendar_height", calendarHeight.value());
        }
        if(eventColor != null) {
            outState.putInt("arg_calendar_event_color", eventColor.value());
        }
        // minimumWeek is already an int, so it goes in without value().
        if(minimumWeek != null) {
            outState.putInt("arg_calendar_minimum_week", minimumWeek);
        }
        if(attachIcon != null) {
            outState.putInt("arg_calendar_attach_icon", attachIcon.value());
        }
        // The refill setting is stored whole as a Parcelable, so each of its fields survives
        // recreation, not only pageSelectMode.
        if(refillSetting != null) {
            outState.putParcelable("arg_timeview_refill_setting", refillSetting);
        }
        if(outOfMonth != null) {
            outState.putBoolean("arg_calendar_out_of_month", outOfMonth);
        }
        if(completableSchedule != null) {
            outState.putBoolean("arg_completable_schedule", completableSchedule);
        }
        if(displayEventImage != null) {
            outState.putBoolean("arg_calendar_display_event_image", displayEventImage);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // On a fresh start the baselines come from preferences. After recreation, onCreateView has
        // already restored them from the bundle, so no load is started.
        super.onViewCreated(view, savedInstanceState);
        if(savedInstanceState == null){
            loadSettings();
        }
    }

    @Override
    public void onDialogDismissed(int requestCode, Bundle data, DialogInterface dialog) {
        // Only request code 1, the portrait-lock caution, is handled. Its bundle carries the
        // "effected" and "cautions" lists that showCautionDialog stored, so finishing resumes
        // where the chain paused.
        switch (requestCode){
            case 1: // orientation_lock_portrait
                finishOrShowNextCaution(data.getStringArrayList("effected"), data.getStringArrayList("cautions"));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither button id.
        switch (v == null ? -1 : v.getId()){
            case R.id.setting:
                // 設定を保存
                saveSettings();
                break;
            case R.id.cancel:
                // キャンセル
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be found and given adapters before the bundle restore and visibility changes
        // below, because the select and get helpers depend on those adapters.
        View v = inflater.inflate(R.layout.fragment_display, container, false);
        getArguments();

        settingButton = (JButton)v.findViewById(R.id.setting);
        cancelButton = (JButton)v.findViewById(R.id.cancel);
        textSizeButton = (JOptionButton)v.findViewById(R.id.text_size);
        toolbarPositionButton = (JOptionButton)v.findViewById(R.id.toolbar_position);
        calendarAttachEventButton = (JOptionButton)v.findViewById(R.id.calendar_attach_event);
        eventListCalendarNameButton = (JOptionButton)v.findViewById(R.id.eventlist_attach_calendar_name);
        eventListEditorButton = (JOptionButton)v.findViewById(R.id.eventlist_attach_editor);
        todoCountButton = (JOptionButton)v.findViewById(R.id.todo_count);
        importantCountButton = (JOptionButton)v.findViewById(R.id.important_count);
        selectorModeButton = (JOptionButton)v.findViewById(R.id.selector_mode);
        googleColorButton = (JOptionButton)v.findViewById(R.id.google_calendar_color);
        completedTaskButton = (JOptionButton)v.findViewById(R.id.completed_task);
        arabicCalendarButton = (JOptionButton)v.findViewById(R.id.arabic_calendar);
        overcountButton = (JOptionButton)v.findViewById(R.id.calendar_overcount);
        overcountViewTypeButton = (JOptionButton)v.findViewById(R.id.calendar_overcount_viewtype);
        calendarHeightButton = (JOptionButton)v.findViewById(R.id.calendar_height);
        eventColorButton = (JOptionButton)v.findViewById(R.id.calendar_event_color);
        minimumWeekButton = (JOptionButton)v.findViewById(R.id.calendar_minimum_display_week);
        attachIconButton = (JOptionButton)v.findViewById(R.id.calendar_attach_icon);
        outOfMonthButton = (JOptionButton)v.findViewById(R.id.calendar_out_of_month);
        completableScheduleButton = (JOptionButton)v.findViewById(R.id.completable_schedule);
        orientationButton = (JOptionButton)v.findViewById(R.id.orientation_landscape);
        displayEventImageButton = (JOptionButton)v.findViewById(R.id.calendar_display_event_image);

        // Each adapter decides the entry list and order for its spinner, and the select and get
        // helpers recognise the spinner by this adapter type.
        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        textSizeButton.setAdapter(new TextSizeAdapter(getActivity()));
        toolbarPositionButton.setAdapter(new ToolbarPositionAdapter(getActivity()));
        calendarAttachEventButton.setAdapter(new CalendarAttachEventAdapter(getActivity()));
        eventListCalendarNameButton.setAdapter(new EventListCalendarNameAdapter(getActivity()));
        eventListEditorButton.setAdapter(new EventListEditorAdapter(getActivity()));
        todoCountButton.setAdapter(new TodoCountAdapter(getActivity()));
        importantCountButton.setAdapter(new ImportantCountAdapter(getActivity()));
        selectorModeButton.setAdapter(new SelectorModeAdapter(getActivity()));
        googleColorButton.setAdapter(new GoogleColorAdapter(getActivity()));
        completedTaskButton.setAdapter(new CompletedTaskAdapter(getActivity()));
        arabicCalendarButton.setAdapter(new ArabicCalendarAdapter(getActivity()));
        overcountButton.setAdapter(new OvercountAdapter(getActivity()));
        overcountViewTypeButton.setAdapter(new OvercountViewTypeAdapter(getActivity()));
        calendarHeightButton.setAdapter(new CalendarHeightAdapter(getActivity()));
        eventColorButton.setAdapter(new EventColorAdapter(getActivity()));
        minimumWeekButton.setAdapter(new MinimumWeekAdapter(getActivity()));
        attachIconButton.setAdapter(new AttachIconAdapter(getActivity()));
        outOfMonthButton.setAdapter(new OutOfMonthAdapter(getActivity()));
        completableScheduleButton.setAdapter(new CompletableScheduleAdapter(getActivity()));
        orientationButton.setAdapter(new OrientationLockAdapter(getActivity()));
        // The event-image spinner uses ShowHideAdapter, whose true entry carries the show label.
        displayEventImageButton.setAdapter(new ShowHideAdapter(getActivity()));

        // Each absent key restores as null, mirroring the null checks in onSaveInstanceState. The enum fields are
        // rebuilt from their raw ints with valueOfSelf.
        if(savedInstanceState != null) {
            this.textSize = !savedInstanceState.containsKey("arg_text_size") ? null : ItemSize.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_text_size")));
            this.toolbarPosition = !savedInstanceState.containsKey("arg_toolbar_position") ? null : Placement.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_toolbar_position")));
            this.calendarAttachEvent = !savedInstanceState.containsKey("arg_calendar_attach_event") ? null : VisibilityMode.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_calendar_attach_event")));
            this.eventListCalendarName = !savedInstanceState.containsKey("arg_eventlist_attach_calendar_name") ? null : VisibilityMode.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_eventlist_attach_calendar_name")));
            this.eventListEditor = !savedInstanceState.containsKey("arg_eventlist_attach_editor") ? null : VisibilityMode.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_eventlist_attach_editor")));
            this.todoCount = !savedInstanceState.containsKey("arg_todo_count") ? null : CountLimit.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_todo_count")));
            this.importantCount = !savedInstanceState.containsKey("arg_important_count") ? null : CountLimit.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_important_count")));
            this.googleCalendarColor = !savedInstanceState.containsKey("arg_google_calendar_color") ? null : Boolean.valueOf(savedInstanceState.getBoolean("arg_google_calendar_color"));
            this.completedTask = !savedInstanceState.containsKey("arg_completed_task") ? null : Boolean.valueOf(savedInstanceState.getBoolean("arg_completed_task"));
            this.arabicCalendar = !savedInstanceState.containsKey("arg_arabic_calendar") ? null : Boolean.valueOf(savedInstanceState.getBoolean("arg_arabic_calendar"));
            this.calendarOvercount = !savedInstanceState.containsKey("arg_calendar_overcount") ? null : VisibilityMode.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_calendar_overcount")));
            this.overcountViewType = !savedInstanceState.containsKey("arg_calendar_overcount_viewtype") ? null : MarkType.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_calendar_overcount_viewtype")));
            this.calendarHeight = !savedInstanceState.containsKey("arg_calendar_height") ? null : TextSize.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_calendar_height")));
            this.eventColor = !savedInstanceState.containsKey("arg_calendar_event_color") ? null : ColorTarget.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_calendar_event_color")));
            this.minimumWeek = !savedInstanceState.containsKey("arg_calendar_minimum_week") ? null : Integer.valueOf(savedInstanceState.getInt("arg_calendar_minimum_week"));
            this.attachIcon = !savedInstanceState.containsKey("arg_calendar_attach_icon") ? null : VisibilityMode.valueOfSelf(Integer.valueOf(savedInstanceState.getInt("arg_calendar_attach_icon")));
            // The refill setting comes back as the Parcelable stored in onSaveInstanceState.
            this.refillSetting = !savedInstanceState.containsKey("arg_timeview_refill_setting") ? null : (TimeviewRefillSetting) savedInstanceState.getParcelable("arg_timeview_refill_setting");
            this.outOfMonth = !savedInstanceState.containsKey("arg_calendar_out_of_month") ? null : Boolean.valueOf(savedInstanceState.getBoolean("arg_calendar_out_of_month"));
            this.completableSchedule = !savedInstanceState.containsKey("arg_completable_schedule") ? null : Boolean.valueOf(savedInstanceState.getBoolean("arg_completable_schedule"));
            // This value is read with a default of true instead of a containsKey check, so a
            // missing key restores as true, not null.
            this.displayEventImage = savedInstanceState.getBoolean("arg_calendar_display_event_image", true);
        }

        // The Arabic layout spinner and its label are made visible only under an Arabic locale;
        // saveSettings applies the same check before saving that setting.
        if(LocaleUtils.isArabic(getActivity())){
            v.findViewById(R.id.arabic_calendar_label).setVisibility(View.VISIBLE);
            arabicCalendarButton.setVisibility(View.VISIBLE);
        }

        // API Level 26
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Only on exactly API 26 is the orientation option hidden, together with the view just
            // before it in the same parent; getSelectedOrientation then returns null.
            orientationButton.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup)orientationButton.getParent();
            // The index check covers the case where the spinner is the parent's first child and no
            // preceding view exists to hide.
            int index = parent.indexOfChild(orientationButton) - 1;
            if(index >= 0){
                View tvOrientation = parent.getChildAt(index);
                tvOrientation.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Offers only BOTTOM and HIDE, so a stored TOP has no entry of its own. When the lookup gives
     * a negative index, selectToolbarPosition shows BOTTOM.
     */
    private class ToolbarPositionAdapter extends TextArrayAdapter<Placement>{
        public ToolbarPositionAdapter(Context context) {
            super(context, new Placement[]{
                    Placement.BOTTOM,
                    Placement.HIDE
            });
        }

        @Override
        public String formatItem(int position, Placement entry) {
            // Any constant the switch does not name gets an empty label.
            switch (entry){
                case TOP:
                    return getContext().getString(R.string.settings__display_toolbar_position_top);
                case BOTTOM:
                    return getContext().getString(R.string.settings__display_toolbar_position_bottom);
                case HIDE:
                    return getContext().getString(R.string.settings__display_toolbar_position_hide);
            }
            return "";
        }
    }

    /**
     * Lists every ItemSize in declaration order, labelled with the generic small, middle and large
     * strings.
     */
    private class TextSizeAdapter extends TextArrayAdapter<ItemSize>{
        public TextSizeAdapter(Context context) {
            super(context, ItemSize.values());
        }

        @Override
        public String formatItem(int position, ItemSize entry) {
            switch (entry){
                case SMALL:
                    return getContext().getString(R.string.small);
                case MEDIUM:
                    return getContext().getString(R.string.middle);
                case LARGE:
                    return getContext().getString(R.string.large);
            }
            return "";
        }
    }

    /**
     * Entries are the literal week counts 1 to 3, and the selected Integer is saved as is;
     * choosing the second entry, for example, stores 2.
     */
    private class MinimumWeekAdapter extends TextArrayAdapter<Integer>{
        public MinimumWeekAdapter(Context context) {
            super(context, new Integer[]{
                    1,
                    2,
                    3,
            });
        }

        @Override
        public String formatItem(int position, Integer entry) {
            // The switch unboxes the Integer entry; any value other than 1, 2 or 3 gets an empty
            // label.
            switch (entry){
                case 1:
                    return getContext().getString(R.string.settings__display_calendar_minimum_display_week_1);
                case 2:
                    return getContext().getString(R.string.settings__display_calendar_minimum_display_week_2);
                case 3:
                    return getContext().getString(R.string.settings__display_calendar_minimum_display_week_3);
            }
            return "";
        }
    }

    /**
     * Lists every ColorTarget. TEXT_COLOR, COLOR_BAR and COLOR_BOX each get a label, and any other
     * constant gets an empty one.
     */
    private class EventColorAdapter extends TextArrayAdapter<ColorTarget>{
        public EventColorAdapter(Context context) {
            super(context, ColorTarget.values());
        }

        @Override
        public String formatItem(int position, ColorTarget entry) {
            switch (entry){
                case TEXT_COLOR:
                    return getContext().getString(R.string.settings__display_calendar_event_color_height_text);
                case COLOR_BAR:
                    return getContext().getString(R.string.settings__display_calendar_event_color_height_sidebar);
                case COLOR_BOX:
                    return getContext().getString(R.string.settings__display_calendar_event_color_height_box);
            }
            return "";
        }
    }

    /**
     * Lists every TextSize for the calendar cell height. SMALL, MEDIUM and LARGE get
     * height-specific labels.
     */
    private class CalendarHeightAdapter extends TextArrayAdapter<TextSize>{
        public CalendarHeightAdapter(Context context) {
            super(context, TextSize.values());
        }

        @Override
        public String formatItem(int position, TextSize entry) {
            switch (entry){
                case SMALL:
                    return getContext().getString(R.string.settings__display_calendar_height_small);
                case MEDIUM:
                    return getContext().getString(R.string.settings__display_calendar_height_medium);
                case LARGE:
                    return getContext().getString(R.string.settings__display_calendar_height_large);
            }
            return "";
        }
    }

    /**
     * Lists every MarkType; TEXT and MARK get the count and mark labels for the overcount display.
     */
    private class OvercountViewTypeAdapter extends TextArrayAdapter<MarkType>{
        public OvercountViewTypeAdapter(Context context) {
            super(context, MarkType.values());
        }

        @Override
        public String formatItem(int position, MarkType entry) {
            switch (entry){
                case TEXT:
                    return getContext().getString(R.string.settings__display_calendar_overcount_viewtype_subinfo_count);
                case MARK:
                    return getContext().getString(R.string.settings__display_calendar_overcount_viewtype_subinfo_mark);
            }
            return "";
        }
    }

    /**
     * Orders the entries AUTO, SHOW, HIDE, so AUTO is the fallback at index 0. It overrides the
     * AUTO and SHOW labels and reuses the shared hide label.
     */
    private class AttachIconAdapter extends AttachOptionAdapter{
        public AttachIconAdapter(Context context) {
            super(context, new VisibilityMode[]{
                    VisibilityMode.AUTO,
                    VisibilityMode.SHOW,
                    VisibilityMode.HIDE
            });
        }

        @Override
        public String formatItem(int position, VisibilityMode entry) {
            switch (entry){
                case AUTO:
                    return getContext().getString(R.string.settings__display_calendar_attach_icon_auto);
                case SHOW:
                    return getContext().getString(R.string.settings__display_calendar_attach_icon_on);
                case HIDE:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Uses the same AUTO, SHOW, HIDE order as AttachIconAdapter, with overcount-specific labels
     * for AUTO and SHOW.
     */
    private class OvercountAdapter extends AttachOptionAdapter{
        public OvercountAdapter(Context context) {
            super(context, new VisibilityMode[]{
                    VisibilityMode.AUTO,
                    VisibilityMode.SHOW,
                    VisibilityMode.HIDE
            });
        }

        @Override
        public String formatItem(int position, VisibilityMode entry) {
            switch (entry){
                case AUTO:
                    return getContext().getString(R.string.settings__display_calendar_overcount_auto);
                case SHOW:
                    return getContext().getString(R.string.settings__display_calendar_overcount_on);
                case HIDE:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Lists only SHOW and HIDE, because this setting is stored as a boolean; the labels come from
     * the AttachOptionAdapter base.
     */
    private class CalendarAttachEventAdapter extends AttachOptionAdapter{
        public CalendarAttachEventAdapter(Context context) {
            super(context, new VisibilityMode[]{
                    VisibilityMode.SHOW,
                    VisibilityMode.HIDE
            });
        }
    }

    /**
     * The entry order NONE, FILTER, MONTH, DAY, CALENDAR sets the spinner positions, so NONE is
     * the fallback at index 0; the case order in formatItem does not affect positions.
     */
    private class SelectorModeAdapter extends TextArrayAdapter<BaseTimeviewFragment.PageSelectMode>{
        public SelectorModeAdapter(Context context) {
            super(context, new BaseTimeviewFragment.PageSelectMode[]{
                    BaseTimeviewFragment.PageSelectMode.NONE,
                    BaseTimeviewFragment.PageSelectMode.FILTER,
                    BaseTimeviewFragment.PageSelectMode.MONTH,
                    BaseTimeviewFragment.PageSelectMode.DAY,
                    BaseTimeviewFragment.PageSelectMode.CALENDAR, });
        }

        @Override
        public String formatItem(int position, BaseTimeviewFragment.PageSelectMode entry) {
            switch (entry){
                case NONE:
                    return getContext().getString(R.string.settings__display_selector_mode_hide);
                case MONTH:
                    return getContext().getString(R.string.settings__display_selector_mode_month);
                case DAY:
                    return getContext().getString(R.string.settings__display_selector_mode_day);
                case CALENDAR:
                    return getContext().getString(R.string.settings__display_selector_mode_calendar);
                case FILTER:
                    return getContext().getString(R.string.settings__display_selector_mode_filter);
            }
            return "";
        }
    }

    /**
     * Base for every VisibilityMode spinner. Subclasses choose the entries, and this default
     * formatItem labels AUTO, SHOW and HIDE. selectAttachOption and getSelectedAttachOption check
     * against this type.
     */
    private abstract class AttachOptionAdapter extends TextArrayAdapter<VisibilityMode>{
        public AttachOptionAdapter(Context context, VisibilityMode[] options) {
            super(context, options);
        }

        @Override
        public String formatItem(int position, VisibilityMode entry) {
            switch (entry){
                case AUTO:
                    return getContext().getString(R.string.settings__display_auto);
                case SHOW:
                    return getContext().getString(R.string.settings__display_show);
                case HIDE:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Uses every VisibilityMode constant in declaration order, with the base labels.
     */
    private class EventListCalendarNameAdapter extends AttachOptionAdapter{
        public EventListCalendarNameAdapter(Context context) {
            super(context, VisibilityMode.values());
        }
    }

    private class EventListEditorAdapter extends AttachOptionAdapter{
        public EventListEditorAdapter(Context context) {
            super(context, VisibilityMode.values());
        }
    }

    /**
     * Lists all CountLimit constants, labelled by CountAdapter.
     */
    private class TodoCountAdapter extends CountAdapter{
        public TodoCountAdapter(Context context) {
            super(context, CountLimit.values());
        }
    }

    private class ImportantCountAdapter extends CountAdapter{
        public ImportantCountAdapter(Context context) {
            super(context, CountLimit.values());
        }
    }

    /**
     * Base for the count spinners, which the count helpers check against. NONE shows the hide
     * label and ALL its own label. Any other constant is formatted with its value() as the count
     * argument, so a constant with value 5 fills 5 into the count string.
     */
    private abstract class CountAdapter extends TextArrayAdapter<CountLimit>{
        public CountAdapter(Context context, CountLimit[] entries) {
            super(context, entries);
        }

        @Override
        public String formatItem(int position, CountLimit entry) {
            switch (entry){
                case NONE:
                    return getContext().getString(R.string.settings__display_hide);
                case ALL:
                    return getContext().getString(R.string.settings__display_item_all);
                default:
                    return getContext().getString(R.string.settings__display_item_count, entry.value());
            }
        }
    }

    /**
     * Lists true, then false. formatItem maps the Boolean to 1, 0, or -1 for null, so the switch
     * never unboxes a null entry.
     */
    private class GoogleColorAdapter extends BooleanAdapter{
        public GoogleColorAdapter(Context context) {
            super(context, new Boolean[]{
                    true,
                    false
            });
        }

        @Override
        public String formatItem(int position, Boolean entry) {
            switch (entry == null ? -1 : (entry.booleanValue() ? 1 : 0)){
                case 1:
                    return getContext().getString(R.string.settings__display_google_calendar_color_use);
                case 0:
                    return getContext().getString(R.string.settings__display_google_calendar_color_unuse);
            }
            return "";
        }
    }

    /**
     * True is the show option and false the hide option; true comes first and is therefore the
     * fallback selection.
     */
    private class CompletedTaskAdapter extends BooleanAdapter{
        public CompletedTaskAdapter(Context context) {
            super(context, new Boolean[]{
                    true,
                    false
            });
        }

        @Override
        public String formatItem(int position, Boolean entry) {
            switch (entry == null ? -1 : (entry.booleanValue() ? 1 : 0)){
                case 1:
                    return getContext().getString(R.string.settings__display_show);
                case 0:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Uses the same show-first layout as the completed-task spinner, with null handled through the
     * -1 case.
     */
    private class CompletableScheduleAdapter extends BooleanAdapter{
        public CompletableScheduleAdapter(Context context) {
            super(context, new Boolean[]{
                    true,
                    false
            });
        }

        @Override
        public String formatItem(int position, Boolean entry) {
            switch (entry == null ? -1 : (entry.booleanValue() ? 1 : 0)){
                case 1:
                    return getContext().getString(R.string.settings__display_show);
                case 0:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * True shows days outside the month and comes first, which matches the true default read in
     * loadSettings.
     */
    private class OutOfMonthAdapter extends BooleanAdapter{
        public OutOfMonthAdapter(Context context) {
            super(context, new Boolean[]{
                    true,
                    false
            });
        }

        @Override
        public String formatItem(int position, Boolean entry) {
            switch (entry == null ? -1 : (entry.booleanValue() ? 1 : 0)){
                case 1:
                    return getContext().getString(R.string.settings__display_show);
                case 0:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * True selects the right-to-left label and false the left-to-right label. This spinner is
     * visible only under an Arabic locale.
     */
    private class ArabicCalendarAdapter extends BooleanAdapter{
        public ArabicCalendarAdapter(Context context) {
            super(context, new Boolean[]{
                    true,
                    false
            });
        }

        @Override
        public String formatItem(int position, Boolean entry) {
            switch (entry == null ? -1 : (entry.booleanValue() ? 1 : 0)){
                case 1:
                    return getContext().getString(R.string.settings__display_arabic_calendar_r_to_l);
                case 0:
                    return getContext().getString(R.string.settings__display_arabic_calendar_l_to_r);
            }
            return "";
        }
    }

    /**
     * True means locked to portrait. Saving a switch to false is what filterCautions turns into a
     * caution dialog.
     */
    private class OrientationLockAdapter extends BooleanAdapter{
        public OrientationLockAdapter(Context context) {
            super(context, new Boolean[]{
                    true,
                    false
            });
        }

        @Override
        public String formatItem(int position, Boolean entry) {
            switch (entry == null ? -1 : (entry.booleanValue() ? 1 : 0)){
                case 1:
                    return getContext().getString(R.string.settings__display_orientation_lock_portrait_lock);
                case 0:
                    return getContext().getString(R.string.settings__display_orientation_lock_portrait_unlock);
            }
            return "";
        }
    }

    /**
     * Plain show and hide labels; true comes first and is the fallback.
     */
    private class ShowHideAdapter extends BooleanAdapter{
        public ShowHideAdapter(Context context) {
            super(context, new Boolean[]{
                    true,
                    false
            });
        }

        @Override
        public String formatItem(int position, Boolean entry) {
            switch (entry == null ? -1 : (entry.booleanValue() ? 1 : 0)){
                case 1:
                    return getContext().getString(R.string.settings__display_show);
                case 0:
                    return getContext().getString(R.string.settings__display_hide);
            }
            return "";
        }
    }

    /**
     * Base for the Boolean spinners. selectBooleanOption and getSelectedBoolean accept any
     * subclass, and each subclass supplies its own entries and labels.
     */
    private abstract class BooleanAdapter extends TextArrayAdapter<Boolean>{
        public BooleanAdapter(Context context, Boolean[] entries) {
            super(context, entries);
        }
    }
}
