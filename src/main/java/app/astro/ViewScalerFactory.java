/*
 * Walks a view tree depth-first and scales each view once, using tag-stored originals, then passes
 * a theme controller to views that listen for theme changes. Leaf views and AdapterViews get their
 * text size, layout size, margins and padding multiplied by the scale of a ViewScaler made for
 * each visit. Each scaled view is marked with a tag so a later walk skips it, yet the theme step
 * runs on every visit. Subclasses can change which views are scaled or themed, and which measurer
 * is used, by overriding the protected hooks.
 */
package app.astro;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import app.theme.ThemeController;
import app.theme.ThemeManager;

public class ViewScalerFactory {

    /**
     * A (visitor) contract that is used on walking the view tree.
     *
     */
    public interface ScalingVisitorContract {
        void visitTree(final View view, final ViewGroup container, final ThemeController controller);

        void visit(final View current, final ViewGroup container, final ThemeController controller);
    }

    /**
     * Walking the view and scale views. Use this factory to widen the logic for each implementation.
     *
     */
    public class ScalingVisitor implements ScalingVisitorContract {

        private final DimensionConverter dimens;
        private final boolean scaleText;
        /**
         * Tracks nesting during walk and is restored in a finally block, so an exception thrown
         * deeper down does not leave it raised.
         */
        private int depth = 0;

        public ScalingVisitor(DimensionConverter dimens, boolean scaleText) {
            this.dimens = dimens;
            this.scaleText = scaleText;
        }

        /**
         * Walk the view (tree) recursively and visit each node.
         *
         * @param parent views.
         * @param current view.
         */
        private void walk(ViewGroup parent, View current, ScalingVisitorContract visitor, ThemeController controller) {
            // Pre-order: a parent is visited before its children, and ViewGroups are visited too,
            // so they still receive the theme step even when they are not scaled.
            visitor.visit(current, parent, controller);
            if (current instanceof ViewGroup) {
                depth++;
                try {
                    ViewGroup branch = (ViewGroup) current;
                    int collected = branch.getChildCount();
                    for (int i = 0; i < collected; i++) {
                        View child = branch.getChildAt(i);
                        walk(branch, child, visitor, controller);
                    }
                } finally {
                    depth--;
                }
            }
        }

        @Override
        public void visit(View current, ViewGroup container, ThemeController controller) {
            // Has already processed?
            if (!Boolean.TRUE.equals(current.getTag(calendar2.TagKeys.TAG_SCALED))) {
                // Is could be processed?
                if (shouldScale(current)) {
                    // The scale comes from a new ViewScaler built from the theme's layout
                    // converter; the visitor's own dimens is used only for the Button fallback
                    // height.
                    try {
                        ViewScaler drawMeasurer = createMeasurer();

                        // Adjust for view if parameter is as TextView
                        if (scaleText && current instanceof TextView) {
                            // getScaledTextSize starts from the stored original size, and the
                            // result is applied in pixels so it is not converted a second time.
                            float size = drawMeasurer.getScaledTextSize(current);
                            if (size > 0) {
                                TextView target = (TextView) current;
                                target.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                            }
                        }

                        // Adjust for view's geometric
                        int height = ViewScaler.getOriginalHeight(current);
                        int width = ViewScaler.getOriginalWidth(current);
                        // Only positive sizes are scaled; MATCH_PARENT and WRAP_CONTENT stay as
                        // they are. A Button with no fixed height gets 44dp scaled: at density 2
                        // and scale 1.8 that is 88 × 1.8 = 158.4, rounded to 158.
                        if (height > 0) {
                            height = Math.round(height * drawMeasurer.scale);
                        } else if (current instanceof Button) {
                            height = Math.round(dimens.scaleFont(44) * drawMeasurer.scale);
                        }
                        if (width > 0) {
                            width = Math.round(width * drawMeasurer.scale);
                        }
                        ViewGroup.LayoutParams spec = current.getLayoutParams();
                        // LayoutParams are written only when a positive size differs from the
                        // current one; a non-positive dimension keeps its existing value.
                        if (spec != null && (height > 0 || width > 0)) {
                            if (spec.height != height || spec.width != width) {
                                if (height > 0) {
                                    spec.height = height;
                                }
                                if (width > 0) {
                                    spec.width = width;
                                }
                                current.setLayoutParams(spec);
                            }
                        }

                        // Margins (for MarginLayoutParams)
                        Rect margins = ViewScaler.getMargins(current);
                        Rect padding = ViewScaler.getPadding(current);
                        // Params are read again after the size update, so margins are written onto
                        // the object the view now holds.
                        spec = current.getLayoutParams();
                        if (spec instanceof ViewGroup.MarginLayoutParams && margins != null) {
                            ViewGroup.MarginLayoutParams options = (ViewGroup.MarginLayoutParams) spec;
                            // Margins are scaled from the stored originals, not the current
                            // values, so repeated calls give the same result.
                            options.leftMargin = Math.round(margins.left * drawMeasurer.scale);
                            options.topMargin = Math.round(margins.top * drawMeasurer.scale);
                            options.rightMargin = Math.round(margins.right * drawMeasurer.scale);
                            options.bottomMargin = Math.round(margins.bottom * drawMeasurer.scale);
                            current.setLayoutParams(options);
                        }

                        // Padding (for View)
                        if (padding != null) {
                            // getPadding never returns null, so padding is always rescaled from
                            // its original values.
                            current.setPadding(
                                    Math.round(padding.left * drawMeasurer.scale),
                                    Math.round(padding.top * drawMeasurer.scale),
                                    Math.round(padding.right * drawMeasurer.scale),
                                    Math.round(padding.bottom * drawMeasurer.scale));
                        }
                    } finally {
                        // Set in finally, so a view that threw part-way through is still marked
                        // and will not be retried.
                        current.setTag(calendar2.TagKeys.TAG_SCALED, Boolean.TRUE);
                    }
                }
            }

            // Apply theme spec.
            if (needsSpec(current)) {
                // This runs on every visit, including already-scaled views; a null controller
                // falls back to the ThemeManager controller.
                if (current instanceof ChangeListener) {
                    if (controller == null) {
                        ((ChangeListener) current).onChanged2(ThemeManager.getInstance().getController());
                    } else {
                        ((ChangeListener) current).onChanged2(controller);
                    }
                }
            }
        }

        public void visitTree(View view, ViewGroup container, ThemeController controller) {
            walk(container, view, this, controller);
        }

        /**
         * 利用側で派生して動作を変更する際に必要になった場合に利用します。
         *
         * @return ViewScaler
         */
        protected ViewScaler createMeasurer() {
            return new ViewScaler();
        }

        /**
         * スケーリング処理を行うかどうかを評価します。
         *
         * @param candidate candidate.
         * @return true:処理を行う、false:処理を行わない
         */
        protected boolean shouldScale(View candidate) {
            // Plain ViewGroups are only walked through, while AdapterViews are scaled like leaves.
            return !(candidate instanceof ViewGroup) || (candidate instanceof AdapterView<?>);
        }

        /**
         * テーマを適用するかどうかを評価します。
         *
         * @param candidate candidate.
         * @return true:適用する、false:適用しない
         */
        protected boolean needsSpec(View candidate) {
            // By default every visited view is considered for the theme step.
            return true;
        }

    }

    public ScalingVisitorContract createVisitor(DimensionConverter dimens, boolean scaleText) {
        // A new visitor is made on each call, so the depth counter is never shared between walks.
        return new ScalingVisitor(dimens, scaleText);
    }

}
