/*
 * Static helpers that fill a day-section row view: title and special text built from the date and
 * from the alternative calendars a CalendarPresence reports ready, a relative-day note, a today or
 * tomorrow badge, moon age, and text and height scaling. Colours come from SectionViews, computed
 * from the day and from whether EventManager reports its calendar visible. Helpers look child
 * views up by id and skip any that are missing, so one binder serves layouts holding different
 * subsets of those views. Days are Julian days passed as Integer, and most helpers clear or hide
 * their view when the day is null.
 */
package agendalist;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.sdk_ui.view.content.ButtonContentView;

import app.astro.DateTimeUtil;
import app.astro.MoonPhase;
import app.calendar.render.RokuyoRenderer;
import app.calendar.render.DateLabelFormatter;
import app.calendar.render.LunarDate;
import app.icon.MoonDrawable;

import agreement.CalendarPresence;
import agreement.SectionViews;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AgendaViewBinder {

    /**
     * Joins the enabled parts with single spaces; with every flag off the result is empty. The
     * Islamic date part carries its own " / " prefix, so output reads like "date rokuyo m/d / day".
     * julianDay must be non-null whenever a flag is set.
     */
    public static String buildSummary(Context context, Integer julianDay, boolean showDate, boolean showRokuyo, boolean showLunarDate, boolean showIslamicDate) {
        // With every flag set the parts come in the order date, rokuyo, lunar month/day (unpadded,
        // e.g. 3/5), Islamic label. The join adds a space before the Islamic part's own leading
        // space, so two spaces precede its slash.
        List<String> targets = new ArrayList<String>();
        if(showDate){
            targets.add(DateTimeUtil.formatJulianDay(context, julianDay));
        }
        if(showRokuyo){
            targets.add(RokuyoRenderer.nameOf(julianDay.intValue()));
        }
        if(showLunarDate){
            LunarDate lunar = LunarDate.of(julianDay.intValue());
            targets.add(lunar.month + "/" + lunar.day);
        }
        if(showIslamicDate){
            targets.add(" / "+ DateLabelFormatter.formatLabel(context, julianDay.intValue()));
        }
        return TextUtils.join(" ", targets);
    }

    /**
     * A null state turns off rokuyo, lunar date and Islamic date, leaving at most the date.
     */
    public static String buildStateSummary(Context context, CalendarPresence state, Integer julianDay, boolean showDate){
        final boolean showRokuyo;
        final boolean showLunarDate;
        final boolean showIslamicDate;
        if(state != null){
            showRokuyo = state.isRokuyoCalendarReady();
            showLunarDate = state.isOldCalendarReady();
            showIslamicDate = state.isIslamicCalendarReady();
        } else {
            showRokuyo = false;
            showLunarDate = false;
            showIslamicDate = false;
        }
        return buildSummary(context, julianDay, showDate, showRokuyo, showLunarDate, showIslamicDate);
    }

    /**
     * Same as bindItem with applyColors false.
     */
    public static void bindItemCompact(Context context, EventManager manager, View view, Integer day, boolean addRipple){
        bindItem(context, manager, view, day, addRipple, false);
    }

    /**
     * Does nothing for a null day. Otherwise it tags the view with the day and applies colours
     * from the visibility known now. It also hands isCalendarVisible a callback that reapplies
     * colours when run. applyColors is passed on to bindTodayBadge as its swipeOnly flag.
     */
    public static void bindItem(Context context, EventManager manager, View view, Integer day, boolean addRipple, boolean applyColors){
        if(day == null){
            return;
        }

        final WeakReference<View> viewRef = new WeakReference<View>(view);
        // The tag records which day this view currently shows, so a callback from an earlier bind
        // can tell that the view was reused.
        view.setTag(R.id.vtag_item, day);
        boolean visible = manager.isCalendarVisible(day, new Runnable() {
            @Override
            public void run() {
                View v = viewRef.get();
                // Check is re-used?
                Object d = v == null ? null : v.getTag(R.id.vtag_item);
                // Reapplies colours only if the view still exists and still carries the same day,
                // so a view rebound to another day ignores the stale result. The second query
                // passes null as the callback.
                if(d instanceof Integer && d.equals(day)) {
                    boolean visible = manager.isCalendarVisible(day, null);
                    SectionViews.SectionColors c = SectionViews.computeColors(day, visible);
                    SectionViews.applyColors(v, c);
                }
            }
        });
        SectionViews.SectionColors c = SectionViews.computeColors(day, visible);
        SectionViews.applyColors(view, c);
        bindTodayBadge(context, c, view, day, addRipple, applyColors);
    }

    /**
     * Multiplies the body's minimum height by scale and truncates, so 49 px at 1.5 gives 73. Scale
     * must not be null here since it is unboxed, and repeated calls compound.
     */
    public static void scaleBody(View view, Float scale){
        View scaleBody = view.findViewById(R.id.body);
        if(scaleBody != null) {
            scaleBody.setMinimumHeight((int) ((float) scaleBody.getMinimumHeight() * scale));
        }
    }

    /**
     * Always empties the badge container, then adds a badge only when addRipple is set and day is
     * today or tomorrow. For example, with today at 2460000, day 2460001 gets the tomorrow badge
     * and 2459999 gets none. The today badge passes the text and background colours, while the
     * tomorrow badge passes the text colour twice.
     */
    public static void bindTodayBadge(Context context, SectionViews.SectionColors c, View view, Integer day, boolean addRipple, boolean swipeOnly){
        LinearLayout viewBadge = (LinearLayout) view.findViewById(R.id.section_mark_container);
        if(viewBadge != null) {
            viewBadge.removeAllViews();
        }
        if(addRipple && viewBadge != null && day != null && (day == DateTimeUtil.getTodayJulianDay() || day == DateTimeUtil.getTodayJulianDay() + 1)){
            String label;
            ButtonContentView vbadge;
            if(day == DateTimeUtil.getTodayJulianDay() + 1){
                label = context.getString(R.string.tomorrow);
                vbadge = ButtonContentView.create(context, false, null, label, c.textColor, c.textColor, false, swipeOnly);
            } else {
                label = context.getString(R.string.today);
                vbadge = ButtonContentView.create(context, false, null, label, c.textColor, c.backgroundColor, true, swipeOnly);
            }
            ButtonContentView.appendContentView(context, viewBadge, vbadge);
            // The label is stored on the badge under vtag_content_data.
            vbadge.setTag(R.id.vtag_content_data, label);
            viewBadge.setVisibility(View.VISIBLE);

            // The note is emptied only when a badge is added; otherwise its text is left as it is.
            TextView noteView = (TextView) view.findViewById(R.id.section_note);
            if(noteView != null) noteView.setText("");
        }
    }

    /**
     * Shows the moon age with one decimal in the default locale, plus a MoonDrawable for the day,
     * only when drawMoon is set and day is non-null. Otherwise both views are set GONE.
     */
    public static void bindMoon(View view, Integer day, boolean drawMoon){
        if(view == null) return;
        final ImageView viewMoon = (ImageView) view.findViewById(R.id.moon);
        final TextView textView = (TextView) view.findViewById(R.id.moon_age);
        if(drawMoon && day != null) {
            if(textView != null) {
                textView.setText(String.format("%.1f", MoonPhase.ageAtJulianDay(day.intValue())));
                textView.setVisibility(View.VISIBLE);
            }
            if(viewMoon != null) {
                viewMoon.setImageDrawable(new MoonDrawable(day));
                viewMoon.setVisibility(View.VISIBLE);
            }
        } else {
            if(textView != null) {
                textView.setVisibility(View.GONE);
            }
            if(viewMoon != null) {
                viewMoon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null state hides the moon.
     */
    public static void bindMoonState(CalendarPresence state, View view, Integer day){
        bindMoon(view, day, state != null? state.isMoonAgeCalendarReady(): false);
    }

    /**
     * Shows DateTimeUtil's relative-day label for the day, or empty text for null.
     */
    public static void bindNote(Context context, View view, Integer day){
        TextView viewNote = (TextView) view.findViewById(R.id.section_note);
        if(viewNote != null){
            if(day == null){
                viewNote.setText("");
            } else {
                viewNote.setText(DateTimeUtil.getRelativeDayLabel(context, day.intValue()));
            }
        }
    }

    /**
     * Passes showDate false, so the text holds only the ready calendar parts and is empty when
     * none is ready or the state is null.
     */
    public static void bindSpecial(Context context, CalendarPresence state, View view, Integer day){
        TextView viewTitle = (TextView) view.findViewById(R.id.special);
        if(viewTitle != null){
            if(day == null){
                viewTitle.setText("");
            } else {
                viewTitle.setText(buildStateSummary(context, state, day, false));
            }
        }
    }

    /**
     * getTextSize is in pixels, so the new size is set in pixels too. A null scale leaves the size
     * alone, and each call multiplies the current size, so two calls at 1.2 give 1.44 times the
     * original.
     */
    public static void scaleTextView(View view, int id, Float scale){
        View viewTitle = view.findViewById(id);
        if(viewTitle != null && viewTitle instanceof TextView) {
            TextView textView = (TextView) viewTitle;
            if(scale != null)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
        }
    }

    public static void scaleSections(View view, Float scale){
        // override textSizes
        scaleTextView(view, R.id.section_title, scale);
        scaleTextView(view, R.id.special, scale);
        scaleTextView(view, R.id.section_note, scale);
    }

    /**
     * Like bindSpecial, but with the date first.
     */
    public static void bindTitle(Context context, CalendarPresence state, View view, Integer day){
        TextView viewTitle = (TextView) view.findViewById(R.id.section_title);
        if(viewTitle != null){
            if(day == null){
                viewTitle.setText("");
            } else {
                viewTitle.setText(buildStateSummary(context, state, day, true));
            }
        }
    }
}
