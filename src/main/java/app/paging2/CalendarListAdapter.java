/*
 * Backs a single-section list of push calendars. refresh2 queries the calendars of the passport
 * profile kind on a background task and swaps the resulting cursor in. bindView draws each row
 * with a label taken from the calendar's color field and an icon chosen from its parsed theme.
 * Theme JSON is parsed once and stored per calendar in a weak cache guarded by this adapter's
 * lock. A loading flag and a reload-request flag make calls that arrive during a load collapse
 * into one follow-up reload.
 */
package app.paging2;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.db.InternalContract.PushCalendar;
import com.quatefen.open.db.dao.PushCalendarDao;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import db.CalendarStoreType;
import db.LegacySettings;
import db.ThemeSettings;
import app.passport.ProfileType;
import app.listing.SectionAdapter;
import app.theme.ThemeManager;
import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;
import app.util.StringUtils;

import static app.db.args.SqlUtils.toStringArgs;

/**
 * カレンダー設定一覧アダプター
 */
public class CalendarListAdapter extends WeakContextCursorAdapter implements Refreshable, SectionAdapter, SectionIndexer {

    /**
     * Fallback theme stored for every calendar whose key is not parsed. Its nested style and
     * appearance are created once in the static block, so they are not null.
     */
    private static final ThemeSettings defaultStyle = new ThemeSettings();
    static {
        defaultStyle.style = new ThemeSettings.Style();
        defaultStyle.appearance = new ThemeSettings.Appearance();
    }
    private static final LegacySettings emptyStyle = new LegacySettings();

    /**
     * Per-calendar holders for parsed themes. Weak keys let an entry be dropped once its
     * PushCalendar is no longer referenced elsewhere. The synchronized wrapper serialises single
     * get and put calls on the map.
     */
    private final Map<PushCalendar, StyleHolder> holderCache = Collections.synchronizedMap(new WeakHashMap<PushCalendar, StyleHolder>());

    public CalendarListAdapter(Context context) {
        super(context);
    }

    /**
     * Returns the holder for a calendar, creating it on first use. The unlocked lookup serves the
     * common case. The second lookup inside the lock stops two callers that both missed from each
     * storing a different holder for the same key, since the map's own lock covers only single
     * calls.
     */
    private StyleHolder getCalendarHolder(PushCalendar pushCalendar) {
        StyleHolder holder = holderCache.get(pushCalendar);
        if(holder==null) {
            synchronized (this){
                holder = holderCache.get(pushCalendar);
                if(holder==null) {
                    holder = new StyleHolder();
                    holderCache.put(pushCalendar, holder);
                }
            }
        }
        return holder;
    }

    /**
     * Returns the calendar's theme, filling its holder on first request. If the condition below
     * does not apply or parsing returns null, the shared default is stored instead, so a later
     * call returns at once without parsing again. The check is repeated under the lock for the
     * same reason as in getCalendarHolder.
     */
    private ThemeSettings getCalendarStyle(PushCalendar pushCalendar) {
        StyleHolder holder = getCalendarHolder(pushCalendar);
        ThemeSettings style = holder.style;
        if(style==null) {
            synchronized (this){
                style = holder.style;
                if(style==null) {
                    // Only calendars whose pushToken equals the QUATEFEN_CALENDARS value have pushKey
                    // parsed as a theme.
                    if(!TextUtils.isEmpty(pushCalendar.pushKey) && CalendarStoreType.QUATEFEN_CALENDARS.value().equals(pushCalendar.pushToken)) {
                        style = StringUtils.fromJson(pushCalendar.pushKey, ThemeSettings.class);
                        holder.style = style;
                    }
                    if(style==null) {
                        style = defaultStyle;
                        holder.style = style;
                    }
                }
            }
        }
        return style;
    }

