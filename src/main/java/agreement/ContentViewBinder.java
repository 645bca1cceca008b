/*
 * Static helpers for content views: two alpha fades that also switch visibility, a header title
 * setter, and several entry points that each create a throwaway binder. Each entry point runs the
 * inherited applyTo with a theme controller plus an optional container, calendar colors and
 * dimension converter. createScaler hands the scaling work to ToolbarViewFactory, whose visitor
 * leaves toolbar buttons unscaled.
 */
package agreement;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.quatefen.agenda.R;

import app.theme.ThemeController;
import app.astro.DimensionConverter;
import app.astro.ViewScaler;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;

/**
 * コンテンツ用のViewのバインダ
 *
 */
public class ContentViewBinder extends ViewScaler {

    public static void fadeOut(final View target, long fadeDuration) {
        // Only a visible view fades out. The alpha stops at 0.3 rather than 0, and the end
        // callback then sets INVISIBLE, which is what actually hides the view.
        if(target.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation animation;
        animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(fadeDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(animation);
    }

    public static void fadeIn(final View target, long fadeDuration) {
        // Returns early when the view is already visible. Since fadeOut keeps the view VISIBLE
        // until its animation ends, a fadeIn issued during a running fadeOut does nothing, and the
        // view still ends up invisible.
        if(target.getVisibility() == View.VISIBLE) {
            return;
        }
        AlphaAnimation animation;
        animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(fadeDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the 0.3-to-1.0 fade is drawn, because an invisible
                // view is not drawn.
                target.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(animation);
    }
    public static void setHeaderTitle(View itemView, String title) {
        View titleView = itemView.findViewById(R.id.header_title);
        // Does nothing when the item view has no header_title view or that view is not a TextView.
        if(titleView != null && titleView instanceof TextView) {
            ((TextView) titleView).setText(title);
        }
    }

    public static void scaleView(View view) {
        ContentViewBinder binder = new ContentViewBinder();
        // Takes the theme controller from the ThemeManager singleton. The other entry points take
        // the controller from the caller and pass null for any argument they omit.
        binder.applyTo(view, null, ThemeManager.getInstance().getController(), null, null, false);
    }

    public static void scaleViewWithSpec(View view, ThemeController themeSpec) {
        ContentViewBinder binder = new ContentViewBinder();
        binder.applyTo(view, null, themeSpec, null, null, false);
    }

    public static void bindWithGroup(View holderView, ViewGroup container, ThemeController themeSpec) {
        ContentViewBinder binder = new ContentViewBinder();
        binder.applyTo(holderView, container, themeSpec, null, null, false);
    }

    public static void bindWithListener(View holderView, ViewGroup container, ThemeController themeSpec, CalendarColorSet calendarColor, DimensionConverter dc) {
        ContentViewBinder binder = new ContentViewBinder();
        binder.applyTo(holderView, container, themeSpec, calendarColor, dc, false);
    }

    public static void bindWithOptions(View holderView, ViewGroup container, ThemeController themeSpec, CalendarColorSet calendarColor, DimensionConverter dc, boolean savePaddings) {
        ContentViewBinder binder = new ContentViewBinder();
        binder.applyTo(holderView, container, themeSpec, calendarColor, dc, savePaddings);
    }

    @Override
    protected ToolbarViewFactory createScaler() {
        return new ToolbarViewFactory();
    }
}
