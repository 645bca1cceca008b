/*
 * Loads the user's calendars on a background task as one merged cursor, built from four database
 * queries plus an optional single Google calendar row, and binds each row to a multi-choice list
 * item with a name, an icon and a border marking the main calendar. refresh2 is the entry point;
 * the loading and pending flags make a call that arrives during a load wait for it and rerun once,
 * instead of starting a second task. bindView picks the icon in priority order: the theme style
 * icon stored in the row, then a cached or freshly looked-up icon resource, then the active
 * theme's file, then a built-in drawable. The whole list forms one captioned section.
 */
package app.paging2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;

import app.calendar.query.CalendarResourceManager;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.gcal.CalendarQueries;
import app.icon.SelectorIconDrawable;
import app.listing.SectionAdapter;
import app.prefs.GeneralPreferences;
import app.settings.ColorMode;
import app.settings.ToolbarAction;
import app.astro.CalendarColors;
import app.theme.CalendarSource;
import app.theme.FileEntry;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.db.args.SqlUtils;
import app.util.StringUtils;
import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;
import db.CalendarStoreType;
import db.CalendarType;
import db.ThemeSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CalendarCursorAdapter extends WeakContextCursorAdapter implements Refreshable, SectionAdapter, SectionIndexer {
    /**
     * Bounded cache of icon resources keyed by calendar row id; removeEldestEntry drops the oldest
     * insertion once an eleventh entry is added, so it holds at most 10. A stored null reads the
     * same as a miss, so such a lookup is repeated on the next bind.
     */
    private final LinkedHashMap<Long, InternalContract.CalendarResource> resourceCache = new LinkedHashMap<Long, InternalContract.CalendarResource>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, InternalContract.CalendarResource> eldest) {
            return size() > 10;
        }
    };

    public CalendarCursorAdapter(Context context) {
        super(context);
    }

    /**
     * pending records a refresh asked for while a load runs; loading stays set from refresh2 until
     * the task's result callbacks clear it.
     */
    private boolean pending = false;
    private boolean loading = false;

    @Override
    public void refresh2() {
        // Calls during a load are coalesced: any number of them set one flag and cause one rerun.
        if(isLoading()) {
            setPending();
            return;
        }
        setLoading();
        // The task holds only weak references, so background work does not keep a discarded
        // adapter or context alive.
        final WeakReference<Context> contextRef = getContextRef();
        final WeakReference<CalendarCursorAdapter> adapterRef = new WeakReference<CalendarCursorAdapter>(this);
        new ParallelAsyncTask<Void, Void, TypedCursor>() {
            @Override
            protected TypedCursor doInBackground(Void... params) {
                Context context = contextRef.get();
                // With the context gone the task yields a null cursor.
                if(context == null) return null;

                List<Cursor> cursors = new ArrayList<>();

                CalendarDao dao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
                // Each query binds the excluded holiday store type and two false flags in
                // placeholder order; inClause receives args after them, so any values it adds
                // follow those three, matching the order of the question marks.
                List<Object> args = new ArrayList<>();
                args.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                args.add(SqlUtils.booleanToInt(false));
                args.add(SqlUtils.booleanToInt(false));
                // First block: own calendars (mine<>false) that are the main one (main<>false),
                // least referred first.
                String where = "type<>? AND "
                        + "mine<>? AND "
                        + "main<>? AND "
                        + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, args);
                Cursor quatefenExtra = dao.queryTypedContext(context, dao.defaultUri(), where, SqlUtils.toStringArray(args), "referred");
                cursors.add(quatefenExtra);

                // args is cleared and rebuilt for each query; this one keeps own calendars that
                // are not main, most referred first.
                args.clear();
                args.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                args.add(SqlUtils.booleanToInt(false));
                args.add(SqlUtils.booleanToInt(false));
                where = "type<>? AND "
                        + "mine<>? AND "
                        + "main=? AND "
                        + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, args);
                Cursor quatefenMain = dao.queryTypedContext(context, dao.defaultUri(), where, SqlUtils.toStringArray(args), "referred DESC");
                cursors.add(quatefenMain);

                // Google カレンダー(マットリックスカーソルでシミュレートする)
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED

                        && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {

                    // The system calendar is looked up only with both calendar permissions granted
                    // and a stored Google id that has a number; if none is found nothing is added.
                    GcalContract.Calendar calendar = null;
                    CalendarId googleCalendarId = GeneralPreferences.getInstance().getGoogleCalendarId();
                    if(googleCalendarId != null && googleCalendarId.number != null) {
                        calendar = CalendarQueries.getCalendar(context, googleCalendarId.number);
                    }

                    if(calendar != null) {
                        // The Google calendar is simulated as a one-row MatrixCursor with the
                        // DAO's columns so MergeCursor and the DAO mapper read it like database
                        // rows; it sits after the own calendars.
                        MatrixCursor gcal = new MatrixCursor(CalendarDao.columnNames);
                        gcal.addRow(buildRow(calendar.rowId, calendar.displayName, null, CalendarType.GOOGLE_CALENDARS.value(), Arrays.asList(CalendarDao.columnNames)));
                        cursors.add(gcal);
                    }
                }

                // Third block: calendars that are not mine and not invited.
                args.clear();
                args.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                args.add(SqlUtils.booleanToInt(false));
                args.add(SqlUtils.booleanToInt(false));
                where = "type<>? AND "
                        + "mine=? AND "
                        + "invited<>? AND "
                        + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, args);
                Cursor other = dao.queryTypedContext(context, dao.defaultUri(), where, SqlUtils.toStringArray(args), "referred DESC");
                cursors.add(other);

                // Fourth block: calendars that are not mine but invited, giving the merge order
                // main, own, Google, shared, invited.
                args.clear();
                args.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                args.add(SqlUtils.booleanToInt(false));
                args.add(SqlUtils.booleanToInt(false));
                where = "type<>? AND "
                        + "mine=? AND "
                        + "invited=? AND "
                        + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, args);
                Cursor invited = dao.queryTypedContext(context, dao.defaultUri(), where, SqlUtils.toStringArray(args), "referred DESC");
                cursors.add(invited);

                // MergeCursor concatenates the cursors in list order, and TypedCursor attaches the
                // DAO mapper so bindView can read each row as an entity.
                return TypedCursor.wrap(new MergeCursor(cursors.toArray(new Cursor[cursors.size()])), dao.createMapper());
            }

            // Fills only the id, name, extension and type columns by finding their index in
            // columnNames; every other column stays null, and calendarColor is written to
            // extension.
            private Object[] buildRow(long calendarId, String calendarDisplayName, String calendarColor, String type, List<String> columnNames) {
                Object[] row = new Object[columnNames.size()];
                row[columnNames.indexOf("_id")] = calendarId;
                row[columnNames.indexOf("name")] = calendarDisplayName;
                row[columnNames.indexOf("extension")] = calendarColor;
                row[columnNames.indexOf("type")] = type;
                return row;
            }

            @Override
            protected void onResult(TypedCursor cursor) {
                super.onResult(cursor);
                // If the adapter was collected, the new cursor has no owner and is closed here;
                // otherwise changeCursor takes it, the loading flag is cleared and a pending
                // request starts one more load.
                CalendarCursorAdapter adapter = adapterRef.get();
                if(adapter == null) {
                    if(cursor != null) cursor.close();
                } else {
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                    adapter.clearLoading();
                    if(adapter.isPending()) {
                        adapter.clearPending();
                        adapter.refresh2();
                    }
                }
            }

            @Override
            protected void onPostExecute(TypedCursor typedCursor) {
                // Also clears loading and replays any pending refresh once execution ends.
                super.onPostExecute(typedCursor);
                CalendarCursorAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.clearLoading();
                    if(adapter.isPending()) {
                        adapter.clearPending();
                        adapter.refresh2();
                    }
                }
            }
        }.execute();
    }

    /**
     * Every position belongs to the single section that getSections returns, so both mappings give
     * 0.
     */
    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[] { this };
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return getInflater(context).inflate(R.layout.item_list_multi_choice, null, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Object obj = null;
        // Rows that cannot be read as a QuatefenContract.Calendar leave the view as it was.
        if (cursor instanceof TypedCursor) {
            obj = ((TypedCursor)cursor).readEntity();
        }
        if (!(obj instanceof QuatefenContract.Calendar)) {
            return;
        }
        QuatefenContract.Calendar calendar = (QuatefenContract.Calendar) obj;
        TextView name = (TextView) view.findViewById(R.id.name);
        if (name != null) {
            name.setVisibility(View.VISIBLE);
            name.setText(ViewCalendar.resolveDisplayNameOf(context, calendar));
        }
        UniversalImageView icon = (UniversalImageView) view.findViewById(R.id.icon);
        if (icon != null) {
            icon.setVisibility(View.VISIBLE);

            ThemeSettings settings = null;
            // Theme settings are only parsed from url for QUATEFEN_CALENDARS rows with a non-empty
            // url; their style icon takes priority.
            if(CalendarStoreType.QUATEFEN_CALENDARS.equals(CalendarStoreType.valueOfSelf(calendar.type))
                            && !TextUtils.isEmpty(calendar.extension)) {
                settings = StringUtils.fromJson(calendar.extension, ThemeSettings.class);
            }
            // Null-safe walk to style.icon; any missing link yields null.
            final String activeIcon = settings == null ? null : settings.style == null ? null : settings.style.icon;

            String customIcon = activeIcon;
            if(TextUtils.isEmpty(customIcon)) {
                // A cached resource is reused only while its resourceEmail, parsed as a URI, names
                // a file that still exists; otherwise it is looked up again and the cache entry
                // replaced.
                InternalContract.CalendarResource resource = resourceCache.get(calendar.rowId);
                if(resource != null) {
                    File file = (TextUtils.isEmpty(resource.resourceEmail) ? null : new File(Uri.parse(resource.resourceEmail).getPath()));
                    if(file == null || !file.exists()) {
                        resource = null;
                    }
                }
                if(resource == null) {
                    resource = CalendarResourceManager.getIconResource(context, calendar.rowId);
                    resourceCache.put(calendar.rowId, resource);
                }
                if(resource != null) {
                    customIcon = resource.resourceEmail;
                }
            }

            // With no custom icon, the theme's MY_CALENDAR file is used if present, tinted only
            // when its style follows the colour set; else the built-in diary icon, always tinted.
            if(TextUtils.isEmpty(customIcon)) {
                ThemeController controller = ThemeManager.getInstance().getController();
                CalendarSource source = controller.getActiveSource();
                CalendarColors colors = controller.getPalette();
                
                FileEntry fileEntry = source == null ? null : source.findResource(ToolbarAction.MY_CALENDAR.value());
                File file = fileEntry == null ? null : fileEntry.getFile();
                ColorMode colorMode = fileEntry == null ? null : fileEntry.getStyle();
                if (file != null && file.exists()) {
                    icon.setImageFile(file);
                    if(ColorMode.FOLLOW_COLORSET.equals(colorMode)) {
                        // OR-ing 0xFF000000 forces full alpha, e.g. a title colour of 0x00336699
                        // becomes opaque 0xFF336699.
                        icon.setColorFilter(0xFF000000 | colors.getDefaultTitleColor(), PorterDuff.Mode.SRC_IN);
                    } else {
                        icon.clearColorFilter();
                    }
                } else {
                    icon.setImageResource(R.drawable.ic_toolbar_diary);
                    icon.setColorFilter(0xFF000000 | colors.getDefaultTitleColor(), PorterDuff.Mode.SRC_IN);
                }
            } else {
                // Custom icons are shown untinted.
                icon.setImageURI(Uri.parse(customIcon));
                icon.clearColorFilter();
            }
        }
        CalendarId mainCalendar = GeneralPreferences.getInstance().getMainCalendarId();
        ContentViewBinder.bindWithOptions(view, null, null, null, null, true);

        // The main-calendar border applies only when the background is a SelectorIconDrawable, and
        // shows when this row's CalendarId equals the main one from preferences.
        Drawable background = view.getBackground();
        if(background instanceof SelectorIconDrawable) {
            ((SelectorIconDrawable) background).showBorder = (mainCalendar != null && mainCalendar.equals(new CalendarId(calendar)));
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when given and always captions the section with the calendar string.
        View view = convertView;
        if (view == null) {
            view = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        TextView textView = SectionViews.findTextView(view);
        if(textView != null) {
            textView.setText(R.string.calendar);
        }
        ContentViewBinder.scaleView(view);
        return view;
    }

    private void setPending() {
        pending = true;
    }
    private void clearPending() {
        pending = false;
    }
    private boolean isPending() {
        return pending;
    }
    private void setLoading() {
        loading = true;
    }
    private void clearLoading() {
        loading = false;
    }
    private boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isEnabledAt(int position) {
        return true;
    }

    @Override
    public long getHeaderId(int position) {
        // The same id for every position puts the whole list under one header.
        return this.hashCode();
    }

    @Override
    public ItemKind getItemKind(int position) {
        // Every row reports the same item kind.
        return ItemKind.CAPTION;
    }
}
