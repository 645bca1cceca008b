/*
 * Shows a form for creating a new calendar or editing an existing one, and saves it in the
 * background. With an id, loadCalendar reads the calendar and its image resources off the main
 * thread, and showCalendar fills the form from them. collectCalendar turns the form back into a
 * ViewCalendar: validateCalendar checks it, hasUnsavedChanges compares it with the loaded copy,
 * and saveCalendar writes it together with the icon, cover and background images. Picked images go
 * through a storage permission request, the photo picker and PhotoCropActivity, and return in
 * onActivityResult as PhotoItem fields, which onSaveInstanceState keeps across recreation.
 */
package com.quatefen.open.calendars;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.photo.PhotoCropActivity;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import app.astro.DialogHelper;
import base.BaseFormFragment;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarResourceManager;
import app.calendar.query.CalendarSetHelper;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.dao.provider.DaoManager;
import app.dialog.PhotoPickerFragment;
import app.dialog.TimezoneSelectFragment;
import app.prefs.GeneralPreferences;
import app.theme.ColorSetEntry;
import app.theme.ColorSetRegistry;
import app.theme.FontInfo;
import app.theme.FontManager;

import access.permission.CalendarPermission;

import agreement.AppUtils;
import agreement.CalendarImageFiles;
import agreement.PermissionUtils;

import billing.PremiumManager;

import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.StringUtils;

import db.BackgroundAlpha;
import db.CalendarStoreType;
import db.CalendarSystem;
import db.CalendarType;
import db.ColorSetType;
import db.HorizontalSide;
import db.IconSetType;
import db.ImageDisplayMode;
import db.MonthHeaderPosition;
import db.TitleDisplayMode;
import db.ViewType;
import db.Visibility;

import types.ImageType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for creating or editing a calendar.
 */
