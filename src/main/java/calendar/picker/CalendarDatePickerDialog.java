/*
 * Shows a date chooser as an alert dialog whose body is a ViewPager of month calendars, with one
 * JCalendar per page. The constructor turns the initial date into a Julian day number held in
 * selectedDay, builds a MonthPagerAdapter wired back to the dialog, and scrolls to that month's
 * page. Each page's JCalendar sends taps, emphasis queries and item counts to the adapter, which
 * forwards them to the dialog. A day tap stores the new Julian day and reports the date at once,
 * and OK reports the stored day again. selectedDay is also the emphasised value the pages read and
 * the value kept across instance-state restore.
 */
package calendar.picker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import calendar2.CalendarDrawableIds;
import calendar2.CalendarStrings;
import calendar2.TagKeys;

import com.quatefen.sdk_ui.dialog.ThemedAlertDialog;
import com.quatefen.sdk_ui.widget.ItemCounter;
import com.quatefen.sdk_ui.widget.JCalendar;
import com.quatefen.sdk_ui.widget.JViewPager;

import app.astro.ChangeListener;
import app.astro.DateTimeUtil;
import app.calendar.view.MonthItem;
import app.calendar.view.MonthLayout;
import app.calendar.view2.EventListCache;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.TzDateTime;

import db.WeekDay;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * A dialog for picking a date from a paged month calendar.
 */
