/*
 * Base class for content blocks stacked in a vertical LinearLayout, plus static helpers that
 * insert, look up, count and remove blocks, searching down through nested row containers. Each
 * subclass states its type, whether it is weighted (it shares a horizontal row with other weighted
 * blocks, sized by an image ratio) and whether it is trailing (later blocks are inserted before
 * it). It also supplies the content view, the enabled test and the binding. A block is built once
 * with buildContent, which adds either the content view or an error button. addContentView then
 * places the block and calls refresh. The enabled result is computed lazily and cached, and it is
 * saved across instance-state restore together with the original value and the read-only flag.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.view.LinkTextView;

import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;

import calendar2.TagKeys;

import app.util.CompareUtils;
import app.util.ParcelUtils;

public abstract class BaseContentView extends FrameLayout {
    public static interface ContentClickListener {
        void onContentClick(BaseContentView view);
    }

    /**
     * Converts dp to pixels using the display metrics of the context given to the constructor.
     */
    private final DimensionConverter units;
    /**
     * Theme controller taken from ThemeManager at construction; colors, palette and typeface for
     * the drawables come from it.
     */
    private final ThemeController design;
    /**
     * Set only by setOnContentClickListener; the click wrapper reads this field at click time, so
     * nulling it stops callbacks.
     */
    private ContentClickListener contentClickListener = null;
    /**
     * Raw content string a subclass factory hands in; kept across save and restore.
     */
    private String originalValue = null;
    private boolean readOnly = true;
    /**
     * Null means computeEnabled has not run yet; isContentEnabled fills it once, and a restore
     * sets it directly.
     */
    private Boolean contentEnabled = null;

    /**
     * Appends with the default 6 dp padding.
     */
    public static void appendContentView(Context context, LinearLayout contentLayout, BaseContentView contentView) {
        addContentView(context, contentLayout, contentView, null);
    }

    /**
     * Lets the anonymous walker in removeContent call itself through this.accept.
     */
    interface ViewConsumer<A> {
        void accept(A view);
    }

    /**
     * Does nothing when no block with this id is found anywhere under contentLayout.
     */
    public static void removeContent(Context context, LinearLayout contentLayout, String contentId) {
        BaseContentView contentView = findById(contentLayout, contentId);
        if (contentView == null) {
            return;
        }

        // 幅ウェイトを持つ場合、追加時に作ったコンテナ LinearLayout 込みで削除
        boolean weighted = contentView.isWeighted();
        contentView.clearClickListener();
        // The block must be attached here, because parent is used below without a null check.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        (new ViewConsumer<ViewGroup>() {
            @Override
            public void accept(ViewGroup vg) {
                if (vg == null) {
                    return;
                }
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child != null && child instanceof ViewGroup) {
                        this.accept((ViewGroup) child);
                    }
                }
                vg.removeAllViews();
            }
        }).accept(contentView);
        parent.removeView(contentView);
        // Drops the row once its last weighted block is gone; for example, removing the only image
        // in a row also removes that row from contentLayout.
        if (weighted && parent.getChildCount() == 0) {
            ViewGroup root = (ViewGroup) parent.getParent();
            if (root != null) {
                root.removeView(parent);
            }
        }
    }

    /**
     * Focuses the editor only when the last block found, searching rows from their last child, is
     * a TextContentView.
     */
    public static void resetLastText(LinearLayout contentLayout) {
        if (contentLayout != null) {
            BaseContentView lastContentView = findLast(contentLayout);
            if (lastContentView instanceof TextContentView) {
                ((TextContentView) lastContentView).focusEditor(true);
            }
        }
    }

    /**
     * Padding is in dp, null meaning 6 dp, and becomes a rounded pixel value applied on all four
     * sides.
     */
    public static void addContentView(Context context, LinearLayout contentLayout, BaseContentView contentView, Float padding) {
        float dp = padding != null ? padding : 6.0f;
        int pi = Math.round(contentView.getUnits().dpToPx(dp));

        LinearLayout.LayoutParams layoutParams;
        // Weighted blocks get width 0 and weight 1 so blocks in the same row split its width
        // equally; others span the full width with weight 0.
        if (contentView.isWeighted()) {
            // 幅ウェイトを持つ場合
            layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        }
        layoutParams.weight = contentView.isWeighted() ? 1 : 0;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        contentView.setLayoutParams(layoutParams);
        contentView.setPadding(pi, pi, pi, pi);

        // Unweighted blocks go directly into contentLayout; inserting at count - 1 puts the block
        // just before the last direct child when the last block found is trailing.
        if (!contentView.isWeighted()) {
            // 最後のコンテンツが末尾固定ならその手前に追加
            BaseContentView lastContentView = findLast(contentLayout);
            if ( lastContentView != null && lastContentView.isTrailing() ) {
                contentLayout.addView(contentView, contentLayout.getChildCount() - 1);
            } else {
                contentLayout.addView(contentView);
            }
        } else {
            // For a weighted block, the row to join is either the child just before a trailing
            // last block, if that child holds a weighted block, or the row holding the last block
            // when it is weighted.
            BaseContentView lastContentView = findLast(contentLayout);
            View lastRowView = null;
            if ( lastContentView != null && lastContentView.isTrailing() ) {
                View candidate = contentLayout.getChildCount() < 2 ? null : contentLayout.getChildAt(contentLayout.getChildCount() - 2);
                lastRowView = candidate != null && candidate instanceof ViewGroup && containsWeighted((ViewGroup) candidate) ? candidate : null;
            } else if ( lastContentView != null && lastContentView.isWeighted() ) {
                lastRowView = (View) lastContentView.getParent();
            }

            boolean hasRow = false;
            if (lastRowView != null && lastRowView instanceof LinearLayout) {
                LinearLayout lastWeightedLayout = (LinearLayout) lastRowView;
                // 同じレイヤーに追加できる量があるか
                int imageRatio = contentView.getImageRatio();
                for (int i=0 ; i< lastWeightedLayout.getChildCount() ; i++) {
                    // Every child of a weighted row is taken to be a BaseContentView; other
                    // children would fail this cast.
                    BaseContentView v = (BaseContentView) lastWeightedLayout.getChildAt(i);
                    imageRatio += v == null ? 0 : v.getImageRatio();
                }
                if (imageRatio <= 100) {
                    lastWeightedLayout.addView(contentView);
                    hasRow = true;
                }
            }
            // 新しい行をつくる
            if (!hasRow) {
                // New row: full width, horizontal, content centered, and drawing its state from
                // contentLayout's state.
                LinearLayout subLayout = new LinearLayout(context);
                subLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                subLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                subLayout.setOrientation(LinearLayout.HORIZONTAL);
                subLayout.setDuplicateParentStateEnabled(true);
                subLayout.addView(contentView);
                // The new row also stays ahead of a trailing last block.
                if ( lastContentView != null && lastContentView.isTrailing() ) {
                    contentLayout.addView(subLayout, contentLayout.getChildCount() - 1);
                } else {
                    contentLayout.addView(subLayout);
                }
            }
        }

        // Binding runs only after the block has its layout params, padding and parent.
        contentView.refresh();
    }

    /**
     * Searches depth-first but does not look inside a content block's own children; a null group
     * gives false.
     */
    public static boolean containsWeighted(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return false;
        }
        for (int i=0 ; i<viewGroup.getChildCount() ; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof BaseContentView) {
                if (((BaseContentView) child).isWeighted()) {
                    return true;
                }
            } else if (child instanceof ViewGroup) {
                if (containsWeighted((ViewGroup) child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no types or an empty array, every block counts; otherwise only blocks whose type
     * CompareUtils.containsValue finds in types. Null children are skipped, and rows are counted
     * recursively.
     */
    public static int countContents(ViewGroup viewGroup, String... types) {
        if (viewGroup == null) {
            return 0;
        }
        int num = 0;
        for (int i=0; i<viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child == null) {

            } else if (child instanceof BaseContentView) {
                if (types != null && types.length > 0
                        && !CompareUtils.containsValue(((BaseContentView) child).getContentType(), types)) {
                    // not targeted
                } else {
                    num++;
                }
            } else if (child instanceof ViewGroup) {
                num += countContents((ViewGroup)child, types);
            }
        }

        return num;
    }

    public static boolean containsId(ViewGroup layout, String contentId) {
        return findById(layout, contentId) != null;
    }

    public static BaseContentView getById(ViewGroup layout, String contentId) {
        return findById(layout, contentId);
    }

    /**
     * Depth-first in child order, so with duplicate ids the first block met wins; content blocks
     * are matched by id but not searched inside, and a null container or id gives null.
     */
    protected static BaseContentView findById(ViewGroup container, String id) {
        if (container == null || id == null) {
            return null;
        }
        for (int i=0; i<container.getChildCount(); i++) {
            View childView = container.getChildAt(i);
            if (childView instanceof BaseContentView) {
                BaseContentView contentView = (BaseContentView)childView;
                if (id.equals(contentView.getContentId())) {
                    return contentView;
                }
            } else if (childView instanceof ViewGroup) {
                ViewGroup childContainer = (ViewGroup)childView;
                BaseContentView contentView = findById(childContainer, id);
                if (contentView != null) {
                    return contentView;
                }
            }
        }
        return null;
    }

    protected static BaseContentView findLast(ViewGroup viewGroup) {
        return findLastByType(viewGroup, null);
    }

    /**
     * Walks children from last to first and descends into rows the same way, so it returns the
     * visually last matching block; a null type matches any block.
     */
    protected static BaseContentView findLastByType(ViewGroup viewGroup, String contentType) {
        if (viewGroup == null) {
            return null;
        }
        for (int i = viewGroup.getChildCount()-1; i>=0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof BaseContentView) {
                if (contentType == null || contentType.equals(((BaseContentView)child).getContentType())) {
                    return (BaseContentView) child;
                }
            } else if (child instanceof ViewGroup) {
                BaseContentView view = findLastByType((ViewGroup)child, contentType);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * An empty or null layout is never a text layout.
     */
    public static boolean isTextLayout(LinearLayout contentLayout) {
        if (contentLayout != null && contentLayout.getChildCount() > 0) {
            return findLast(contentLayout) instanceof TextContentView;
        }
        return false;
    }

    /**
     * Clears image, progress, thumb and background drawables on the view and on every descendant,
     * so the detached tree no longer holds them.
     */
    public static void releaseDrawables(View view) {
        if (view instanceof ImageButton) {
            ((ImageButton) view).setImageDrawable(null);
        }
        else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        else if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            seekBar.setProgressDrawable(null);
            seekBar.setThumb(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i=0 ; i<group.getChildCount() ; i++) {
                releaseDrawables(group.getChildAt(i));
            }
        }
    }

    /**
     * Both constructors set units and design the same way, and subclasses rely on both being ready
     * before buildContent.
     */
    public BaseContentView(Context context) {
        super(context);
        this.units = new DimensionConverter(context.getResources().getDisplayMetrics());
        this.design = ThemeManager.getInstance().getController();
    }

    public BaseContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.units = new DimensionConverter(context.getResources().getDisplayMetrics());
        this.design = ThemeManager.getInstance().getController();
    }

    /**
     * Reports only the cached content-enabled result, so a value passed to setEnabled does not
     * change what this returns.
     */
    @Override
    public boolean isEnabled() {
        return isContentEnabled();
    }

    /**
     * computeEnabled runs at most once per instance unless a restore has already filled the cache.
     */
    public boolean isContentEnabled() {
        if (contentEnabled != null) {
            return contentEnabled;
        }
        contentEnabled = computeEnabled();
        return contentEnabled;
    }

    public String getContentId() {
        // The id is stored as a keyed view tag, not as the Android view id.
        return (String) getTag(TagKeys.contentId);
    }

    public void setContentId(String contentId) {
        setTag(TagKeys.contentId, contentId);
    }

    public String getOriginalValue() {
        return originalValue;
    }

    protected void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    protected void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * An enabled block rebinds its content. A disabled one rewrites the error text view that
     * buildContent created, so buildContent must have run first, because the lookup result is used
     * without a null check.
     */
    public void refresh() {
        if (isContentEnabled()) {
            bindContent();
        } else {
            ColorSet colorSet = getColorSet();
            TextView textView = (TextView) findViewWithTag(TagKeys.errorText);
            textView.setText("ERROR");
            textView.setTextColor(colorSet.holiday_title_color);
        }
    }

    protected ThemeController getDesign() {
        return this.design;
    }

    protected DimensionConverter getUnits() {
        return this.units;
    }

    protected CalendarColorSet getColorSet() {
        return design.getTheme();
    }

    protected CalendarColors getColorUtil() {
        return design.getPalette();
    }

    protected abstract String getContentType();

    protected boolean isReadOnly() {
        return readOnly;
    }

    protected abstract boolean isWeighted();
    protected abstract boolean isTrailing();
    protected abstract View createContentView();
    protected abstract boolean computeEnabled();
    protected abstract void bindContent();


    /**
     * Weighted subclasses must override this, since addContentView sums these ratios per row;
     * unweighted blocks count as 0.
     */
    protected int getImageRatio() {
        if (this.isWeighted()) {
            throw new UnsupportedOperationException("Unimplemented getImageRatio for image content.");
        } else {
            return 0;
        }
    }

    /**
     * Padding is in pixels: top and bottom get the truncated value, left and right 1.25 times it
     * rounded; for example, 8 px gives 8 and 10.
     */
    protected TextView createButtonView(Context context, int id, ViewGroup.LayoutParams layoutParams, Float padding) {
        TextView titleView = createTextView(context, id, layoutParams);
        titleView.setBackgroundDrawable(new StateBackgroundDrawable(getDesign(), getUnits()));
        if (padding != null) {
            int p = padding.intValue();
            int pLeftRight = Math.round(padding * 1.25f);
            titleView.setPadding(pLeftRight, p, pLeftRight, p);
        }
        return titleView;
    }

    protected EditText createEditText(Context context, int id, ViewGroup.LayoutParams layoutParams) {
        EditText titleView = new EditText(context);
        ThemeController design = ThemeManager.getInstance().getController();
        ColorSet colorSet = ThemeManager.getInstance().getTheme();

        // The tag is the boxed int id, which findViewWithTag later matches; the Android view id is
        // left unset.
        titleView.setTag(id);
        if (layoutParams != null) {
            titleView.setLayoutParams(layoutParams);
        }
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        titleView.setTextColor(colorSet.title_color);
        titleView.setTypeface(design.getTypeface());
        titleView.setIncludeFontPadding(false);
        titleView.getPaint().setSubpixelText(true);
        titleView.setLineSpacing(0f, 1.0f);
        // The IME shows a Done action and suppresses the Enter action.
        titleView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION|EditorInfo.IME_ACTION_DONE);
        return titleView;
    }

    /**
     * Same setup as createTextView, except for the link color and keeping font padding.
     */
    protected LinkTextView createLinkTextView(Context context, int id, ViewGroup.LayoutParams layoutParams) {
        LinkTextView titleView = new LinkTextView(context);
        ThemeController design = ThemeManager.getInstance().getController();
        ColorSet colorSet = ThemeManager.getInstance().getTheme();

        titleView.setTag(id);
        if (layoutParams != null) {
            titleView.setLayoutParams(layoutParams);
        }
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        titleView.setTextColor(colorSet.link_color);
        titleView.setTypeface(design.getTypeface());
        titleView.setIncludeFontPadding(true);
        titleView.getPaint().setSubpixelText(true);
        if (design.getFontSet() != null) {
            titleView.getPaint().setFakeBoldText(design.getFontSet().bold);
        }
        titleView.setLineSpacing(0f, 1.0f);
        return titleView;
    }

    /**
     * Shared setup for plain labels and, through createButtonView, for the error button; fake bold
     * follows the theme's font set when it has one.
     */
    protected TextView createTextView(Context context, int id, ViewGroup.LayoutParams layoutParams) {
        TextView titleView = new TextView(context);
        ThemeController design = ThemeManager.getInstance().getController();
        ColorSet colorSet = ThemeManager.getInstance().getTheme();

        titleView.setTag(id);
        if (layoutParams != null) {
            titleView.setLayoutParams(layoutParams);
        }
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        titleView.setTextColor(colorSet.title_color);
        titleView.setTypeface(design.getTypeface());
        titleView.setIncludeFontPadding(false);
        titleView.getPaint().setSubpixelText(true);
        if (design.getFontSet() != null) {
            titleView.getPaint().setFakeBoldText(design.getFontSet().bold);
        }
        titleView.setLineSpacing(0f, 1.0f);
        return titleView;
    }

    /**
     * Removes the click listener only when one was installed through setOnContentClickListener.
     */
    protected void clearClickListener() {
        if (contentClickListener != null) {
            this.setOnClickListener(null);
            contentClickListener = null;
        }
    }

    /**
     * Replaces any earlier listener; the wrapper always reports this block, whichever view was
     * clicked.
     */
    public void setOnContentClickListener(ContentClickListener listener) {
        this.setOnClickListener(null);
        this.contentClickListener = listener;
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v == null ? 0 : v.getId();
                if (contentClickListener != null) {
                    contentClickListener.onContentClick(BaseContentView.this);
                }
            }
        });
    }

    /**
     * May run only once per block; a second call while children exist throws. A disabled block
     * skips createContentView, and a null content view is also replaced by an error button with 4
     * dp padding tagged TagKeys.errorText.
     */
    protected void buildContent() {
        if (this.getChildCount() > 0) {
            throw new IllegalStateException(String.format("View have been created already. (%s)", this.getClass().getSimpleName()));
        }

        View view = null;
        if (this.isContentEnabled()) {
            view = createContentView();
        }
        if (view == null) {
            DimensionConverter units = getUnits();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            view = createButtonView(getContext(),TagKeys.errorText, layoutParams, units.dpToPx(4.0f));
        }

        this.addView(view);
        // Keeps a tag reference to the child so onDetachedFromWindow can release its drawables.
        this.setTag(TagKeys.contentView, view);
    }

    /**
     * Theme-tinted rounded rectangle that reads the owning block's pressed state every time it
     * draws.
     */
    private class RoundRectDrawable extends Drawable {
        private final ThemeController design;
        private final DimensionConverter units;
        private RectF bounds;
        private Paint paint;
        private Float strokeWidth;

        public RoundRectDrawable(ThemeController design, DimensionConverter units) {
            this.design = design;
            this.units = units;
        }

        @Override
        public void draw(Canvas canvas) {
            // Paint, rectangle and the 1 dp stroke width are created on the first draw and reused
            // afterwards.
            if (paint == null) {
                paint = new Paint();
            }
            if (bounds == null) {
                bounds = new RectF();
            }
            if (strokeWidth == null) {
                strokeWidth = units.dpToPx(1.0f);
            }

            Rect bds = getBounds();
            bds.union(strokeWidth.intValue(), strokeWidth.intValue(),
                    -strokeWidth.intValue(), -strokeWidth.intValue());
            bounds.set(bds);
            // Corner radius is the smaller of a tenth of the height and three strokes; a 60 px
            // high button with a 3 px stroke gets min(6, 9) = 6.
            float r = Math.min(bounds.height() / 10f, strokeWidth * 3f);

            ColorSet colorSet = design.getPalette().getColorSet();
            paint.reset();
            paint.setAntiAlias(true);
            // The fill alpha is 64 while pressed and 24 otherwise, over the theme title color.
            if (BaseContentView.this.isPressed()) {
                paint.setColor(CalendarColors.withAlpha(colorSet.title_color, 64));
            } else {
                paint.setColor(CalendarColors.withAlpha(colorSet.title_color, 24));
            }
            canvas.drawRoundRect(bounds, r, r, paint);

            // 線は半分上へ。上下左右とも線を1/2内側に引き直し
            paint.setStrokeWidth(BaseContentView.this.isPressed() ? strokeWidth * 2f : strokeWidth * 1f);
            // With a 2 px stroke, each edge moves in 1 px so the whole border stays inside the
            // bounds.
            float offset = paint.getStrokeWidth() / 2f;
            bounds.left += offset;
            bounds.right -= offset;
            bounds.top += offset;
            bounds.bottom -= offset;

            paint.setColor(CalendarColors.withAlpha(colorSet.title_color, 96));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bounds, r, r, paint);
        }

        /**
         * Alpha and color filter are ignored; colors come only from the theme palette.
         */
        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Square-cornered background with a light fill and a 1 dp border; it draws at the size given
     * to setSize, or else at the owning block's current size.
     */
    protected class RectBackgroundDrawable extends Drawable {
        private final ThemeController design;
        private final DimensionConverter units;
        private RectF bounds;
        private Paint paint;
        private Integer width = null;
        private Integer height = null;
        private Float strokeWidth;

        public RectBackgroundDrawable(ThemeController design, DimensionConverter units) {
            this.design = design;
            this.units = units;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void draw(Canvas canvas) {
            if (paint == null) {
                paint = new Paint();
            }
            if (bounds == null) {
                bounds = new RectF();
            }
            if (strokeWidth == null) {
                strokeWidth = units.dpToPx(1.0f);
            }

            int width = this.width == null ? BaseContentView.this.getWidth() : this.width;
            int height = this.height == null ? BaseContentView.this.getHeight() : this.height;
            bounds.set(0,0,width,height);

            ColorSet colorSet = design.getPalette().getColorSet();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(CalendarColors.withAlpha(colorSet.title_color, 24));
            canvas.drawRect(bounds, paint);

            // 線は半分上へ。上下左右とも線を1/2内側に引き直し
            paint.setStrokeWidth(strokeWidth);
            // With a 3 px stroke, each edge moves in 1.5 px.
            float offset = paint.getStrokeWidth() / 2f;
            bounds.left += offset;
            bounds.right -= offset;
            bounds.top += offset;
            bounds.bottom -= offset;

            paint.setColor(CalendarColors.withAlpha(colorSet.title_color, 64));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(bounds, paint);
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Reports -1 (no intrinsic size) until setSize is called, because the fields stay null until then.
         */
        @Override
        public int getIntrinsicHeight() {
            return this.height == null ? -1 : this.height;
        }

        @Override
        public int getIntrinsicWidth() {
            return this.width == null ? -1 : this.width;
        }
    }

    /**
     * One RoundRectDrawable serves the pressed, focused, enabled and disabled states; the pressed
     * look comes from that drawable reading the block's state, not from switching drawables.
     */
    private class StateBackgroundDrawable extends StateListDrawable {
        public StateBackgroundDrawable(ThemeController design, DimensionConverter units) {
            RoundRectDrawable rr = new RoundRectDrawable(design, units);
            addState(new int[]{android.R.attr.state_pressed}, rr);
            addState(new int[]{android.R.attr.state_focused}, rr);
            addState(new int[]{android.R.attr.state_enabled}, rr);
            addState(new int[]{-android.R.attr.state_enabled}, rr);
        }
    }

    /**
     * Drawables are released and children removed before the superclass call, and any exception
     * there is swallowed so the superclass detach still runs.
     */
    @Override
    protected void onDetachedFromWindow() {
        try {
            View childView = (View) getTag(TagKeys.contentView);
            if (childView != null) {
                releaseDrawables(childView);
            }
            this.removeAllViews();
        } catch (Exception e) {
            // ignore
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Other state types go to the superclass unchanged, and the fields keep their current
        // values.
        if ( !(state instanceof SavedState) ) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.originalValue = ss.originalValue;
        this.readOnly = ss.readOnly;
        // A restored value fills the enabled cache, so computeEnabled is not called again
        // afterwards.
        this.contentEnabled = ss.contentEnabled;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.originalValue = this.originalValue;
        ss.readOnly = this.readOnly;
        ss.contentEnabled = this.contentEnabled;
        return ss;
    }


    /**
     * Fields follow the superclass state in a fixed order (original value, read-only, enabled),
     * and readExtra must read them in that same order.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        public String originalValue;
        public boolean readOnly;
        public boolean contentEnabled;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        protected void readExtra(Parcel in) {
            originalValue = ParcelUtils.readString(in);
            readOnly = ParcelUtils.readBoolean(in, false);
            contentEnabled = ParcelUtils.readBoolean(in, false);
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeString(out, originalValue);
            ParcelUtils.writeBooleanObject(out, readOnly);
            ParcelUtils.writeBooleanObject(out, contentEnabled);
        }

        /**
         * Rebuilds the state with this class's loader so the nested superclass state can be
         * unparceled.
         */
        public static final Parcelable.Creator<BaseContentView.SavedState> CREATOR
                = new Parcelable.Creator<BaseContentView.SavedState>() {
            @Override
            public BaseContentView.SavedState createFromParcel(Parcel in) {
                return new BaseContentView.SavedState(in);
            }

            @Override
            public BaseContentView.SavedState[] newArray(int size) {
                return new BaseContentView.SavedState[size];
            }
        };

        SavedState(Parcel in) {
            super(in, BaseContentView.SavedState.class.getClassLoader());
        }
    }
}