public class CalendarEditFragment extends BaseFormFragment implements
        View.OnClickListener,
        View.OnKeyListener,
        PhotoPickerFragment.OnPhotoSelectListener,
        TimezoneSelectFragment.OnTimezoneSelectListener,
        JAlertDialogFragment.ClickListener,
        JAlertDialogFragment.CancelListener,
        JAlertDialogFragment.DismissListener {
    /** Dialog id of the icon deletion confirmation */
    private static final int UID_ICON_LABEL = 260;
    /** Dialog id of the cover image deletion confirmation */
    private static final int UID_COVER_IMAGE_LABEL = 261;
    /** Dialog id of the background deletion confirmation */
    private static final int UID_BACKGROUND_LABEL = 262;
    /** Dialog id of the discard changes confirmation */
    private static final int UID_UNSAVED_CHANGES_ALERT = 263;
    /** Activity request code to crop the icon image */
    private static final int REQUEST_FILE_CHOOSOR_CI = 257;
    /** Activity request code to crop the background image */
    private static final int REQUEST_FILE_CHOOSOR_BI = 259;
    /** Activity request code to crop the cover image */
    private static final int REQUEST_FILE_CHOOSOR_CO = 258;
    /** request code to request permisssions  */
    private static final int REQUEST_PERMISSIONS_ICON_PICKER = 42;
    /** request code to request permisssions  */
    private static final int REQUEST_PERMISSIONS_BG_PICKER = 43;

    /**
     * Log tag; saveCalendar writes to the log only when BuildConfigReader.debug is set.
     */
    private static final String TAG = CalendarEditFragment.class.getSimpleName();

    /**
     * View references are bound in onCreateView. Every method that touches them assumes that has
     * already run.
     */
    private JEditText nameInput;
    private JSignButton iconButton;
    private UniversalImageView iconImage;
    private JEditText descriptionInput;
    private JOptionButton publishingButton;
    private JOptionButton monthHeaderPositionButton;
    private JButton addBackgroundButton;
    private FitImageView backgroundImage;
    private JTextView backgroundAlphaLabel;
    private JOptionButton backgroundAlphaButton;
    private JOptionButton colorSetButton;
    private JButton editColorSetButton;
    private JOptionButton textFontButton;
    private JButton timezoneButton;
    private JButton previewButton;
    private JButton createButton;
    private JButton editButton;
    private JButton cancelButton;

    /**
     * Id of the calendar being edited, or null for a new one. Null decides the create/edit button,
     * the calendar count limit, the default styles in collectCalendar and the result code set
     * after saving.
     */
    private Long calendarId;
    /**
     * Timezone chosen in the timezone dialog. It stays null until the user picks one or a loaded
     * calendar supplies one, and collectCalendar then falls back to the account default.
     */
    private String timezoneId;
    /**
     * Each image item holds the stored resource (rowId, sourceName) and/or a freshly cropped local
     * file (sourceUrl). A null item means no image of that kind, and that is saved as such.
     */
    private PhotoItem iconItem;
    private PhotoItem coverImageItem;
    private PhotoItem backgroundItem;
    /**
     * Calendar as read from storage, the base that collectCalendar clones and the reference
     * hasUnsavedChanges compares against. It stays null for a new calendar and when loading found
     * nothing.
     */
    private ViewCalendar originalCalendar;

    /**
     * Builds the fragment and its arguments: the title string and, only for an existing calendar,
     * the id. Example: newInstance(null) stores the new-calendar title and no "id" key, so
     * onCreateView leaves calendarId null and shows the create button.
     */
    public static CalendarEditFragment newInstance(final Long calendarId) {
        Bundle args = new Bundle();
        // The "title" argument is read outside this class; this method only chooses which string
        // resource goes in it.
        args.putInt("title", calendarId == null ? R.string.calendars__new_edit_title : R.string.calendars__edit_title);
        if (calendarId != null) {
            args.putLong("id", calendarId);
        }
        CalendarEditFragment fragment = new CalendarEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the id, timezone, picked images and loaded calendar so a recreated fragment restores
     * the user's unsaved edits, not a fresh copy from the database. Keys are written only for
     * non-null values, and onCreateView tests each key with containsKey before reading it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(calendarId != null) {
            outState.putLong("id", calendarId);
        }
        if(!TextUtils.isEmpty(timezoneId)) {
            outState.putString("timezone_id", timezoneId);
        }
        if(iconItem != null) {
            outState.putParcelable("arg_icon", iconItem);
        }
        if(coverImageItem != null) {
            outState.putParcelable("arg_cover_image", coverImageItem);
        }
        if(backgroundItem != null) {
            outState.putParcelable("arg_background", backgroundItem);
        }
        if(originalCalendar != null) {
            outState.putParcelable("arg_original_calendar", originalCalendar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views, fills the option buttons with their adapters and resets state. It then
        // restores state from savedInstanceState, or failing that reads only the id from the
        // arguments.
        View view = inflater.inflate(R.layout.fragment_calendar_edit, container, false);
        Bundle args = getArguments();

        nameInput = (JEditText) view.findViewById(R.id.calendar_name);
        iconButton = (JSignButton) view.findViewById(R.id.add_icon);
        iconImage = (UniversalImageView) view.findViewById(R.id.icon);
        descriptionInput = (JEditText) view.findViewById(R.id.description);
        publishingButton = (JOptionButton) view.findViewById(R.id.publishing);
        monthHeaderPositionButton = (JOptionButton) view.findViewById(R.id.month_header_position);
        addBackgroundButton = (JButton) view.findViewById(R.id.add_background);
        backgroundImage = (FitImageView) view.findViewById(R.id.background);
        backgroundAlphaLabel = (JTextView) view.findViewById(R.id.lbl_background_alpha);
        backgroundAlphaButton = (JOptionButton) view.findViewById(R.id.background_alpha);
        colorSetButton = (JOptionButton) view.findViewById(R.id.color_set);
        editColorSetButton = (JButton) view.findViewById(R.id.edit_color_set);
        textFontButton = (JOptionButton) view.findViewById(R.id.text_font);
        timezoneButton = (JButton) view.findViewById(R.id.timezone);
        previewButton = (JButton) view.findViewById(R.id.preview);
        createButton = (JButton) view.findViewById(R.id.create);
        editButton = (JButton) view.findViewById(R.id.edit);
        cancelButton = (JButton) view.findViewById(R.id.cancel);

        iconButton.setOnClickListener(this);
        addBackgroundButton.setOnClickListener(this);
        editColorSetButton.setOnClickListener(this);
        timezoneButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        createButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        iconImage.setOnClickListener(this);
        backgroundImage.setOnClickListener(this);

        publishingButton.setAdapter(new PublishingAdapter(getActivity()));
        monthHeaderPositionButton.setAdapter(new MonthHeaderPositionAdapter(getActivity()));
        backgroundAlphaButton.setAdapter(new TransparencyAdapter(getActivity()));
        colorSetButton.setAdapter(new ColorAdapter(getActivity()));
        textFontButton.setAdapter(new FontAdapter(getActivity()));

        // Starting selections, which showCalendar replaces when a calendar is loaded. Position 0
        // of the colour and font adapters is the "none specified" row. 50 is a position in the
        // transparency adapter's BackgroundAlpha list.
        publishingButton.setSelection(0);
        monthHeaderPositionButton.setSelection(0);
        backgroundAlphaButton.setSelection(50);
        colorSetButton.setSelection(0);
        textFontButton.setSelection(0);
        // Reset before restoring: a reused fragment instance must not keep images or a calendar
        // from an earlier view.
        iconItem = null;
        coverImageItem = null;
        backgroundItem = null;

        this.timezoneId = null;
        this.originalCalendar = null;

        // Saved state wins over the arguments, so after recreation calendarId comes from the
        // bundle written by onSaveInstanceState.
        if(savedInstanceState != null) {
            // getLong alone would return 0 for a missing key, turning a new calendar into an edit
            // of id 0. containsKey keeps it null.
            calendarId = savedInstanceState.containsKey("id") ? savedInstanceState.getLong("id") : null;
            timezoneId = savedInstanceState.containsKey("timezone_id") ? savedInstanceState.getString("timezone_id") : null;
            if(savedInstanceState.containsKey("arg_icon")) {
                iconItem = savedInstanceState.getParcelable("arg_icon");
            }
            if(savedInstanceState.containsKey("arg_cover_image")) {
                coverImageItem = savedInstanceState.getParcelable("arg_cover_image");
            }
            if(savedInstanceState.containsKey("arg_background")) {
                backgroundItem = savedInstanceState.getParcelable("arg_background");
            }
            if(savedInstanceState.containsKey("arg_original_calendar")) {
                originalCalendar = savedInstanceState.getParcelable("arg_original_calendar");
            }
        } else if(args != null){
            this.calendarId = args.containsKey("id") ? args.getLong("id") : null;
        }

        // The create and edit buttons are mutually exclusive. Both lead to the same save path in
        // onClick.
        boolean isNew = (calendarId == null);

        createButton.setVisibility(isNew ? View.VISIBLE : View.GONE);
        editButton.setVisibility(isNew ? View.GONE : View.VISIBLE);
        // Draws any restored images. Each update method also sets the visibility of its related
        // add buttons and alpha controls.
        updateIconImage(iconItem);
        updateCoverImage(coverImageItem);
        updateBackgroundImage(backgroundItem);

        // Style settings are hidden
        editColorSetButton.setVisibility(View.GONE);
        // Hiding the background image here also makes getTransparencyValue return null, because it
        // reports nothing while the alpha button is GONE.
        publishingButton.setVisibility(View.GONE);
        monthHeaderPositionButton.setVisibility(View.GONE);
        addBackgroundButton.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
        backgroundAlphaLabel.setVisibility(View.GONE);
        backgroundAlphaButton.setVisibility(View.GONE);
        colorSetButton.setVisibility(View.GONE);
        editColorSetButton.setVisibility(View.GONE);
        textFontButton.setVisibility(View.GONE);

        return view;
    }

    /**
     * Loads from the database only on a first creation. After recreation the restored fields
     * already hold the calendar and the edits, and reloading would overwrite the user's changes.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(savedInstanceState == null) {
            if(this.calendarId != null) {
                // Load the calendar to edit from the DB
                loadCalendar(this.calendarId);
            }
        }
        // Focus starts on the name field in every case.
        nameInput.requestFocus();
    }

    /**
     * Builds a ViewCalendar from the form. It starts from a clone of the loaded calendar so that
     * fields the form does not show are carried over, and so that originalCalendar stays as loaded
     * for hasUnsavedChanges. Empty scale, type and timezone get defaults, e.g. a null timezoneId
     * becomes the account's default timezone id. Style and appearance are cloned or created,
     * filled from the pickers, then attached to the calendar's extension.
     */
    protected ViewCalendar collectCalendar() {
        ViewCalendar calendar = (originalCalendar == null ? new ViewCalendar() : originalCalendar.clone());
        // Null views give null text. This only happens if the method runs before onCreateView.
        calendar.name = (nameInput == null ? null : nameInput.getText().toString());
        calendar.summary = (descriptionInput == null ? null : descriptionInput.getText().toString());
        if(TextUtils.isEmpty(calendar.calendarScale)) {
            calendar.calendarScale = CalendarSystem.GREGORIAN.value();
        }
        // Any selection other than PUBLIC, including none, gives isOpen false.
        calendar.isOpen = Visibility.PUBLIC.equals(publishingButton.getSelectedItem());
        calendar.beginTimezone = timezoneId;
        if(TextUtils.isEmpty(calendar.beginTimezone)) {
            calendar.beginTimezone = AuthManager.getInstance().getDefaultTimeZoneId();
        }

        if(TextUtils.isEmpty(calendar.type)) {
            calendar.type = CalendarStoreType.QUATEFEN_CALENDARS.value();
        }

        ViewQuatefenCalendarExt ext = calendar.quatefenExtension;
        // Cloned, so the extension's existing style is not changed until the new one is assigned
        // at the end.
        ViewQuatefenCalendarExt.Style style = ((ext != null && ext.style != null) ? ext.style.clone() : new ViewQuatefenCalendarExt.Style());
        ViewQuatefenCalendarExt.Appearance appearance = ((ext != null && ext.appearance != null) ? ext.appearance.clone() : new ViewQuatefenCalendarExt.Appearance());

        ColorSetEntry colorSet = getSelectedColor();
        FontInfo selectedFont = getSelectedFont();

        // save current styles to style

        // icon
        style.icon = (iconItem == null ? null : iconItem.sourceName);
        // Cover image
        style.coverImage = (coverImageItem == null ? null : coverImageItem.sourceName);
        // Background image
        style.backgroundImage = (backgroundItem == null ? null : backgroundItem.sourceName);

        // Header position
        style.monthHeaderPosition = getSelectedMonthHeaderPosition();

        // Background alpha
        style.backgroundAlpha = getTransparencyValue();

        // color
        style.colorSetType = (colorSet == null || colorSet.type == null ? null : colorSet.type.value());
        // Both colour fields are null when the "none specified" row is selected, because
        // getSelectedColor maps that row to null. The same holds for the font fields below.
        style.colorSetId = (colorSet == null || colorSet.type == null ? null : colorSet.id);
        // font
        style.fontType = (selectedFont == null || selectedFont.type == null ? null : selectedFont.type.value());
        style.fontId = (selectedFont == null || selectedFont.type == null ? null : selectedFont.name);

        // note: new calendar gets the default view and appearance
        boolean isNew = (calendarId == null);
        // A new calendar always gets the monthly view and the default appearance values. An
        // existing one keeps any non-empty stored value and gets the default only where a value is
        // missing.
        if(isNew || TextUtils.isEmpty(style.refill)) {
            style.refill = ViewType.MONTHLY.value();
        }
        if(isNew || TextUtils.isEmpty(appearance.diary)) {
            appearance.diary = TitleDisplayMode.DEFAULT.value();
        }
        if(isNew || TextUtils.isEmpty(appearance.photo)) {
            appearance.photo = ImageDisplayMode.DEFAULT.value();
        }
        if(isNew || TextUtils.isEmpty(appearance.icon)) {
            appearance.icon = MonthHeaderPosition.DEFAULT.value();
        }

        // update calendar object
        if(ext == null) {
            calendar.quatefenExtension = new ViewQuatefenCalendarExt(style, appearance);
        } else {
            ext.style = style;
            ext.appearance = appearance;
        }

        return calendar;
    }

    /**
     * Reads the calendar and its resources on a background thread and fills the form on the main
     * thread. onPostExecute first records the original, then shows it, then refreshes dependent
     * views, so a later hasUnsavedChanges sees the loaded state.
     */
    protected void loadCalendar(long calendarId) {
        // A weak reference keeps the running task from holding the activity alive. If the activity
        // is gone, doInBackground returns null.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final long entityId = calendarId;
        new AsyncTask<Void, Void, Pair<ViewCalendar, Map<ImageType, InternalContract.CalendarResource>>>() {
            @Override
            protected Pair<ViewCalendar, Map<ImageType, InternalContract.CalendarResource>> doInBackground(Void... params) {
                final Context context = activityRef.get();
                if (context == null) {
                    return null;
                }

                ViewCalendar calendar = null;
                QuatefenContract.Calendar item = ((CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class)).findById(context, entityId);
                if (item != null) {
                    // An unknown id leaves calendar null. The pair then carries a null calendar
                    // and an empty map, and showCalendar returns without touching the form.
                    calendar = ViewCalendar.fromQuatefenCalendar(item);
                }
                Map<ImageType, InternalContract.CalendarResource> resources = new HashMap<ImageType, InternalContract.CalendarResource>();
                // Resources are looked up only for a calendar that has a calendarId. Otherwise the
                // map stays empty rather than null.
                if (calendar != null && calendar.calendarId != null) {
                    resources.putAll(CalendarResourceManager.getResourcesByType(context, calendar.calendarId));
                }
                return new Pair<>(calendar, resources);
            }

            @Override
            protected void onPostExecute(Pair<ViewCalendar, Map<ImageType, InternalContract.CalendarResource>> result) {
                super.onPostExecute(result);
                // A null result, meaning the activity was gone, sets originalCalendar to null and
                // leaves the form as it was.
                setOriginalCalendar(result == null ? null : result.first, result == null ? null : result.second);
                showCalendar(result == null ? null : result.first, result == null ? null : result.second);
                updateViews();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * Records the loaded calendar as the comparison base. The resources argument is accepted but
     * not stored.
     */
    protected void setOriginalCalendar(ViewCalendar calendar, Map<ImageType, InternalContract.CalendarResource> resources) {
        this.originalCalendar = calendar;
    }

    /**
     * Collects the form on the calling thread, then saves on a background thread. The save
     * enforces the calendar count limit for new calendars, writes the calendar and its images,
     * updates the shown calendar set, and finally reports an error dialog, or sets the activity
     * result and broadcasts a full refresh.
     */
    public void saveCalendar() {
        final ViewCalendar viewCalendar = collectCalendar();

        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(CalendarEditFragment.this);
        // The image item references are copied into finals for the background task. A later change
        // to the fields, such as a deletion, does not alter which items this save receives.
        final PhotoItem iconItem = this.iconItem;
        final PhotoItem coverImageItem = this.coverImageItem;
        final PhotoItem backgroundItem = this.backgroundItem;

        final boolean isNew = (calendarId == null);
        new AsyncTask<Void, Void, QuatefenContract.Calendar>() {
            // Set on the background thread and read in onPostExecute. A non-empty value means the
            // limit check stopped the save, and it takes priority over the generic failure
            // message.
            String errorMessage = null;
            @Override
            protected QuatefenContract.Calendar doInBackground(Void... params) {
                final Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                QuatefenContract.Calendar calendar = viewCalendar.toQuatefenCalendar();
                try {
                    if(isNew) {
                        // Limit the number of calendars
                        int count = CalendarQuery.countValidCalendars(activity);
                        // Example: a non-premium user with 20 valid calendars has count 20 >=
                        // limit 20, so the save stops with the limitation message naming 20. A
                        // premium user can reach 100.
                        int limit = (PremiumManager.getInstance().isPremium(activity) ? 100 : 20);
                        if (count >= limit) {
                            errorMessage = activity.getString(R.string.permissions__error_calendar_limitation, limit);
                            return null;
                        }
                    }

                    // calendar.rowId is null for a new calendar. The returned id is then used for
                    // the resources and the set update.
                    Long calendarId = CalendarQuery.saveCalendar(activity.getApplicationContext(), calendar.rowId, calendar);
                    if(calendarId != null) {
                        CalendarResourceManager.saveResources(activity.getApplicationContext(), calendarId, iconItem, coverImageItem, backgroundItem);

                        CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
                        // Wraps the saved id as a calendar of this app's type, so it can be
                        // compared with the main calendar id from preferences.
                        CalendarId thisCalendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendarId);
                        // A new calendar joins the shown calendar set (that of the main calendar).
                        if (isNew) {
                            CalendarSetHelper.updateSubSetVisibility(activity.getApplicationContext(), mainCalendarId, thisCalendarId, null, true);
                        }
                        // When the edited calendar is the main one, the application re-applies its
                        // state so the change shows at once.
                        if (mainCalendarId.equals(thisCalendarId)) {
                            QuatefenApplication.getInstance().applyCalendarState(thisCalendarId);
                        }
                    }

                    return calendar;
                } catch (Exception e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to save.", e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(QuatefenContract.Calendar result) {
                super.onPostExecute(result);
                // The activity and fragment are taken again through weak references. If either is
                // gone the result is dropped, because a dialog could not be shown.
                FragmentActivity activity = (FragmentActivity) activityRef.get();
                Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null) {
                    return;
                }

                if (!TextUtils.isEmpty(errorMessage)) {
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(R.string.ok)));
                } else if(result == null) {
                    // The error text names the object with the generic calendar string. The create
                    // and update messages differ only by whether this was a new calendar.
                    String name = activity.getString(R.string.calendar);
                    String message = (isNew ? activity.getString(R.string.calendars__error_create_calendar, name) : activity.getString(R.string.calendars__error_update_calendar, name));
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.ok)));
                } else {
                    // Result 4 reports a created calendar and 5 an updated one to the activity
                    // that started this screen. The saved calendar is also posted as an event.
                    activity.setResult(isNew ? 4 : 5);
                    DialogHelper.postEvent(activity, result);

                    QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                }
            }

        }.execute();
    }

    /**
     * Fills the form from a loaded calendar. Image items come first from the resource map (row id,
     * name, email) and then take the sourceName stored in the style. A style name with no resource
     * still makes an item. Each picker selection falls back to position 0 when the stored value is
     * missing or not found.
     */
    protected void showCalendar(ViewCalendar calendar, Map<ImageType, InternalContract.CalendarResource> resources) {
        if(calendar == null) {
            return;
        }
        // A null map clears all three items. A map lacking a type leaves that field as it was.
        if(resources == null) {
            this.iconItem = null;
            this.coverImageItem = null;
            this.backgroundItem = null;
        } else {
            if(resources.containsKey(ImageType.ICON)) {
                InternalContract.CalendarResource r = resources.get(ImageType.ICON);
                this.iconItem = new PhotoItem(String.valueOf(r.rowId), r.resourceName, null, r.resourceEmail);
            }
            if(resources.containsKey(ImageType.COVER_IMAGE)) {
                InternalContract.CalendarResource r = resources.get(ImageType.COVER_IMAGE);
                this.coverImageItem = new PhotoItem(String.valueOf(r.rowId), r.resourceName, null, r.resourceEmail);
            }
            if(resources.containsKey(ImageType.BACKGROUND)) {
                InternalContract.CalendarResource r = resources.get(ImageType.BACKGROUND);
                this.backgroundItem = new PhotoItem(String.valueOf(r.rowId), r.resourceName, null, r.resourceEmail);
            }
        }

        nameInput.setText(TextUtils.isEmpty(calendar.name) ? "" : calendar.name);
        descriptionInput.setText(TextUtils.isEmpty(calendar.summary) ? "" : calendar.summary);

        SpinnerAdapter publishingAdapter = publishingButton.getAdapter();
        // Example: isOpen null or false looks up PRIVATE. A lookup that returns -1 becomes 0
        // below, the first Visibility value.
        int publishingIndex = (publishingAdapter instanceof PublishingAdapter ? ((PublishingAdapter)publishingAdapter).getPosition(calendar.isOpen != null && calendar.isOpen ? Visibility.PUBLIC : Visibility.PRIVATE) : 0);
        if (publishingIndex < 0) {
            publishingIndex = 0;
        }
        publishingButton.setSelection(publishingIndex);

        // Timezone
        this.timezoneId = calendar.beginTimezone;

        // Style
        ViewQuatefenCalendarExt ext = calendar.quatefenExtension;
        ViewQuatefenCalendarExt.Style style = (ext == null ? null : ext.style);
        if(style != null && !TextUtils.isEmpty(style.icon)) {
            if(this.iconItem == null) {
                this.iconItem = new PhotoItem(null, null, style.icon, null);
            } else {
                this.iconItem.sourceName = style.icon;
            }
        }
        if(style != null && !TextUtils.isEmpty(style.coverImage)) {
            if(this.coverImageItem == null) {
                this.coverImageItem = new PhotoItem(null, null, style.coverImage, null);
            } else {
                this.coverImageItem.sourceName = style.coverImage;
            }
        }
        if(style != null && !TextUtils.isEmpty(style.backgroundImage)) {
            if(this.backgroundItem == null) {
                this.backgroundItem = new PhotoItem(null, null, style.backgroundImage, null);
            } else {
                this.backgroundItem.sourceName = style.backgroundImage;
            }
        }
        // Redrawn after the style names are merged in, so an image known only by its style name is
        // still shown.
        updateIconImage(iconItem);
        updateCoverImage(coverImageItem);
        updateBackgroundImage(backgroundItem);

        selectMonthHeaderPosition(style == null ? null : style.monthHeaderPosition);
        selectTransparency(style == null ? null : style.backgroundAlpha);
        selectColor(style == null ? null : style.colorSetType, style == null ? null : style.colorSetId);
        selectFont(style == null ? null : style.fontType, style == null ? null : style.fontId);

        // Appearance settings are not displayed
        ViewQuatefenCalendarExt.Appearance appearance = (ext == null ? null : ext.appearance);
    }

    /**
     * Returns the first error message, checking the name before the summary, or null when both
     * pass. It checks the same ViewCalendar that saving would build.
     */
    public String validateCalendar() {
        FragmentActivity activity = getActivity();
        ViewCalendar jacket = collectCalendar();

        String errorMessage;
        errorMessage = jacket.validateName(activity);
        if(StringUtils.isNotEmpty(errorMessage)) {
            return errorMessage;
        }

        errorMessage = jacket.validateSummary(activity);
        if(StringUtils.isNotEmpty(errorMessage)) {
            return errorMessage;
        }

        return null;
    }

    // Callback of PhotoPickerFragment
    @Override
    public void onPhotoSelected(int id, String uri, String thumbnail) {
        // Both values are needed, because both go into the crop intent. An empty one means the
        // picker returned nothing.
        if(TextUtils.isEmpty(uri) || TextUtils.isEmpty(thumbnail)) {
            // URI not selected
            return;
        }

        Intent intent;
        switch(id) {
            case R.id.add_icon:
                // The crop output goes to a cache file obtained with id 0, whichever calendar is
                // being edited. A later pick for the same kind reuses that path, which is why
                // onActivityResult clears the bitmap cache for it.
                File iconFile = CalendarImageFiles.getCacheIconImage(getActivity(), 0L);
                intent = new Intent(getActivity(), PhotoCropActivity.class);
                // The thumbnail is sent under "arg_source_uri" and the picker's uri under
                // "arg_mime_type". onActivityResult reads "arg_mime_type" back into thumbnailUri.
                intent.putExtra("arg_source_uri", thumbnail);
                intent.putExtra("arg_mime_type", uri);
                intent.putExtra("arg_result_uri", Uri.fromFile(iconFile).toString());
                // The icon crop is locked to a square 1:1.
                intent.putExtra("arg_fixed_aspect_ratio", true);
                intent.putExtra("arg_aspect_ratio_x", 1);
                intent.putExtra("arg_aspect_ratio_y", 1);
                startActivityForResult(intent, REQUEST_FILE_CHOOSOR_CI);
                break;
            case R.id.add_background:
                File backgroundFile = CalendarImageFiles.getCacheBackgroundImage(getActivity(), 0L);
                intent = new Intent(getActivity(), PhotoCropActivity.class);
                intent.putExtra("arg_source_uri", thumbnail);
                intent.putExtra("arg_mime_type", uri);
                intent.putExtra("arg_result_uri", Uri.fromFile(backgroundFile).toString());
                // The background crop starts at 9:16 but the ratio is not fixed, so the user can
                // change it.
                intent.putExtra("arg_fixed_aspect_ratio", false);
                intent.putExtra("arg_aspect_ratio_x", 9);
                intent.putExtra("arg_aspect_ratio_y", 16);
                startActivityForResult(intent, REQUEST_FILE_CHOOSOR_BI);
                break;
        }
    }

    /**
     * Handles the crop results for icon, background and cover image the same way. On RESULT_OK
     * with both extras present, the matching item is created if needed, its thumbnailUri and
     * sourceUrl are set, and it is redrawn. A cancelled crop or missing extras leave the item
     * untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FILE_CHOOSOR_CI:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = (data == null ? null : data.getExtras());
                    String mimeType = (extras == null ? null : extras.getString("arg_mime_type"));
                    String resultUri = (extras == null ? null : extras.getString("arg_result_uri"));
                    if(!TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(resultUri)) {
                        // update icon images
                        if(this.iconItem == null) {
                            this.iconItem = new PhotoItem();
                        }
                        PhotoItem item = this.iconItem;
                        item.thumbnailUri = mimeType;
                        // sourceUrl takes priority over sourceName in the update methods, so the
                        // newly cropped file is shown at once.
                        item.sourceUrl = resultUri;
                        updateIconImage(item);
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            // The crop writes to a reused path, so any bitmap already cached for
                            // that file is dropped and the new image gets loaded instead of the
                            // old one.
                            FileBitmapCache.getInstance().removeCache(activity, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(resultUri));
                        }
                    }
                }
                break;
            case REQUEST_FILE_CHOOSOR_BI:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = (data == null ? null : data.getExtras());
                    String mimeType = (extras == null ? null : extras.getString("arg_mime_type"));
                    String resultUri = (extras == null ? null : extras.getString("arg_result_uri"));
                    if(!TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(resultUri)) {
                        // update background images
                        if(this.backgroundItem == null) {
                            this.backgroundItem = new PhotoItem();
                        }
                        PhotoItem item = this.backgroundItem;
                        item.thumbnailUri = mimeType;
                        item.sourceUrl = resultUri;
                        updateBackgroundImage(item);
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            FileBitmapCache.getInstance().removeCache(activity, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(resultUri));
                        }
                    }
                }
                break;
            case REQUEST_FILE_CHOOSOR_CO:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = (data == null ? null : data.getExtras());
                    String mimeType = (extras == null ? null : extras.getString("arg_mime_type"));
                    String resultUri = (extras == null ? null : extras.getString("arg_result_uri"));
                    if(!TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(resultUri)) {
                        // update cover images
                        if(this.coverImageItem == null) {
                            this.coverImageItem = new PhotoItem();
                        }
                        PhotoItem item = this.coverImageItem;
                        item.thumbnailUri = mimeType;
                        item.sourceUrl = resultUri;
                        updateCoverImage(item);
                        FragmentActivity activity = getActivity();
                        if(activity != null) {
                            FileBitmapCache.getInstance().removeCache(activity, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(resultUri));
                        }
                    }
                }
                break;
        }

        // super runs after this class's own handling, for every request code, including codes this
        // fragment does not use.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_PERMISSIONS_ICON_PICKER:
            case REQUEST_PERMISSIONS_BG_PICKER:
                getActivity();
                if (PermissionUtils.containsGrantedResult(grantResults)) {
                    // Show photo select dialog after permission granted
                    int id = (requestCode == REQUEST_PERMISSIONS_ICON_PICKER ? R.id.add_icon : R.id.add_background);
                    String title = (requestCode == REQUEST_PERMISSIONS_ICON_PICKER ? getString(R.string.icon) : getString(R.string.background_image));
                    PhotoPickerFragment fragment = PhotoPickerFragment.newInstance(this, id, title);
                    DialogHelper.showDialog(getActivity(), fragment);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Dispatches clicks by view id. A null view becomes -1, which matches no case.
     */
    @Override
    public void onClick(View v) {
        switch (v == null ? -1 : v.getId()) {
            case R.id.add_icon:
                // Show photo select dialog
                // if no permissions then request permissions only
                FragmentActivity activity = getActivity();
                // Holding any one storage permission is enough. Otherwise only the permission
                // request is made, and the picker opens from onRequestPermissionsResult.
                if (!PermissionUtils.hasAnyPermission(activity, AppPermissionsAndIds.storagePermissions)) {
                    requestPermissions(AppPermissionsAndIds.storagePermissions, REQUEST_PERMISSIONS_ICON_PICKER);
                } else {
                    PhotoPickerFragment fragment = PhotoPickerFragment.newInstance(this, v.getId(), getString(R.string.icon));
                    DialogHelper.showDialog(getActivity(), fragment);
                }
                break;

            // Tapping a shown icon offers to delete it. The deletion itself happens in
            // onDialogClick, and only on the positive button.
            case R.id.icon: {
                // Confirm deletion of Icon
                JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(
                        this, UID_ICON_LABEL,
                        new JAlertDialogFragment.Builder()
                                .setTitle(R.string.confirm_delete)
                                .setMessage(R.string.calendars__confirm_delete_icon_explanation)
                                .setPositiveButton(R.string.delete)
                                .setNegativeButton(R.string.cancel));
                DialogHelper.showDialog(getActivity(), fragment);
                break;
            }

            case R.id.add_background:
                // Show photo select dialog
                // if no permissions then request permissions only
                activity = getActivity();
                if (!PermissionUtils.hasAnyPermission(activity, AppPermissionsAndIds.storagePermissions)) {
                    requestPermissions(AppPermissionsAndIds.storagePermissions, REQUEST_PERMISSIONS_BG_PICKER);
                } else {
                    PhotoPickerFragment fragment = PhotoPickerFragment.newInstance(this, v.getId(), getString(R.string.background_image));
                    DialogHelper.showDialog(getActivity(), fragment);
                }
                break;

            case R.id.background: {
                // Confirm deletion of Background
                JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(
                        this, UID_BACKGROUND_LABEL,
                        new JAlertDialogFragment.Builder()
                                .setTitle(R.string.confirm_delete)
                                .setMessage(R.string.calendars__confirm_delete_background_explanation)
                                .setPositiveButton(R.string.delete)
                                .setNegativeButton(R.string.cancel));
                DialogHelper.showDialog(getActivity(), fragment);
                break;
            }

            case R.id.timezone:
                // Show Timezone dialog
                TimezoneSelectFragment fragment = TimezoneSelectFragment.newInstance(this, timezoneId);
                DialogHelper.showDialog(getActivity(), fragment);
                break;

            case R.id.preview:
                // Show preview of the current style
                ViewCalendar calendar = collectCalendar();
                CalendarPreviewFragment pre = CalendarPreviewFragment.newInstance(this, calendar == null ? null : calendar.quatefenExtension);
                DialogHelper.showDialog(getActivity(), pre);
                break;

            case R.id.create:
            case R.id.edit:
                // Permission is computed from the loaded calendar, which is null for a new one.
                CalendarPermission perm = AppUtils.createViewCalendarOnlyTask(getActivity(), originalCalendar);
                // The permission check applies only to a new calendar. If it allows neither
                // creating nor editing, the click does nothing. Editing an existing calendar skips
                // this check.
                if (calendarId == null && !perm.canCreate() && !perm.canEdit()) {
                    return;
                }
                // Validation runs before saving. An error shows a dialog with id -1, which
                // onDialogClick ignores.
                String errorMessage = validateCalendar();
                if (!TextUtils.isEmpty(errorMessage)) {
                    // Show error dialog
                    JAlertDialogFragment errorDialog = JAlertDialogFragment.newInstance(
                            this, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(R.string.ok));
                    DialogHelper.showDialog(getActivity(), errorDialog);
                } else {
                    // save and close
                    saveCalendar();
                }
                break;

            case R.id.cancel:
                // Finish Activity
                getActivity().finish();
                break;
        }
    }

    // callback of back key pressed
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK
                && hasUnsavedChanges()) {
            // Confirm discarding changes
            JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(
                    this, UID_UNSAVED_CHANGES_ALERT,
                    new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_destruction)
                            .setMessage(R.string.confirm_destruction_explanation)
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no));
            DialogHelper.showDialog(getActivity(), fragment);
            return true;
        }
        return false;
    }

    // Callback of TimezoneSelectFragment
    @Override
    public void onTimezoneSelected2(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    // Callback of TimezoneSelectFragment
    @Override
    public void onTimezoneCleared2() {
        this.timezoneId = null;
    }

    /**
     * Acts only on the positive button of the dialogs opened with this class's ids. Other buttons
     * and the -1 error dialogs do nothing.
     */
    @Override
    public void onDialogClick(int id, Bundle args, DialogInterface dialog, int which) {
        switch (id) {
            case UID_UNSAVED_CHANGES_ALERT:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Confirming the discard closes the activity without saving.
                    getActivity().finish();
                }
                break;

            case UID_ICON_LABEL:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Deleting clears the item and redraws it. The next save passes a null item to
                    // saveResources and stores a null name in the style.
                    this.iconItem = null;
                    updateIconImage(iconItem);
                }
                break;

            case UID_COVER_IMAGE_LABEL:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    this.coverImageItem = null;
                    updateCoverImage(coverImageItem);
                }
                break;

            case UID_BACKGROUND_LABEL:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    this.backgroundItem = null;
                    updateBackgroundImage(backgroundItem);
                }
                break;
        }
    }

    @Override
    public void onDialogCancelled(int id, Bundle args, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismissed(int id, Bundle args, DialogInterface dialog) {
    }

    /**
     * Selects the adapter row for a stored alpha value, or row 0 when the value is null, not a
     * known BackgroundAlpha, or not in the list. The color, font and header position selectors
     * below follow the same pattern.
     */
    private void selectTransparency(final Integer value) {
        SpinnerAdapter adapter = (backgroundAlphaButton == null ? null : backgroundAlphaButton.getAdapter());
        if(!(adapter instanceof TransparencyAdapter)) {
            return;
        }
        BackgroundAlpha alpha = BackgroundAlpha.valueOfSelf(value);
        int index = (alpha == null ? -1 : ((TransparencyAdapter)adapter).getPosition(alpha));
        backgroundAlphaButton.setSelection(index < 0 ? 0 : index);
    }

    private void selectColor(final String type, final String name) {
        SpinnerAdapter adapter = (colorSetButton == null ? null : colorSetButton.getAdapter());
        if(!(adapter instanceof ColorAdapter)) {
            return;
        }
        // The registry lookup takes both the set type and the id. An entry that is not in the
        // adapter, such as a modified one, gives -1 and so row 0, "none specified".
        ColorSetEntry color = ColorSetRegistry.getInstance().findEntry(ColorSetType.valueOfSelf(type), name);
        int index = (color == null ? -1 : ((ColorAdapter)adapter).getPosition(color));
        colorSetButton.setSelection(index < 0 ? 0 : index);
    }

    private void selectFont(final String type, final String name) {
        SpinnerAdapter adapter = (textFontButton == null ? null : textFontButton.getAdapter());
        if(!(adapter instanceof FontAdapter)) {
            return;
        }
        // Row 0 is the "none specified" font placeholder, so an unknown stored font ends up as no
        // font.
        FontInfo font = FontManager.getInstance().findFont(IconSetType.valueOfSelf(type), name);
        int index = (font == null ? -1 : ((FontAdapter)adapter).getPosition(font));
        textFontButton.setSelection(index < 0 ? 0 : index);
    }

    private void selectMonthHeaderPosition(final String position) {
        SpinnerAdapter adapter = (monthHeaderPositionButton == null ? null : monthHeaderPositionButton.getAdapter());
        if(!(adapter instanceof MonthHeaderPositionAdapter)) {
            return;
        }
        HorizontalSide value = HorizontalSide.valueOfSelf(position);
        int index = (value == null ? -1 : ((MonthHeaderPositionAdapter)adapter).getPosition(value));
        monthHeaderPositionButton.setSelection(index < 0 ? 0 : index);
    }

    /**
     * Returns the selected BackgroundAlpha value, or null when the adapter is missing, the button
     * is GONE, or nothing valid is selected. The alpha controls are hidden, so collectCalendar
     * stores a null alpha while they stay GONE.
     */
    private Integer getTransparencyValue() {
        SpinnerAdapter adapter = (backgroundAlphaButton == null ? null : backgroundAlphaButton.getAdapter());
        if(!(adapter instanceof TransparencyAdapter)) {
            return null;
        }
        if(backgroundAlphaButton.getVisibility() == View.GONE) {
            return null;
        }
        Object tag = backgroundAlphaButton.getSelectedItem();
        return (!(tag instanceof BackgroundAlpha) ? null : ((BackgroundAlpha)tag).value());
    }

    /**
     * Returns the selected colour set, with the placeholder row mapped to null so that no colour
     * set is stored.
     */
    private ColorSetEntry getSelectedColor() {
        SpinnerAdapter adapter = (colorSetButton == null ? null : colorSetButton.getAdapter());
        if(!(adapter instanceof ColorAdapter)) {
            return null;
        }
        Object tag = colorSetButton.getSelectedItem();
        if(!(tag instanceof ColorSetEntry)) {
            return null;
        }
        ColorSetEntry color = (ColorSetEntry)tag;
        return ("@@@@@color_id_empty@@@@@".equals(color.id) ? null : color);
    }

    /**
     * Returns the selected font, with the placeholder row (matched by name) mapped to null.
     */
    private FontInfo getSelectedFont() {
        SpinnerAdapter adapter = (textFontButton == null ? null : textFontButton.getAdapter());
        if(!(adapter instanceof FontAdapter)) {
            return null;
        }
        Object tag = textFontButton.getSelectedItem();
        if(!(tag instanceof FontInfo)) {
            return null;
        }
        FontInfo font = (FontInfo)tag;
        return ("@@@@@font_id_empty@@@@@".equals(font.name) ? null : font);
    }

    /**
     * Returns the stored string form of the selected side, or null when nothing valid is selected.
     */
    private String getSelectedMonthHeaderPosition() {
        SpinnerAdapter adapter = (monthHeaderPositionButton == null ? null : monthHeaderPositionButton.getAdapter());
        if(!(adapter instanceof MonthHeaderPositionAdapter)) {
            return null;
        }
        Object tag = monthHeaderPositionButton.getSelectedItem();
        return (!(tag instanceof HorizontalSide) ? null : ((HorizontalSide)tag).value());
    }

    /**
     * Shows the icon from the cropped file when there is one, else from the stored name. The icon
     * view and the add button are shown in turn: a null item or one with neither value shows only
     * the add button.
     */
    private void updateIconImage(PhotoItem item) {
        if(item == null || (TextUtils.isEmpty(item.sourceUrl) && TextUtils.isEmpty(item.sourceName))) {
            iconImage.clearImage();
            iconImage.setVisibility(View.GONE);
            iconButton.setVisibility(View.VISIBLE);
        } else {
            iconImage.setImageURI(Uri.parse(!TextUtils.isEmpty(item.sourceUrl) ?
                    item.sourceUrl :
                    item.sourceName));
            iconImage.setVisibility(View.VISIBLE);
            iconButton.setVisibility(View.GONE);
        }
    }

    // The cover image is not displayed
    private void updateCoverImage(PhotoItem item) {
        updateBackgroundAlphaVisibility();
    }

    /**
     * Loads or clears the background view from the item, preferring sourceUrl as the icon does.
     */
    private void updateBackgroundImage(PhotoItem item) {
        if(item == null || (TextUtils.isEmpty(item.sourceUrl) && TextUtils.isEmpty(item.sourceName))) {
            backgroundImage.clearImage();
            backgroundImage.setVisibility(View.GONE);
        } else {
            backgroundImage.setImageURI(Uri.parse(!TextUtils.isEmpty(item.sourceUrl) ?
                    item.sourceUrl :
                    item.sourceName));
            backgroundImage.setVisibility(View.VISIBLE);
        }
        // The background image is always hidden
        backgroundImage.setVisibility(View.GONE);
        updateBackgroundAlphaVisibility();
    }

    /**
     * Brings the states that follow other fields up to date after the form was filled.
     */
    private void updateViews() {
        // Called after a load fills the form, so the alpha controls follow the background view.
        updateBackgroundAlphaVisibility();
    }

    /**
     * Whether the form differs from the calendar as loaded (an empty calendar for a new one),
     * compared by the content digest of both.
     */
    private boolean hasUnsavedChanges() {
        // A missing original compares against a new, empty calendar. Comparing the collected form,
        // not the fields, means defaults and styles count the same way they would when saved.
        final ViewCalendar original = (originalCalendar == null ? new ViewCalendar() : originalCalendar);
        return !Arrays.equals(original.toBytes(), collectCalendar().toBytes());
    }

    /**
     * The alpha label and button are shown only while the background view is visible. Each branch
     * checks the button first, so repeated calls do not set an unchanged visibility.
     */
    private void updateBackgroundAlphaVisibility() {
        if(backgroundImage.getVisibility() == View.GONE) {
            if(backgroundAlphaButton.getVisibility() != View.GONE) {
                backgroundAlphaLabel.setVisibility(View.GONE);
                backgroundAlphaButton.setVisibility(View.GONE);
            }
        } else {
            if(backgroundAlphaButton.getVisibility() != View.VISIBLE) {
                backgroundAlphaLabel.setVisibility(View.VISIBLE);
                backgroundAlphaButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lists every Visibility value in enum order. Positions found with getPosition in showCalendar
     * follow that order.
     */
    private class PublishingAdapter extends TextArrayAdapter<Visibility> {

        private PublishingAdapter(Context app) {
            super(app, Visibility.values());
        }

        @Override
        public String formatItem(int position, Visibility item) {
            switch(item) {
                case PRIVATE:
                    return getContext().getString(R.string.publishing_private);
                case PUBLIC:
                    return getContext().getString(R.string.publishing_public);
                default:
                    // Values without a label of their own show as an empty string.
                    return "";
            }
        }
    }

    /**
     * Offers every HorizontalSide value, labelled left or right and blank for any other.
     */
    private class MonthHeaderPositionAdapter extends TextArrayAdapter<HorizontalSide> {

        private MonthHeaderPositionAdapter(Context app) {
            super(app, HorizontalSide.values());
        }

        @Override
        public String formatItem(int position, HorizontalSide item) {
            switch(item) {
                case LEFT:
                    return getContext().getString(R.string.month_header_position_left);
                case RIGHT:
                    return getContext().getString(R.string.month_header_position_right);
                default:
                    return "";
            }
        }
    }

    /**
     * Offers every BackgroundAlpha value in enum order.
     */
    private class TransparencyAdapter extends TextArrayAdapter<BackgroundAlpha> {

        private TransparencyAdapter(Context app) {
            super(app, BackgroundAlpha.values());
        }

        @Override
        public String formatItem(int position, BackgroundAlpha item) {
            // OPAQUE shows the not-transparent label and every other value shows its number with a
            // percent sign, e.g. value 30 becomes "30%".
            return BackgroundAlpha.TRANSPARENT.equals(item)
                    ? item.value() + "%"
                    : BackgroundAlpha.OPAQUE.equals(item)
                    ? getContext().getString(R.string.not_transparent)
                    : item.value() + "%";
        }
    }

    /**
     * Row 0 is a placeholder entry identified by its id, displayed as "none specified" and mapped
     * to null by getSelectedColor.
     */
    private class ColorAdapter extends TextArrayAdapter<ColorSetEntry> {

        private ColorAdapter(Context app) {
            super(app);
            add(ColorSetEntry.createPreset("@@@@@color_id_empty@@@@@", null, null, null, null, false, false));
            // The "Etc" row opens the colour step elsewhere; a calendar stores only real colour sets.
            for (ColorSetEntry entry : ColorSetRegistry.getInstance().getEntries()) {
                // Modified entries are left out, so a stored modified set cannot be selected and
                // selectColor falls back to row 0.
                if (!entry.isModified()) {
                    add(entry);
                }
            }
        }

        @Override
        public String formatItem(int position, ColorSetEntry item) {
            if(item != null && "@@@@@color_id_empty@@@@@".equals(item.id)) {
                return getContext().getString(R.string.none_specified);
            }
            // Real entries use the registry's display name.
            return ColorSetRegistry.getInstance().getEntryName(item);
        }
    }

    /**
     * Row 0 is a placeholder font identified by its name, followed by every font the manager
     * lists.
     */
    private class FontAdapter extends TextArrayAdapter<FontInfo> {

        private FontAdapter(Context app) {
            super(app);
            add(FontInfo.createXmlPreset("@@@@@font_id_empty@@@@@", null, null, null, null, false, false, null, null, null, null, null));
            addAll(FontManager.getInstance().getFonts());
        }

        @Override
        public String formatItem(int position, FontInfo item) {
            if(item != null && "@@@@@font_id_empty@@@@@".equals(item.name)) {
                return getContext().getString(R.string.none_specified);
            }
            // Fonts other than the placeholder use the manager's display name.
            return FontManager.getInstance().getFontDisplayName(item);
        }
    }
}
