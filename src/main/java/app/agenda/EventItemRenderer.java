/*
 * Renders one event row of the agenda list. createView inflates the row, caches its child views
 * and their layout text sizes in a holder, and stores the holder under a view tag. bindView
 * refills that holder from an EventData. It sets the text scale and minimum height, a picture or
 * an icon mark, a color bar or box, a countdown label and the title. It also builds a top line
 * that joins the date text, the location and the calendar name. Display settings are read from
 * preferences on the first bind and kept in fields until recycle clears them.
 */
package app.agenda;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JColorButton;

import db.CalendarType;

import app.theme.ThemeManager;
import app.theme.CalendarColorSet;
import types.ItemSize;
import types.ColorTarget;
import app.prefs.GeneralPreferences;
import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.astro.DimensionConverter;
import app.astro.EventDisplayUtils;
import app.icon.EventDrawables;
import app.icon.EventIconDrawable;
import app.util.LocaleUtils;
import app.util.TzDateTime;
import app.calendar.view2.DayColorResolver;
import app.event.recur.EventData;
import calendar2.CellRenderer;
import range.DateRange;

import java.lang.ref.WeakReference;

import app.util.CompareUtils;

/**
 * リストアイテムの描画を行います。
 */
public class EventItemRenderer implements CellRenderer.CellViewFactory {

    /**
     * These four values are filled lazily by bindView and shared by every later bind until recycle
     * sets them back to null. A changed preference is therefore only picked up after recycle.
     */
    private Float scale = null;
    private Integer textSize = null;
    private Integer minHeight = null;
    private Integer colorType = null;

    /**
     * The three size fields keep each text view's size from the layout, in pixels. Scaling always
     * starts from that base size, so a reused view never compounds an earlier scale.
     */
    protected class EventViewHolder {
        TextView countdown;
        TextView topLineText;
        View topLine;
        TextView titleView;
        ImageView thumbnail;
        public ImageView iconView;
        View colorBar;
        JColorButton colorBox;
        public UniversalImageView imageView;
        float countdownSize;
        float topLineSize;
        float titleSize;
    }

    protected EventViewHolder createHolder() {
        return new EventViewHolder();
    }