    /**
     * Set when refresh2 is called while a load runs. Being a single flag, several such calls lead
     * to only one extra load.
     */
    private boolean reloadRequested;
    @Override
    public void refresh2() {
        // A load is already running, so remember that another is wanted and let the finishing task
        // start it.
        if (isLoading()) {
            requestReload();
            return;
        }
        startLoading();

        // The task holds only weak references, so a pending query does not keep the adapter or its
        // context alive.
        final WeakReference<Context> contextRef = new WeakReference<>(getContext());
        final WeakReference<CalendarListAdapter> selfRef = new WeakReference<>(this);
        new ParallelAsyncTask<Void, Void, TypedCursor<PushCalendar>>() {
            @Override
            protected TypedCursor<PushCalendar> doInBackground(Void... params) {
                Context wcontext = contextRef.get();
                // The context was already collected. The callbacks then receive null and fall back
                // to the placeholder row.
                if (wcontext == null) {
                    return null;
                }
                PushCalendarDao pushCalendarDao = DaoManager.getDao(PushCalendar.class);
                // Selects calendars whose push_kind equals the passport profile kind value, sorted
                // by referred in descending order.
                return pushCalendarDao.queryTypedContext(getContext(), pushCalendarDao.defaultUri(),
                        "push_kind=?",
                        toStringArgs(ProfileType.PROFILE_PASSPORT.value()),
                        "referred DESC");
            }

            @Override
            protected void onResult(TypedCursor<PushCalendar> result) {
                super.onResult(result);

                final CalendarListAdapter wadapter = selfRef.get();
                // The adapter was collected, so nothing will take ownership of the cursor; it is
                // closed here.
                if (wadapter == null) {
                    if (result != null) {
                        result.close();
                    }
                    return;
                }
                // A non-empty cursor is handed over to the adapter through changeCursor.
                if (result != null && result.getCount() > 0) {
                    wadapter.changeCursor(result);
                } else {
                    if (result != null) {
                        result.close();
                    }
                    // There are no calendars or no cursor, so the adapter shows one row whose
                    // columns are all null, wrapped with the same row handler as real results.
                    wadapter.changeCursor(TypedCursor.wrap(
                            new MatrixCursor(PushCalendarDao.projection) {{
                                addRow(new Object[PushCalendarDao.projection.length]);
                            }}, PushCalendarDao.rowHandler));
                }
                wadapter.notifyDataSetChanged();

                // The loading flag is cleared before checking for a queued request. Otherwise the
                // repeated refresh2 would only queue itself again.
                wadapter.stopLoading();
                if (wadapter.isReloadRequested()) {
                    wadapter.clearReloadRequest();
                    wadapter.refresh2();
                }
            }

            @Override
            protected void onPostExecute(TypedCursor<PushCalendar> result) {
                super.onPostExecute(result);

                // Also clears the loading flag and starts a queued reload. Clearing the request
                // before refresh2 keeps one request from starting a reload twice.
                CalendarListAdapter wadapter = selfRef.get();
                if (wadapter != null) {
                    wadapter.stopLoading();
                    if (wadapter.isReloadRequested()) {
                        wadapter.clearReloadRequest();
                        wadapter.refresh2();
                    }
                }
            }
        }.execute();
    }

    @Override
    public long getHeaderId(int position) {
        // The whole list shares one header, so the id is the same for every position: this
        // adapter's hash code.
        return this.hashCode();
    }

    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }

    @Override
    public boolean isEnabledAt(int position) {
        return true;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled header view when one is given. The caption is set to the notice
        // string on every call before scaling.
        View view = convertView;
        if(view==null) {
            view = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        TextView textView = SectionViews.findTextView(view);
        if(textView!=null) {
            textView.setText(R.string.notice);
        }
        ContentViewBinder.scaleView(view);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row layout is inflated without a parent. Its content is filled in separately by
        // bindView.
        return getInflater(context).inflate(R.layout.item_calendar_list, null, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Only a TypedCursor whose current entity is a PushCalendar is bound. Any other row
        // returns early and keeps whatever the recycled view last showed.
        PushCalendar pushCalendar = null;
        if(cursor instanceof TypedCursor<?>) {
            Object entity = ((TypedCursor<?>) cursor).readEntity();
            if(entity instanceof PushCalendar) {
                pushCalendar = (PushCalendar)entity;
            }
        }
        if(pushCalendar==null) {
            return;
        }

        final UniversalImageView iconView = (UniversalImageView) view.findViewById(R.id.icon);
        final TextView nameView = (TextView) view.findViewById(R.id.name);

        // The row's label comes from the calendar's color field; an empty value hides the label
        // view.
        if (TextUtils.isEmpty(pushCalendar.color)) {
            nameView.setText("");
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setText(pushCalendar.color);
            nameView.setVisibility(View.VISIBLE);
        }

        // Icon choice in order: a theme icon URI with no tint; otherwise, when a color value
        // exists, the generic calendar drawable tinted with the palette icon color; otherwise the
        // icon is cleared and hidden.
        ThemeSettings style = getCalendarStyle(pushCalendar);
        if (style.style!=null && !TextUtils.isEmpty(style.style.icon)) {
            iconView.setImageURI(Uri.parse(style.style.icon));
            iconView.setVisibility(View.VISIBLE);
            iconView.clearColorFilter();
        } else if(!TextUtils.isEmpty(pushCalendar.color)) {
            iconView.setImageResource(R.drawable.ic_calendar_2);
            iconView.setVisibility(View.VISIBLE);
            // OR-ing with 0xff000000 sets the alpha byte to full, so the palette color is drawn
            // opaque even if it carries no alpha.
            iconView.setColorFilter(0xff000000 | ThemeManager.getInstance().getPalette().getIconColor(), PorterDuff.Mode.SRC_IN);
        } else {
            iconView.clearImage();
            iconView.setVisibility(View.GONE);
            iconView.clearColorFilter();
        }

        ContentViewBinder.scaleView(view);
    }

    private void startLoading() {
        selfLoadingFlag = true;
    }

    private void clearReloadRequest() {
        reloadRequested = false;
    }

    private void stopLoading() {
        selfLoadingFlag = false;
    }

    private void requestReload() {
        reloadRequested = true;
    }

    private boolean isReloadRequested() {
        return reloadRequested;
    }

    private boolean isLoading() {
        return selfLoadingFlag;
    }
    /**
     * Set for the duration of a load started by refresh2 and cleared by the task callbacks.
     */
    private boolean selfLoadingFlag = false;

    /**
     * Mutable box kept in holderCache so the parsed theme can be filled in after the holder
     * exists. Its style stays null until getCalendarStyle sets it.
     */
    private class StyleHolder {
        private ThemeSettings style;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change when rows move.
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // All rows are in section 0, the single section listed by getSections.
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        // One section, represented by this adapter itself.
        return new Object[] { this };
    }

}
