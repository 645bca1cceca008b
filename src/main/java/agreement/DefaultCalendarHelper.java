/*
 * Chooses which calendar new entries of a given kind should be written to, and decides per
 * calendar whether that kind may be written there. findWritableCalendar walks candidates from
 * preferences, the default event map, the Google calendar provider and the Quatefen calendar
 * table. Each candidate goes to isEditable or to the Google- or Quatefen-specific check, and
 * rejected ids are recorded so that later stages skip them. The Quatefen check filters by an entry
 * type decoded from the calendar's JSON extension. The remaining helpers decode that type and
 * handle the primary-calendar preference, either by asking through an activity or by applying a
 * saved choice.
 */
package agreement;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.open.EventManager;
import com.quatefen.open.calendars.ChangeDefaultCalendarActivity;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.QuatefenContract;

import calendarsync.CalendarEventUtils;
import app.util.CompareUtils;
import app.util.StringUtils;
import app.dao.TypedCursor;
import db.CalendarStoreType;
import db.CalendarType;
import db.EntryType;
import calendarfilter.CalendarFilter;
import app.gcal.CalendarQueries;
import com.fasterxml.jackson.databind.JsonNode;
import app.mode.ModeManager;
import calendar.model.EventKind;
import app.prefs.GeneralPreferences;
import app.dao.provider.DaoManager;
import app.calendar.query.CalendarQuery;
import app.db.args.SqlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultCalendarHelper {

    /**
     * Only public calendars (open) that are not the user's own, from the CALENDARS or
     * QUATEFEN_CALENDARS providers, qualify.
     */
    public static boolean isSelectableCalendar(QuatefenContract.Calendar calendar) {
        if(calendar != null && !calendar.isMine && calendar.isOpen) {
            switch(CalendarType.valueOfSelf(calendar.type)) {
                case CALENDARS:
                case QUATEFEN_CALENDARS:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    public static EntryType getCalendarType(QuatefenContract.Calendar calendar) {
        // The calendar's extension string is what resolveCalendarType parses as JSON; a null
        // calendar returns null without touching any fields.
        return (calendar == null ? null : resolveCalendarType(calendar.type, calendar.extension));
    }

    public static EntryType getViewCalendarType(ViewCalendar calendar) {
        // Takes the entry type straight from getProvider, with no JSON parsing as the Quatefen
        // path does.
        return (calendar == null ? null : calendar.getProvider());
    }

    /**
     * The Quatefen provider types store JSON in url; its "legacy" field names the entry type. Any
     * other provider, an empty url or unparsable JSON gives null.
     */
    public static EntryType resolveCalendarType(String provider, String url) {
        CalendarType providerType = CalendarType.valueOfSelf(provider);
        if(CalendarType.QUATEFEN_CALENDARS.equals(providerType) || CalendarType.QUATEFEN_HOLIDAY.equals(providerType)) {
            // TextUtils.isEmpty treats null and "" alike, so both skip parsing and fall through to
            // null.
            JsonNode jtree = (TextUtils.isEmpty(url) ? null : StringUtils.parseTree(url));
            if(jtree != null) {
                return EntryType.valueOfSelf(StringUtils.getString(jtree, "legacy"));
            }
        }
        return null;
    }

    /**
     * Search order: the primary calendar, then calendars with the primary's store type, then any
     * calendar, then the main calendar, then Google calendars (only when the primary is Google),
     * and finally Quatefen calendars by reference count. The first editable one wins, and null means
     * none was found.
     */
    public static CalendarId findWritableCalendar(Context context, EventKind kind) {

        // 編集不可能kind
        if(!CompareUtils.containsValue(kind, EventKind.EDITABLE_KINDS)) return null;

        // The primary id from preferences is tried first, and if it is editable the method returns
        // before the event map is read.
        CalendarId primaryCalendarId = GeneralPreferences.getInstance().getPrimaryCalendarId();
        if(primaryCalendarId != null) {
            // デフォルトカレンダーがあれば利用する
            if(isEditable(context, kind, primaryCalendarId)) {
                return primaryCalendarId;
            }
        }

        // 編集可能カレンダー取得
        Set<CalendarId> checkedIds = new HashSet<>();
        // The primary has already been tested, so marking it here stops both passes below from
        // testing it again.
        if(primaryCalendarId != null) {
            checkedIds.add(primaryCalendarId);
        }
        Set<CalendarFilter> calendarIds;
        // With no primary, primaryType is null and the first pass compares each calendar's type
        // against null.
        CalendarType primaryType = (primaryCalendarId == null ? null : primaryCalendarId.type);

        // 同一プロバイダを優先
        calendarIds = EventManager.getDefault().getEvents(context).keySet();
        // First pass: only calendars whose provider type matches the primary's. Rejected ones go
        // into checkedIds so the second pass skips them.
        for(CalendarFilter querablecal : calendarIds) {
            CalendarId calId = new CalendarId(querablecal);
            if(!checkedIds.contains(calId)) {
                if(CompareUtils.objectsEqual(primaryType, calId.type)) {
                    if (isEditable(context, kind, calId)) {
                        return calId;
                    }
                    checkedIds.add(calId);
                }
            }
        }
        // Second pass over the same key set takes any type. Example: primary G1 (Google) is not
        // editable, and the map holds G2 (Google, not editable) and Q1 (Quatefen, editable). Pass
        // one tests and rejects G2; pass two skips G1 and G2 and returns Q1.
        for(CalendarFilter querablecal : calendarIds) {
            CalendarId calId = new CalendarId(querablecal);
            if(!checkedIds.contains(calId)) {
                if(isEditable(context, kind, calId)) {
                    return calId;
                }
                checkedIds.add(calId);
            }
        }

        // 代替メインカレンダー
        CalendarId mainCalendarId = GeneralPreferences.getInstance().getMainCalendarId();
        // checkedIds is not consulted here, so the main calendar is tested even if a pass above
        // already rejected it; afterwards it is recorded for the stages below.
        if(mainCalendarId != null) {
            if (isEditable(context, kind, mainCalendarId)) {
                return mainCalendarId;
            }
            checkedIds.add(mainCalendarId);
        }

        // デフォルトGoogleカレンダー取得
        if(CalendarType.GOOGLE_CALENDARS.equals(primaryType)) {
            // Both calendar permissions must be granted before the Google provider is queried;
            // without them this stage is skipped with no error.
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED)) {

                // Declared outside the try so that finally can close the cursor, including when
                // the loop returns early.
                TypedCursor<GcalContract.Calendar> cursor = null;
                try {
                    // A single entity object is refilled by bindEntity for each row.
                    GcalContract.Calendar entity = new GcalContract.Calendar();
                    cursor = CalendarQueries.queryCalendarsByName(context);
                    while (cursor != null && cursor.moveToNext()) {
                        cursor.bindEntity(entity);
                        CalendarId calId = new CalendarId(entity);
                        if (!checkedIds.contains(calId)) {
                            // 編集可能チェック済みでない場合
                            if (isEditableGoogle(context, kind, entity)) {
                                return calId;
                            }
                            checkedIds.add(calId);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // デフォルトJorteカレンダー取得
        TypedCursor cursor = null;
        try {

            // The holiday type is added first so that it binds the first placeholder, type<>?; the
            // same list is then passed to inClause and finally converted into the query's argument
            // array.
            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(CalendarType.NATIONAL_HOLIDAY.value());
            StringBuilder selection = new StringBuilder();
            selection.append("type").append("<>?");
            selection.append(" AND ");
            selection.append(SqlUtils.inClause(
                    "type",
                    CalendarStoreType.WRITABLE_TYPE_STR,
                    selectionArgs
            ));

            QuatefenContract.Calendar entity = new QuatefenContract.Calendar();
            // decrement order by referenced count
            cursor = DaoManager.getDao(QuatefenContract.Calendar.class).queryTypedDefault(context, selection.toString(), SqlUtils.toStringArray(selectionArgs), "referred DESC");
            // Rows arrive most-referenced first, so the first unchecked editable Quatefen calendar
            // wins. A null cursor ends the loop at once.
            while (cursor != null && cursor.moveToNext()) {
                cursor.bindEntity(entity);
                CalendarId calId = new CalendarId(entity);
                if (!checkedIds.contains(calId)) {
                    // 編集可能チェック済みでない場合
                    if (isEditableQuatefen(context, kind, entity)) {
                        return calId;
                    }
                    checkedIds.add(calId);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // Reached only when every stage above found no editable calendar.
        return null;
    }

    /**
     * Returns false when the id has no number. The Google check is used only for schedules on a
     * Google calendar with both permissions granted. Every other case, including a Google id
     * without permissions, is looked up as a Quatefen calendar.
     */
    public static boolean isEditable(Context context, EventKind eventKind, CalendarId calendarId) {
        if(calendarId.number == null) {
            return false;
        }
        // Repeated here because isEditable is public and may be called without the kind check in
        // findWritableCalendar.
        if(!CompareUtils.containsValue(eventKind, EventKind.EDITABLE_KINDS)) {
            return false;
        }

        if(EventKind.SCHEDULE.equals(eventKind) && CalendarEventUtils.isGoogleCalendar(calendarId)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED)) {
            // The Google calendar is fetched by number; isEditableGoogle returns false before
            // using it when the kind is not editable or no one is logged in.
            return isEditableGoogle(context, eventKind, CalendarQueries.getCalendar(context, calendarId.number));

        } else {
            // getCalendarById may give null, which isEditableQuatefen turns into false.
            return isEditableQuatefen(context, eventKind, CalendarQuery.getCalendarById(context, calendarId.number));
        }
    }

    /**
     * Google calendars accept only schedules: the kind must be editable, a user must be logged in,
     * and canWriteGoogleCalendar must pass. Tasks and diaries therefore return false here.
     */
    private static boolean isEditableGoogle(Context context, EventKind eventKind, GcalContract.Calendar calendar) {
        if(!CompareUtils.containsValue(eventKind, EventKind.EDITABLE_KINDS)) {
            return false;
        }
        if(!CalendarEventUtils.isLoggedIn()) {
            return false;
        }
        if(EventKind.SCHEDULE.equals(eventKind)
                && CalendarEventUtils.canWriteGoogleCalendar(calendar)) {
            return true;
        } else {
            return false;
        }

    }

    private static boolean isEditableQuatefen(Context context, EventKind eventKind, QuatefenContract.Calendar calendar) {
        // A calendar that isn't there is not editable.
        if(calendar == null || !CompareUtils.containsValue(eventKind, EventKind.EDITABLE_KINDS)) {
            return false;
        }

        // Calendar Type Filter
        EntryType calType = getCalendarType(calendar);
        // calType is null for providers other than the Quatefen types, or when the JSON cannot be
        // parsed, and then no kind filter applies. Entry types other than the three cases below
        // also pass. Example: a TASK calendar asked about SCHEDULE returns false at the TASK case.
        if(calType != null) {
            switch(calType) {
                case CALENDAR:{
                    if(!EventKind.SCHEDULE.equals(eventKind)) {
                        return false;
                    }
                    break;
                }
                case TASK:{
                    if(!EventKind.TASK.equals(eventKind)) {
                        return false;
                    }
                    break;
                }
                case DIARY:{
                    if(!EventKind.DIARY.equals(eventKind)) {
                        return false;
                    }
                    break;
                }
            }
        }

        ModeManager modeManager = ModeManager.getInstance(context);
        // A calendar whose rowId ModeManager holds for this kind is rejected before the final
        // check.
        if(modeManager.containsEventIdForType(eventKind, calendar.rowId)) return false;

        // The final answer is the canEdit result of the object that
        // AppUtils.createCalendarTaskNoEvent builds from the calendar.
        return AppUtils.createCalendarTaskNoEvent(context, calendar).canEdit();
    }

    public static boolean isDefaultCalendar(CalendarId calendarId) {
        if(calendarId == null) return false;
        // Compared against the current primary id from preferences on every call, not a cached
        // value.
        return calendarId.equals(GeneralPreferences.getInstance().getPrimaryCalendarId());
    }

    public static void askDefaultCalendarChange(FragmentActivity activity, CalendarId calendarId) {
        if(calendarId == null) return;
        // A null id or one that is already primary does nothing: no activity and no preference
        // write.
        if(isDefaultCalendar(calendarId)) return;


        // Until "default_calendar_ask_reset" is set, the user is asked through
        // ChangeDefaultCalendarActivity, which receives the id under "calendar_id".
        if(!GeneralPreferences.getInstance().getBooleanDefault("default_calendar_ask_reset", false)) {
            Intent intent = new Intent(activity, ChangeDefaultCalendarActivity.class);
            intent.putExtra("calendar_id", calendarId);
            activity.startActivity(intent);
        } else {
            // Once asking is switched off, the saved "default_calendar_change" answer decides
            // silently whether the id becomes primary.
            if(GeneralPreferences.getInstance().getBooleanDefault("default_calendar_change", false)) {
                GeneralPreferences.getInstance().setPrimaryCalendarId(calendarId);
            }
        }
    }
}