    @Override
    public void recycle() {
        // Clearing these makes the next bindView read the text size and color type from
        // preferences again.
        this.scale = null;
        this.textSize = null;
        this.minHeight = null;
        this.colorType = null;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View convertView = inflater.inflate(R.layout.item_list_item, parent, false);

        EventViewHolder viewHolder = createHolder();
        bindHolderViews(convertView, viewHolder);

        // bindView casts the value under this tag key without checking it, so only views created
        // here may be passed to it.
        convertView.setTag(R.id.vtag_view_holder, viewHolder);
        return convertView;
    }


    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle attributes, EventData event, View convertView, CalendarColorSet colorSet, DateRange focusTimeRange) {
        // A null range is accepted; only a reversed range is rejected.
        if (focusTimeRange != null && focusTimeRange.first.longValue() > focusTimeRange.second.longValue()) {
            throw new IllegalArgumentException("Invalid focus time range.");
        }

        // look for all children views in the EventItemView
        EventViewHolder viewHolder = (EventViewHolder) convertView.getTag(R.id.vtag_view_holder);

        // textSize is resolved first because scale and minHeight are both derived from it below.
        if (this.textSize == null) {
            this.textSize = ItemSize.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_text_size")).value();
        }
        if (this.scale == null) {
            this.scale = ItemSize.valueOfSelf(this.textSize).getScale();
        }
        if (this.minHeight == null) {
            this.minHeight = ItemSize.valueOfSelf(this.textSize).getMinHeight(new DimensionConverter(context));
        }
        if (this.colorType == null) {
            this.colorType = ColorTarget.valueOfSelf(GeneralPreferences.getInstance().getIntDefault("display_setting_event_color_type", 0)).value();
        }

        if (scale != null) {
            // Each view is scaled from its saved base size, not from its current size, so repeated
            // binds give the same result.
            applyTextScale(viewHolder.countdown, viewHolder.countdownSize, scale);
            applyTextScale(viewHolder.titleView, viewHolder.titleSize, scale);
            applyTextScale(viewHolder.topLineText, viewHolder.topLineSize, scale);
        }
        if (minHeight != null) {
            // Applies the minimum height for the chosen text size to the view held as thumbnail.
            viewHolder.thumbnail.setMinimumHeight(minHeight);
        }

        // Display picture or icon mark
        EventDisplayUtils.DisplayInfo displayInfo = EventDisplayUtils.getDisplayInfo(event);
        // A picture wins over an icon: the icon branch below only runs when no image was set here.
        boolean imageSet = false;
        if (EventDisplayUtils.hasDisplayImage(event) && displayInfo != null) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            viewHolder.imageView.setImageURI(Uri.parse(displayInfo.imageUrl));
            imageSet = true;
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
            // The image is cleared as well as hidden, so a recycled row does not keep the previous
            // event's picture.
            viewHolder.imageView.clearImage();
        }

        boolean setIcon = false;
        if (EventDisplayUtils.hasIconOrMark(event) && displayInfo != null
                && !imageSet) {
            final EventMark mark = displayInfo.mark;
            final EventIcon icon = displayInfo.icon;
            // These tags record which mark and icon this view is bound to. The listener compares
            // loaded items against them, so a load started for an earlier event on a recycled view
            // is ignored.
            viewHolder.iconView.setTag(R.id.vtag_mark, mark);
            viewHolder.iconView.setTag(R.id.vtag_icon, icon);
            // The listener holds the view only weakly, so a pending icon load does not keep a
            // discarded row alive.
            final WeakReference<ImageView> viewRef = new WeakReference<>(viewHolder.iconView);
            viewHolder.iconView.setBackgroundDrawable(
                    EventDrawables.buildEventMarkFlatDrawable(context, null, null, mark, icon, new EventIconDrawable.IconListener() {
                        private void hideView() {
                            ImageView imageView = viewRef.get();
                            if (imageView != null) {
                                imageView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onIconLoaded(EventIcon newIcon, boolean placeholder) {
                            // Placeholder callbacks are ignored. The view is hidden only when the
                            // loaded icon still equals the one tagged on the view.
                            if (!placeholder) {
                                ImageView imageView = viewRef.get();
                                if (imageView != null) {
                                    if (CompareUtils.objectsEqual(newIcon, imageView.getTag(R.id.vtag_icon))) {
                                        hideView();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onMarkLoaded(EventMark newMark, boolean placeholder) {
                            if (!placeholder) {
                                ImageView imageView = viewRef.get();
                                if (imageView != null) {
                                    if (CompareUtils.objectsEqual(newMark, imageView.getTag(R.id.vtag_mark))) {
                                        hideView();
                                    }
                                }
                            }
                        }
                    }));
            viewHolder.iconView.setVisibility(View.VISIBLE);
            setIcon = true;
        } else {
            // Dropping the drawable keeps a recycled row from showing the previous event's mark.
            viewHolder.iconView.setBackgroundDrawable(null);
            viewHolder.iconView.setVisibility(View.GONE);
        }

        String timeZone = TzDateTime.getSystemZoneId();
        String catsStr = buildDateText(context, attributes, event);
        long now = System.currentTimeMillis();
        TzDateTime defaultTime = new TzDateTime(timeZone);

        // The empty-title placeholder from the attributes is used only when neither an icon nor an
        // image is shown. Otherwise an empty fallback is passed, so the row can show just the
        // visual.
        CharSequence title = EventDisplayUtils.getDisplayTitle(event, (setIcon || imageSet) ? "" : attributes.getString(CellRenderer.CellAttribute.EMPTY_TITLE.name()));
        boolean eventTimeExists = EventDisplayUtils.hasOptionalData(event);
        // This color paints the bar or box first. It may then be blended below before it colors
        // the countdown, the title and the top line.
        int color = new DayColorResolver(ThemeManager.getInstance().getController()).resolveEventTitleColor(event, false);

        String method = event.location;

        // Tasks never get a bar or a box, whatever the color setting is.
        if (!EventDisplayUtils.isTask(event) && colorType.equals(ColorTarget.COLOR_BAR.value())) {
            viewHolder.colorBar.setBackgroundColor(color);
            viewHolder.colorBar.setVisibility(View.VISIBLE);
            viewHolder.colorBox.setVisibility(View.GONE);
            if (!event.important && !Boolean.TRUE.equals(event.complete) && !EventDisplayUtils.isHoliday(event)) {
                // Mixes the event color and the theme title color in a 7:3 weight. Important,
                // completed or holiday colors stay unblended.
                color = CalendarColors.blendWeighted(color, colorSet.title_color, 7, 3);
            }
        } else if (!EventDisplayUtils.isTask(event) && colorType.equals(ColorTarget.COLOR_BOX.value())) {
            // Draws the box in the unblended event color with a corner radius of 6.
            viewHolder.colorBox.setColorWithRadius(color, 6);
            viewHolder.colorBar.setVisibility(View.GONE);
            viewHolder.colorBox.setVisibility(View.VISIBLE);
            if (!event.important && !Boolean.TRUE.equals(event.complete) && !EventDisplayUtils.isHoliday(event)) {
                color = CalendarColors.blendWeighted(color, colorSet.title_color, 7, 3);
            }
        } else {
            viewHolder.colorBar.setVisibility(View.GONE);
            viewHolder.colorBox.setVisibility(View.GONE);
        }

        // The countdown is shown only for events that have optional time data. An empty label
        // hides it too.
        if ( eventTimeExists ) {
            CalendarColorSet theme = ThemeManager.getInstance().getTheme();
            // The counter color is looked up by name in the current theme.
            CharSequence relativeLabel = DateTimeUtil.buildRelativeLabel(context, 30f,
                    event.beginMillis, event.beginDay, event.beginMinute, event.endMillis, event.endDay, event.endMinute, event.counterAgo, theme.getColorByName((event.counterColor)), now, defaultTime);
            if (TextUtils.isEmpty(relativeLabel)) {
                viewHolder.countdown.setVisibility(View.GONE);
            } else {
                viewHolder.countdown.setText(relativeLabel);
                viewHolder.countdown.setTextColor(color);
                viewHolder.countdown.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.countdown.setVisibility(View.GONE);
        }

        // For an empty title the text color is left as it was, since nothing is drawn.
        if (TextUtils.isEmpty(title)) {
            viewHolder.titleView.setText("");
        } else {
            viewHolder.titleView.setText(title);
            viewHolder.titleView.setTextColor(color);
        }

        // 書き込み先カレンダー
        CharSequence calendarTitle = "";
        // A calendarType of "google" maps to the GOOGLE_CALENDARS value. Any other type is
        // used as it is.
        ViewCalendar calendar = ViewCalendar.fromIdParts(context,
                "google".equals(event.calendarType) ? CalendarType.GOOGLE_CALENDARS.value() : event.calendarType,
                event.calendarId);
        // If no calendar is found, calendarTitle stays empty and the calendar part is left out of
        // the top line.
        if (calendar != null) {
            // The calendar's display name is passed only for events marked deleted. For other
            // events an empty string goes into combineTitle.
            calendarTitle = EventDisplayUtils.combineTitle(event,
                    ((event.deleted) ? calendar.getDisplayName(context, false) : ""),
                    event.dirty);
        }

        // 日付、付加情報、カレンダー名をスパンに設定
        if (TextUtils.isEmpty(catsStr) && TextUtils.isEmpty(method) && TextUtils.isEmpty(calendarTitle)) {
            // The top line is hidden only when the date text, the location and the calendar title
            // are all empty.
            viewHolder.topLine.setVisibility(View.GONE);
        } else {
            // Empty parts become null, so the loop below skips them when it joins the parts.
            Spannable[] textSpans = new Spannable[] {
                    (TextUtils.isEmpty(catsStr) ? null : Spannable.Factory.getInstance().newSpannable(catsStr)),
                    ((TextUtils.isEmpty(method) ? null : Spannable.Factory.getInstance().newSpannable(method))),
                    ((TextUtils.isEmpty(calendarTitle)) ? null : Spannable.Factory.getInstance().newSpannable(calendarTitle))
            };
            // textIndex counts the non-empty parts. This branch only runs when at least one part
            // is non-empty, so it ends at 1 or more.
            int textIndex = 0;
            if (!TextUtils.isEmpty(textSpans[0])) {
                // The date and location use alpha 180. The calendar title below is fainter (112)
                // and drawn at 0.8 of the text size.
                textSpans[0].setSpan(new ForegroundColorSpan(CalendarColors.withAlpha(color, 180)), 0, textSpans[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textIndex++;
            }
            if (!TextUtils.isEmpty(textSpans[1])) {
                textSpans[1].setSpan(new ForegroundColorSpan(CalendarColors.withAlpha(color, 180)), 0, textSpans[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textIndex++;
            }
            if (!TextUtils.isEmpty(textSpans[2])) {
                textSpans[2].setSpan(new ForegroundColorSpan(CalendarColors.withAlpha(color, 112)), 0, textSpans[2].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textSpans[2].setSpan(new RelativeSizeSpan(0.8f), 0, textSpans[2].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textIndex++;
            }

            // The array holds n parts and n - 1 single-space separators. For example, 3 parts give
            // 3 + 2 = 5 slots: part, space, part, space, part.
            CharSequence[] earr = new CharSequence[textIndex + (textIndex - 1)];
            final boolean isArabic = LocaleUtils.isArabic(context);
            // j is the next slot to fill. In Arabic locales slots are filled from the end, which
            // reverses the order. With a date and a location, the array becomes [location, " ",
            // date] instead of [date, " ", location].
            for (int i = 0, j = 0; i < textSpans.length; i++) {
                if (textSpans[i] != null && textSpans[i].length() > 0) {
                    if (j > 0) {
                        earr[(isArabic ? earr.length-1-j : j)] = " ";
                        j++;
                    }
                    earr[(isArabic ? earr.length-1-j : j)] = textSpans[i];
                    j++;
                }
            }
            // TextUtils.concat keeps the color and size spans of each part in the joined text.
            viewHolder.topLineText.setText(TextUtils.concat(earr), TextView.BufferType.SPANNABLE);
            viewHolder.topLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * イベントの日時表示文字列を生成します。
     */
    protected String buildDateText(Context context, Bundle attributes, EventData event) {
        // Both flags check the repeat bounds, and only both together can turn omit12hour off
        // below.
        boolean startExists = (event.repeatStart != null);
        boolean endExists = (event.repeatUntil != null);
        // A missing TARGET_DAY becomes -1. In that case formatEventTimeRange gets null as the day
        // and the current time as the reference. Otherwise the reference is the start of that
        // Julian day.
        Integer targetDay = attributes.getInt(CellRenderer.CellAttribute.TARGET_DAY.name(), -1);
        boolean withDate = attributes.getBoolean(CellRenderer.CellAttribute.WITH_DATE.name());
        boolean withMonth = attributes.getBoolean(CellRenderer.CellAttribute.WITH_MONTH.name());
        // omit12hour is false only when both repeat bounds exist and the event spans different
        // days, or when WITH_DATE is set. For example, beginDay 10 and endDay 12 with both bounds
        // give false.
        boolean omit12hour = !(startExists && endExists && event.beginDay.intValue() != event.endDay.intValue());
        omit12hour = omit12hour && !withDate;
        return DateTimeUtil.formatEventTimeRange(context, event.beginDay, event.beginMinute, event.startTimeZone,
                event.endDay, event.endMinute, event.endTimeZone,
                attributes.getString(CellRenderer.CellAttribute.MONTH_CHAR.name()),
                attributes.getString(CellRenderer.CellAttribute.DAY_CHAR.name()),
                event.kind, targetDay < 0 ? null : targetDay, omit12hour, withMonth,
                targetDay < 0 ? System.currentTimeMillis() : DateTimeUtil.getTimeForJulianDay(targetDay).toMillis(false));
    }

    protected void bindHolderViews(View convertView, EventViewHolder viewHolder) {
        viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.height);
        viewHolder.countdown = (TextView) convertView.findViewById(R.id.countdown);
        viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
        viewHolder.topLineText = (TextView)convertView.findViewById(R.id.topLineText);
        viewHolder.topLine = convertView.findViewById(R.id.topLine);
        viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
        viewHolder.imageView = (UniversalImageView) convertView.findViewById(R.id.image);
        viewHolder.colorBar = convertView.findViewById(R.id.color_bar);
        viewHolder.colorBox = (JColorButton) convertView.findViewById(R.id.color_box);
        // The base sizes are captured here, right after inflation and before any scale is applied.
        viewHolder.countdownSize = viewHolder.countdown.getTextSize();
        viewHolder.topLineSize = viewHolder.topLineText.getTextSize();
        viewHolder.titleSize = viewHolder.titleView.getTextSize();
    }

    private void applyTextScale(TextView textView, float textSize, float scale) {
        // A scale of zero is skipped, so the view keeps its current size.
        if (scale != 0.0f) {
            // The scaled size is truncated to whole pixels. For example, 42 px × 1.15 = 48.3 gives
            // 48 px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * scale));
        }
    }

}
