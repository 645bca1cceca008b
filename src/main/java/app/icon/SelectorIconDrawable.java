/*
 * Picks a background for the view state: transparent, or a fill with the theme's selected-cell
 * color. When showBorder is set, a rounded outline in the title color is drawn over the chosen
 * state. Both fills resolve their color from the given color set, or from the current theme at
 * draw time when none is given. The public fields are read on each draw, so they can change after
 * construction.
 */
package app.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import app.astro.DimensionConverter;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;

public class SelectorIconDrawable extends StateListDrawable {

    /**
     * When null, both the fills and the border use the theme manager's current theme.
     */
    public CalendarColorSet colorSet;

    /**
     * When true, draw adds the outline after the state drawable.
     */
    public boolean showBorder;

    public SelectorIconDrawable(Context context) {
        this(context, null);
    }

    public SelectorIconDrawable(Context context, CalendarColorSet colorSet) {
        super();
        this.colorSet = colorSet;

        final ColorDrawable noFocus = new ColorDrawable(0);
        final ColorFillDrawable productiveFocus = new ColorFillDrawable(context, "cell_back_color_selected", null, colorSet);
        final ColorFillDrawable productiveHover = new ColorFillDrawable(context, "cell_back_color_selected", null, colorSet);

        // StateListDrawable uses the first entry whose spec matches, so the order here is the
        // priority. For example, a window without focus is always transparent, whatever other
        // states are set.
        addState(new int[] {-android.R.attr.state_window_focused}, noFocus);
        addState(new int[] {android.R.attr.state_focused, -android.R.attr.state_enabled, android.R.attr.state_pressed}, productiveFocus);
        addState(new int[] {android.R.attr.state_focused, -android.R.attr.state_enabled}, noFocus);
        addState(new int[] {android.R.attr.state_focused, android.R.attr.state_pressed}, productiveFocus);
        addState(new int[] {-android.R.attr.state_focused, android.R.attr.state_pressed}, productiveFocus);
        // Any state containing selectable is filled, before the selected checks below are tried.
        addState(new int[] {android.R.attr.selectable}, productiveFocus);
        addState(new int[] {android.R.attr.state_selected}, noFocus);
        addState(new int[] {-android.R.attr.state_selected}, noFocus);
        addState(new int[] {android.R.attr.state_focused}, productiveHover);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The outline is drawn after super.draw, so it lies on top of the state fill.
        if(!showBorder) {
            return;
        }
        Rect rect = getBounds();
        CalendarColorSet colorSet = this.colorSet != null ? this.colorSet : ThemeManager.getInstance().getTheme();

        final DimensionConverter dimens = ThemeManager.getInstance().getLayout();
        // The outline is inset 2dp on each side, with one more pixel at the bottom, so the 2dp
        // stroke stays inside the bounds.
        float offsetX = dimens.dpToPx(2);
        float offsetY = dimens.dpToPx(2);
        RectF position = new RectF(rect);
        position.left += offsetX;
        position.top += offsetY;
        position.right -= offsetX;
        position.bottom -= offsetY + 1.0f;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dimens.dpToPx(2.0f));
        paint.setColor(colorSet.title_color);
        // The corner radius is 1px, so the corners are almost square.
        canvas.drawRoundRect(position, 1, 1, paint);
    }
}
