/*
 * Shows a single-choice list of writable calendars and lets the user leave through buttons whose
 * onClick finishes the host activity. onViewCreated starts queryCalendars, which builds up to four
 * provider queries on a background task and merges them into one cursor. updateCursor then hands
 * that cursor to the CalendarAdapter. The adapter's bindView checks the row whose type and id
 * equal selectedCalendarId, which onCreateView restores from saved state or arguments before the
 * query finishes. The queries only run when the target fragment or the activity implements
 * CalendarSelectHost.
 */
package com.quatefen.open.calendars;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import access.permission.AccessRole;
import adapter.OptionAdapter;
import app.base.BaseFragment;
import agreement.ContentViewBinder;
import app.dao.provider.DaoManager;
import db.CalendarStoreType;
import db.CalendarType;
import db.EntryType;
import calendarsync.CalendarEventUtils;
import app.util.ParcelUtils;
import app.db.args.SqlUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CalendarSelectFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = CalendarSelectFragment.class.getSimpleName();

    /**
     * Only sets the "title" argument to the calendar_selection string resource; the overload below
     * builds on this, so getArguments() is never null for fragments made by either factory.
     */
    public static CalendarSelectFragment newInstance() {
        final Bundle args = new Bundle();
        args.putInt("title", R.string.calendar_selection);
        final CalendarSelectFragment fragment = new CalendarSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the list with the given calendar chosen; it stands in the "calendar_id" argument.
     */
    public static CalendarSelectFragment newInstance(CalendarId calendarId) {
        final CalendarSelectFragment fragment = newInstance();
        fragment.getArguments().putParcelable("calendar_id", calendarId);
        return fragment;
    }

    /**
     * Marker with no methods: queryCalendars looks for it on the target fragment first, then on
     * the activity, and builds no queries when neither implements it.
     */
    public interface CalendarSelectHost {
    }

    /**
     * Chooses which entry kinds the query keeps; set flags are combined with OR, and when all
     * three or none are set no kind condition is added at all.
     */
    public static class Filter implements Parcelable {
        /**
         * Shared preset instances; each is configured in the static block right after its
         * declaration.
         */
        public static final Filter ALL = new Filter();
        static {
            ALL.showCalendars = true;
            ALL.showTasks = true;
            ALL.showDiaries = true;
        }
        public static final Filter CALENDARS_ONLY = new Filter();
        static {
            CALENDARS_ONLY.showCalendars = true;
        }
        public static final Filter TASKS_ONLY = new Filter();
        static {
            TASKS_ONLY.showTasks = true;
        }
        public static final Filter DIARIES_ONLY = new Filter();
        static {
            DIARIES_ONLY.showDiaries = true;
        }

        public boolean showCalendars;
        public boolean showTasks;
        public boolean showDiaries;

        public Filter() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the three flags in the same order the Parcel constructor reads them back.
            ParcelUtils.writeBooleanObject(dest, this.showCalendars);
            ParcelUtils.writeBooleanObject(dest, this.showTasks);
            ParcelUtils.writeBooleanObject(dest, this.showDiaries);
        }
        private Filter(Parcel in) {
            // Reads in the written order; false is the default passed to readBoolean for each
            // flag.
            this.showCalendars    = ParcelUtils.readBoolean(in, false);
            this.showTasks        = ParcelUtils.readBoolean(in, false);
            this.showDiaries      = ParcelUtils.readBoolean(in, false);
        }
        public static final Creator<Filter> CREATOR = new Creator<Filter>() {
            @Override public Filter createFromParcel(Parcel source) {
                return new Filter(source);
            }
            @Override public Filter[] newArray(int size) {
                return new Filter[size];
            }
        };

        /**
         * When true, queryCalendars adds no kind condition, so no extension-property subqueries
         * run.
         */
        public boolean isAll() {
            return showCalendars && showTasks && showDiaries;
        }
    }

    private ListView listView;
    private JOptionButton optionButton;
    private JButton okButton;
    private int selectedPosition = -1;
    /**
     * Null means no kind was chosen; onViewCreated then queries with Filter.ALL.
     */
    private Filter filter = null;
    /**
     * Compared with each row's CalendarId in bindView to decide which radio button is checked.
     */
    protected CalendarId selectedCalendarId = null;

    /**
     * Renders each merged cursor row as a single-choice item; columns are read by name, so any
     * query that uses the same column aliases binds the same way.
     */
    private class CalendarAdapter extends WeakContextCursorAdapter {
        public CalendarAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getInflater(context).inflate(R.layout.item_list_single_choice, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A column missing from the cursor gives index -1, and the matching value then stays
            // null instead of being read.
            int idIndex = cursor.getColumnIndex("_id");
            int syncIdIndex = cursor.getColumnIndex("_sync_id");
            int typeIndex = cursor.getColumnIndex("type");
            int nameIndex = cursor.getColumnIndex("name");
            int subscribingIndex = cursor.getColumnIndex("subscribing");
            int extensionIndex = cursor.getColumnIndex("extension");

            Long id = (idIndex >= 0)? cursor.getLong(idIndex) : null;
            String syncId = (syncIdIndex >= 0)? cursor.getString(syncIdIndex) : null;
            CalendarType type = (typeIndex >= 0)? CalendarType.valueOfSelf(cursor.getString(typeIndex)) : null;
            String name = (nameIndex >= 0)? cursor.getString(nameIndex) : null;
            Boolean subscribing = null;
            if(subscribingIndex >= 0) {
                // A SQL NULL in subscribing stays null rather than becoming false.
                subscribing = cursor.isNull(subscribingIndex) ? null : SqlUtils.intToBoolean(cursor.getInt(subscribingIndex));
            }
            String extension = (extensionIndex >= 0)? cursor.getString(extensionIndex) : null;

            TextView textName = (TextView) view.findViewById(R.id.name);
            if(textName != null) {
                textName.setVisibility(View.VISIBLE);
                // The display name is built from the raw row values; the type's string value is
                // passed both directly and to pick a provider.
                CharSequence displayName = ViewCalendar.buildDisplayName(context, true, syncId, name, (type == null)? null : type.value(), subscribing,
                        ViewCalendar.providerFor((type == null)? null : type.value(), id, extension));
                textName.setText(displayName);
            }
            UniversalImageView imageIcon = (UniversalImageView) view.findViewById(R.id.icon);
            if(imageIcon != null) {
                imageIcon.setVisibility(View.GONE);
            }
            JRadioButton radioChecked = (JRadioButton) view.findViewById(R.id.radio);
            if(radioChecked != null) {
                radioChecked.setVisibility(View.VISIBLE);
                // A row is checked only when both its type and id match selectedCalendarId; with
                // no selection no row is checked.
                radioChecked.setChecked(selectedCalendarId != null && selectedCalendarId.equals(new CalendarId(type, id)));
            }

            ContentViewBinder.bindWithOptions(view, null, null, null, null, true);
        }
    }

    /**
     * Queries run on a background task. The activity is held weakly so a finished activity is not
     * kept alive; if it has gone, the task returns a null cursor. The Quatefen queries run only when
     * getTargetFragment() or getActivity() implements CalendarSelectHost. Otherwise no cursor is built and the list stays
     * empty.
     */
    private void queryCalendars(final Filter filter) {
        // Host detection runs on the main thread before the task starts; the result is copied into
        // a final local so the background code can read it.
        boolean hasHost;
        hasHost = (getTargetFragment() instanceof CalendarSelectHost);
        if(!hasHost) {
            hasHost = (getActivity() instanceof CalendarSelectHost);
        }
        final boolean finalHasHost = hasHost;

        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Cursor doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                // Each query that runs adds one cursor; MergeCursor shows them in the order they
                // were added.
                List<Cursor> cursors = new ArrayList<Cursor>();
                ContentResolver resolver = activity.getContentResolver();

                // Column names that CalendarAdapter.bindView reads.
                final String[] quatefenProjection = {
                        "_id",
                        "_sync_id",
                        "name",
                        "type",
                        "subscribing",
                        "extension",
                };
                // Literal and null columns are aliased so this cursor exposes the same names as
                // quatefenProjection.
                final String[] gcalProjection = {
                        "_id AS _id",
                        "null AS _sync_id",
                        "calendar_displayName AS name",
                        SqlUtils.quote(CalendarType.GOOGLE_CALENDARS.value()) + " AS type",
                        "null AS subscribing",
                        "null AS extension",
                };

                // Only calendars whose permission is one of these roles are listed.
                final String[] permissions = {
                        AccessRole.WRITER.value(),
                        AccessRole.MANAGER.value(),
                        AccessRole.OWNER.value(),
                };

                // Holds the three arguments of every kind clause in clause order, so they line up
                // with the ?s in typeCond when appended after the permission arguments.
                List<String> argsCommon = new ArrayList<String>();
                String typeCond = null;
                if(!filter.isAll()) {
                    List<String> typeContents = new ArrayList<String>();
                    if(filter.showCalendars) {
                        // A calendar matches a kind when it has no legacy-extension property, or
                        // that property's value equals the kind's entry type; each clause binds
                        // the key twice and the value once.
                        typeContents.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        argsCommon.add("info:quatefen/calendars#extension/legacy");
                        argsCommon.add("info:quatefen/calendars#extension/legacy");
                        argsCommon.add(EntryType.CALENDAR.value());
                    }
                    if(filter.showTasks) {
                        typeContents.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        argsCommon.add("info:quatefen/calendars#extension/legacy");
                        argsCommon.add("info:quatefen/calendars#extension/legacy");
                        argsCommon.add(EntryType.TASK.value());
                    }
                    if(filter.showDiaries) {
                        typeContents.add("(NOT EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=?) OR EXISTS ( SELECT * FROM calendar_extended_properties WHERE calendars._id=calendar_extended_properties.calendar_id AND calendar_extended_properties.key=? AND calendar_extended_properties.value=?))");
                        argsCommon.add("info:quatefen/calendars#extension/legacy");
                        argsCommon.add("info:quatefen/calendars#extension/legacy");
                        argsCommon.add(EntryType.DIARY.value());
                    }

                    // With showTasks and showDiaries set, typeCond is "(" + task clause + " OR " +
                    // diary clause + ")" and argsCommon holds six values; with no flag set it
                    // stays null.
                    typeCond = typeContents.isEmpty()? null : "("+ TextUtils.join(" OR ", typeContents)+")";
                }
                // Main calendars marked mine come first, ordered by referred ascending; mine<>?
                // and main<>? keep rows whose values differ from what booleanToInt(false) gives.
                if(finalHasHost) {
                    List<Object> args = new ArrayList<Object>();
                    String condition = "" +
                            "type<>?" +
                            " AND mine<>?" +
                            " AND main<>?" +
                            " AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, args) +
                            "";
                    // inClause was given args while the string was built, so these three values
                    // are inserted at indexes 0 to 2, ahead of its values, to match the ?s in
                    // order: holiday type, mine, main.
                    args.add(0, CalendarStoreType.NATIONAL_HOLIDAY.value());
                    args.add(1, SqlUtils.booleanToInt(false));
                    args.add(2, SqlUtils.booleanToInt(false));
                    // Permission values go after the type IN values, following their position in
                    // the SQL.
                    condition += " AND " + SqlUtils.inClause("permission", permissions, args);
                    if(!TextUtils.isEmpty(typeCond)) {
                        condition += " AND " + typeCond;
                        // argsCommon is added only together with typeCond, so the argument count
                        // stays equal to the number of ?s.
                        args.addAll(argsCommon);
                    }
                    cursors.add(resolver.query(DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri(), quatefenProjection,
                            condition,
                            SqlUtils.toStringArray(args),
                            "referred"));
                }
                // Calendars marked mine that are not main, most referred first.
                if(finalHasHost) {
                    List<Object> args = new ArrayList<Object>();
                    String condition = "" +
                            "type<>?" +
                            " AND mine<>?" +
                            " AND main=?" +
                            " AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, args) +
                            "";
                    args.add(0, CalendarStoreType.NATIONAL_HOLIDAY.value());
                    args.add(1, SqlUtils.booleanToInt(false));
                    args.add(2, SqlUtils.booleanToInt(false));
                    condition += " AND " + SqlUtils.inClause("permission", permissions, args);
                    if(!TextUtils.isEmpty(typeCond)) {
                        condition += " AND " + typeCond;
                        args.addAll(argsCommon);
                    }
                    cursors.add(resolver.query(DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri(), quatefenProjection,
                            condition,
                            SqlUtils.toStringArray(args),
                            "referred DESC"));
                }
                if(false && CalendarEventUtils.isLoggedIn()) {
                    //Google
                    StringBuilder condition = new StringBuilder();
                    final List<Object> args = new ArrayList<Object>();
                    StringBuilder holidays = new StringBuilder();
                    for(String hol : CalendarEventUtils.HOLIDAY_CALENDAR_IDS) {
                        holidays.append("(");
                        holidays.append(SqlUtils.notLikeClause("ownerAccount", hol,'$', args));
                        holidays.append(") AND ");
                    }
                    condition
                            .append(holidays)
                            .append("account_type =?");
                    args.add("com.google");
                    condition.append(" AND sync_events =?");
                    args.add("1");
                    condition.append(" AND calendar_access_level >= ?");
                    args.add(String.valueOf(500));
                    cursors.add(resolver.query(DaoManager.getDao(GcalContract.Calendar.class).defaultUri(), gcalProjection,
                            condition.toString(),
                            SqlUtils.toStringArray(args),
                            "account_name,calendar_displayName"));
                }
                // Calendars not marked mine but marked invited, most referred first.
                if(finalHasHost) {
                    List<Object> args = new ArrayList<Object>();
                    String condition = "" +
                            "type<>?" +
                            " AND mine=?" +
                            " AND invited<>?" +
                            " AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, args) +
                            "";
                    args.add(0, CalendarStoreType.NATIONAL_HOLIDAY.value());
                    args.add(1, SqlUtils.booleanToInt(false));
                    args.add(2, SqlUtils.booleanToInt(false));
                    condition += " AND " + SqlUtils.inClause("permission", permissions, args);
                    if(!TextUtils.isEmpty(typeCond)) {
                        condition += " AND " + typeCond;
                        args.addAll(argsCommon);
                    }
                    cursors.add(resolver.query(DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri(), quatefenProjection,
                            condition,
                            SqlUtils.toStringArray(args),
                            "referred DESC"));
                }
                // Calendars neither marked mine nor invited, most referred first.
                if(finalHasHost) {
                    List<Object> args = new ArrayList<Object>();
                    String condition = "" +
                            "type<>?" +
                            " AND mine=?" +
                            " AND invited=?" +
                            " AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, args) +
                            "";
                    args.add(0, CalendarStoreType.NATIONAL_HOLIDAY.value());
                    args.add(1, SqlUtils.booleanToInt(false));
                    args.add(2, SqlUtils.booleanToInt(false));
                    condition += " AND " + SqlUtils.inClause("permission", permissions, args);
                    if(!TextUtils.isEmpty(typeCond)) {
                        condition += " AND " + typeCond;
                        args.addAll(argsCommon);
                    }
                    cursors.add(resolver.query(DaoManager.getDao(QuatefenContract.Calendar.class).defaultUri(), quatefenProjection,
                            condition,
                            SqlUtils.toStringArray(args),
                            "referred DESC"));
                }

                // With no host no cursor is built and null is returned, which updateCursor passes
                // on to the adapter, leaving the list empty.
                return cursors.isEmpty()? null : new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                super.onPostExecute(cursor);
                // Runs on the main thread, so the adapter can be changed directly.
                updateCursor(cursor);
            }
        };
        task.execute();
    }

    /**
     * Swaps a query result into the list; does nothing when there is no list yet or its adapter is
     * not a CalendarAdapter.
     */
    private void updateCursor(Cursor cursor) {
        if(listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if(!(adapter instanceof CalendarAdapter)) {
            return;
        }
        ((CalendarAdapter) adapter).changeCursor(cursor);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Filter f = filter;
        // The query starts here, after onCreateView has set listView and selectedCalendarId, so
        // the result has an adapter to go into and rows bind with the restored choice.
        queryCalendars((f == null)? Filter.ALL : f);
    }

    protected AbstractViewValue createViewValue() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_calendar_select, container, false);

        getArguments();

        okButton = (JButton) view.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        optionButton =(JOptionButton) view.findViewById(R.id.option);
        optionButton.setAdapter(new OptionAdapter(getActivity()));
        optionButton.setSelection(0);

        {
            listView = (ListView) view.findViewById(R.id.list);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new CalendarAdapter(getActivity()));
            listView.setOnItemClickListener(this);
            // Reset on every view creation. The previous choice is restored from the
            // "calendar_id" entry of the saved state, else taken from the arguments.
            selectedCalendarId = null;
            if (savedInstanceState != null && savedInstanceState.containsKey("calendar_id")) {
                selectedCalendarId = savedInstanceState.getParcelable("calendar_id");
            } else if (getArguments() != null && getArguments().containsKey("calendar_id")) {
                selectedCalendarId = getArguments().getParcelable("calendar_id");
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        switch(((v == null)? -1 : v.getId())) {
            case R.id.agenda:
                Log.v("devlog","Agenda");
                // Each case only logs its name and finishes the host activity.
                getActivity().finish();

                break;
            case R.id.quatefen:
                Log.v("devlog","Quatefen");
                getActivity().finish();

                break;
            case R.id.ok:
                Log.v("devlog","OK");
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