public class CalendarDatePickerDialog extends ThemedAlertDialog
        implements DialogInterface.OnClickListener, JCalendar.CalendarSelectionListener
        , JCalendar.EmphasisListener
        , JCalendar.DrawCacheListener
        , ItemCounter
        , ChangeListener {

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * Pager from the inflated layout; its measured width is what count() reports to every page.
     */
    private final JViewPager viewPager;

    /**
     * Julian day number of the chosen date. It is set from the constructor's date and replaced on
     * each day tap, and is null only after a restore whose state lacks current_day, in which case
     * OK reports nothing.
     */
    private Integer selectedDay = null;

    /**
     * Creates a new date picker dialog for the specified date using the parent
     * context's default date picker dialog theme.
     *
     * @param context the parent context
     * @param listener the listener to call when the user selects a date
     * @param year the initially selected year
     * @param month the initially selected month (0-11 for compatibility with {@link java.util.Calendar}).
     * @param day the initially selected day of month (1-31, depending on month)
     */
    public CalendarDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, EventListCache eventListCache, ExecutorService service,
                            int year, int month, int day, WeekDay weekStart) {
        // Theme id 0 makes resolveDatePickerTheme look up the context's date picker dialog theme.
        this(context, 0, listener, eventListCache, service, year, month, day, weekStart);
    }

    /**
     * Returns theme unchanged unless it is 0; then it resolves
     * android.R.attr.datePickerDialogTheme from the context's theme, following references because
     * of the true flag, and returns the resulting resource id.
     */
    static int resolveDatePickerTheme(Context context, int theme) {
        if (theme == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(
                    android.R.attr.datePickerDialogTheme, outValue, true);
            theme = outValue.resourceId;
        }
        return theme;
    }

    /**
     * Creates a new date picker dialog for the specified date.
     *
     * @param context the parent context
     * @param themeResId the resource ID of the theme against which to inflate
     *            this dialog, or 0 to use the parent {@link Context}'s
     *            default date picker dialog theme
     * @param listener the listener to call when the user selects a date
     * @param year the initially selected year
     * @param month the initially selected month (0-11 for compatibility with {@link java.util.Calendar}).
     * @param day the initially selected day of month (1-31, depending on month)
     */
    public CalendarDatePickerDialog(Context context, int themeResId,
            DatePickerDialog.OnDateSetListener listener, EventListCache eventListCache, ExecutorService service,
                                    int year, int month, int day, WeekDay weekStart) {
        // The theme is resolved inside the super call because, by Java's rules, nothing can run
        // before it in a constructor.
        super(context, resolveDatePickerTheme(context, themeResId));

        dateSetListener = listener;

        // Stored before the pager is built, so any page that asks for the emphasised value gets
        // the initial date.
        selectedDay = julianDayOf(year, month, day);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(CalendarDrawableIds.secondaryDrawable, null);
        setView(view);

        // Both buttons route to onClick(DialogInterface, int) on this dialog.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        viewPager = (JViewPager)view.findViewById(TagKeys.pager);
        // The dialog itself is the adapter's ItemCounter, so each page's count() resolves to the
        // pager's measured width.
        MonthPagerAdapter adapter = new MonthPagerAdapter(context, this, eventListCache);
        adapter.setOnCalendarSelectedListener(this);
        adapter.setEmphasisListener(this);
        adapter.setDrawCacheListener(this);
        // All adapter settings are applied before setAdapter. instantiateItem copies weekStart,
        // the loader and the executor into each JCalendar only when the page is created, so later
        // changes do not reach existing pages.
        adapter.setWeekStart(weekStart);
        if (service != null) {
            adapter.setExecutorService(service);
        }
        viewPager.setAdapter(adapter);
        // Example: 15 March 2024, passed as year 2024 and month 2, gives page 2024 * 12 + 2 =
        // 24290; the day argument does not affect the page.
        viewPager.setCurrentItem(adapter.toPosition(year, month, day));

        setTitle(CalendarStrings.datePickerTitle);

        final ThemeManager thm = ThemeManager.getInstance();
        // Hands the current ThemeController to the ChangeListener callback once, at construction.
        onChanged2(thm.getController());
    }

    /**
     * Sets day, month and year on a fresh TzDateTime with its three other fields 0, computes its
     * millis, then converts that instant to a Julian day number. onClick and
     * onRestoreInstanceState convert back with new TzDateTime(int).
     */
    private static int julianDayOf(int year, int month, int day) {
        TzDateTime dt = new TzDateTime();
        dt.setDateTime(0,0,0,day,month,year);
        dt.computeMillis(false);
        return DateTimeUtil.getJulianDayOfTime(dt);
    }

    /**
     * Width in pixels from the pager's last measure pass, so 0 before the first layout, and -1
     * only when no pager was found.
     */
    public int getPagerWidth() {
        return viewPager != null ? viewPager.getMeasuredWidth() : -1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Other button ids fall through with no effect.
        switch (which){
            case BUTTON_POSITIVE:
                final Integer selected = selectedDay;
                final DatePickerDialog.OnDateSetListener listener = dateSetListener;
                // Nothing is reported without both a listener and a selection; the listener gets
                // null for the DatePicker argument because no DatePicker view exists here.
                if(listener != null && selected != null){
                    final TzDateTime dt = new TzDateTime((int)selected);
                    listener.onDateSet(null, dt.year, dt.month, dt.day);
                }
                break;
            case BUTTON_NEGATIVE:
                // Cancels rather than only dismissing, so a cancel listener set on the dialog
                // runs.
                cancel();
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing current_day key clears the selection to null, which also leaves the pager on
        // whatever page it already shows.
        Integer selected = selectedDay = savedInstanceState.containsKey("current_day") ? savedInstanceState.getInt("current_day") : null;
        if(selected != null) {
            ViewPager viewPager = this.viewPager;
            if(viewPager != null) {
                PagerAdapter adapter = viewPager.getAdapter();
                if(adapter instanceof MonthPagerAdapter) {
                    final MonthPagerAdapter mpAdapter = (MonthPagerAdapter)adapter;
                    // positionOf uses the same year * 12 + month formula as toPosition, so the
                    // restored day's month page is shown.
                    viewPager.setCurrentItem(mpAdapter.positionOf(new TzDateTime((int)selected)));
                }
            }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        final Bundle state = super.onSaveInstanceState();
        final Integer selected = selectedDay;
        if(selected != null){
            // Nothing is written when no day is selected, which onRestoreInstanceState reads back
            // as null.
            state.putInt("current_day", selected);
        }
        return state;
    }

    @Override
    public boolean onMonthHeaderTap(int year, int month) {
        // Returning false reports the header tap as not consumed.
        return false;
    }

    @Override
    public void onMonthHeaderClick(int year, int month) {
        // Tapping a month header closes the picker without reporting a date.
        cancel();
    }

    @Override
    public boolean onDayCellClick(int year, int month, int day) {
        // The selection is stored even when no listener exists, so OK can still report it later
        // and pages emphasise it.
        selectedDay = julianDayOf(year, month, day);
        final DatePickerDialog.OnDateSetListener listener = dateSetListener;
        if(listener != null){
            listener.onDateSet(null, year, month, day);
            // true only when a listener received the date; with no listener the click is reported
            // as unhandled.
            return true;
        }
        return false;
    }

    /**
     * Pager adapter that creates one JCalendar page per month and forwards every page callback to
     * listeners set from outside; in this dialog each of them is the dialog itself.
     */
    private class MonthPagerAdapter extends PagerAdapter
            implements ItemCounter
                , JCalendar.CalendarSelectionListener
            , JCalendar.DrawCacheListener
            , JCalendar.EmphasisListener
    {
        /**
         * Source of count(); held strongly, unlike the context.
         */
        private final ItemCounter parentListener;
        private final EventListCache eventListLoader;
        /**
         * Weak, so the adapter does not keep the context alive; getContext returns null once it is
         * collected.
         */
        private final WeakReference<Context> contextRef;

        private LayoutInflater layoutInflater = null;
        private ExecutorService executorService = null;
        private JCalendar.CalendarSelectionListener dayListener = null;
        private JCalendar.EmphasisListener emphasisListener = null;
        private JCalendar.DrawCacheListener drawCacheListener = null;
        private WeekDay weekStart = null;

        public MonthPagerAdapter(Context context, ItemCounter parentListener, EventListCache eventListLoader){
            super();
            this.contextRef = new WeakReference<Context>(context);
            this.parentListener = parentListener;
            this.eventListLoader = eventListLoader;
        }

        @Override
        public boolean onMonthHeaderTap(int year, int month) {
            // Read into a local once so a concurrent setter cannot swap it between the null check
            // and the call; the same pattern is used by the other forwarding methods.
            final JCalendar.CalendarSelectionListener dayListener = this.dayListener;
            if(dayListener != null){
                return dayListener.onMonthHeaderTap(year, month);
            }
            return false;
        }

        @Override
        public void onMonthHeaderClick(int year, int month) {
            final JCalendar.CalendarSelectionListener dayListener = this.dayListener;
            if(dayListener != null){
                dayListener.onMonthHeaderClick(year, month);
            }
        }

        @Override
        public boolean onDayCellClick(int year, int month, int day) {
            final JCalendar.CalendarSelectionListener dayListener = this.dayListener;
            if(dayListener != null){
                return dayListener.onDayCellClick(year, month, day);
            }
            return false;
        }

        @Override
        public int count() {
            // Returns -1 when there is no parent counter.
            if(parentListener != null){
                return parentListener.count();
            }
            return -1;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page layout is inflated with no parent and added to the container below; its
            // root view is itself the page key returned to the ViewPager.
            final View root = getInflater().inflate(CalendarDrawableIds.tertiaryDrawable, null);

            final JCalendar view = (JCalendar)root.findViewById(TagKeys.calendar);
            view.setOnCalendarSelectedListener(this);
            view.setEmphasisListener(this);
            view.setDrawCacheListener(this);
            view.setYearMonth(getYear(position), getMonth(position));
            // weekStart is passed on as is, and is null if setWeekStart was never called.
            view.setStartDayOfWeek(weekStart);

            final EventListCache eventListLoader = this.eventListLoader;
            if(eventListLoader != null){
                view.setEventListLoader(eventListLoader);
            }
            final ExecutorService executorService = this.executorService;
            if(executorService != null){
                view.setExecutorService(executorService);
            }
            container.addView(root);

            return root;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(object instanceof View) {
                container.removeView((View) object);
            }
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the page's root view as the key object.
            return CompareUtils.objectsEqual(view, object);
        }
        /**
         * Created lazily under the adapter's lock on first use; if the context is already gone it
         * stays null, and the next call tries again.
         */
        protected LayoutInflater getInflater(){
            if(layoutInflater == null){
                synchronized (this){
                    if(layoutInflater == null){
                        Context context = getContext();
                        layoutInflater = context == null ? null : LayoutInflater.from(context);
                    }
                }
            }
            return layoutInflater;
        }
        @Override
        public int getCount() {
            // 48000 pages = 4000 years × 12; the last position, 47999, is year 3999 month 11, so
            // years 0 to 3999 are reachable.
            return 48000;
        }
        @Override
        public float getPageWidth(int position) {
            // Each page fills the full pager width.
            return 1;
        }
        // Each page is one month: position = year * 12 + month.
        private int getYear(int position){
            return position / 12;
        }
        private int getMonth(int position){
            return position % 12;
        }
        /**
         * The day argument is ignored: every day of a month maps to the same page.
         */
        public int toPosition(int year, int month, int day){
            return year * 12 + month;
        }
        public int positionOf(TzDateTime dt){
            return dt.year * 12 + dt.month;
        }

        public void setDrawCacheListener(JCalendar.DrawCacheListener drawCacheListener) {
            this.drawCacheListener = drawCacheListener;
        }
        public void setEmphasisListener(JCalendar.EmphasisListener emphasisListener) {
            this.emphasisListener = emphasisListener;
        }
        public void setExecutorService(ExecutorService executorService) {
            this.executorService = executorService;
        }
        public void setOnCalendarSelectedListener(JCalendar.CalendarSelectionListener dayListener) {
            this.dayListener = dayListener;
        }

        protected Context getContext() {
            return contextRef.get();
        }

        public void setWeekStart(WeekDay weekStart) {
            this.weekStart = weekStart;
        }

        @Override
        public Integer getEmphasisValue() {
            final JCalendar.EmphasisListener emphasisListener = this.emphasisListener;
            // Returns null when no emphasis listener is set.
            if(emphasisListener != null){
                return emphasisListener.getEmphasisValue();
            }
            return null;
        }
    }

    @Override
    public void onChanged2(ThemeController thm) {
    }

    @Override
    public int count() {
        // Reports the pager's measured width as this dialog's count, which each page reaches
        // through the adapter.
        return getPagerWidth();
    }

    @Override
    public Integer getEmphasisValue() {
        // The selected Julian day is the emphasised value the pages receive through the adapter;
        // null when nothing is selected.
        return selectedDay;
    }

    @Deprecated
    private final LruCache<Integer, MonthLayout> dayCache = new LruCache<Integer, MonthLayout>(6){
        @Override
        protected void entryRemoved(boolean evicted, Integer key, MonthLayout oldValue, MonthLayout newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // In debug builds, logs the removed month as an ISO date through
            // MonthItem.fromMonthIndex.
            if(BuildConfigReader.DEBUG) Log.d(CalendarDatePickerDialog.class.getSimpleName(), String.format("entryRemoved : %s", new TzDateTime(MonthItem.fromMonthIndex(key).toJulianDay()).formatIso(true)));
            if(oldValue != null && oldValue.dayMarkers != null) {
                oldValue.dayMarkers.clear();
            }
        }
    };
}
