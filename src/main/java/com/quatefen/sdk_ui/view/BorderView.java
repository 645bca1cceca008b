/*
 * Draws a themed divider line: its background color comes from the calendar palette, and its
 * thickness is applied by resizing its own layout params. A borderStyle read from XML (1 to 5; any
 * other value leaves it null) picks the color source and thickness. The constructors style the
 * view with the current design, and onChanged2 stores a new controller and styles the view again.
 * A view whose height is MATCH_PARENT is treated as a vertical line and gets its width set;
 * otherwise its height is set.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import calendar2.CalendarStyleables;

import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.astro.CalendarColors;
import app.astro.ChangeListener;

public class BorderView extends View implements ChangeListener {

    /**
     * デザインコントローラ
     */
    private ThemeController design = null;

    /**
     * テーマ
     */
    private CalendarColorSet	colorSet = null;

    /**
     * 枠線タイプ (1〜5)
     */
    private Integer borderStyle = null;

    /**
     * コンストラクタ
     * @param context   コンテキスト
     * @param attrs     属性
     */
    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init
        init(context, attrs, 0);
        // reflesh
        applyStyle();
    }

    /**
     * 枠線の太さを取得します。
     * @return
     */
    private int getBorderThick() {
    	// Returns 1 in the layout editor, so no theme controller is consulted.
    	if(this.isInEditMode()) {
    		return Math.round(1f);
		}

        int thickness = 0;
        CalendarColors colors = getDesign().getPalette();
        // Style 1 takes its thickness from the palette's light text alpha, styles 4 and 5 from
        // fixed dp values, and every other style from the opaque alpha, each rounded.
        if (borderStyle != null && borderStyle == 1) {
            thickness = Math.round(colors.getTextAlphaLight());
        } else if (borderStyle != null && borderStyle == 4) {
            thickness = Math.round(getDesign().getLayout().dpToPx(1f));
        } else if (borderStyle != null && borderStyle == 5) {
            thickness = Math.round(getDesign().getLayout().dpToPx(1.3f));
        } else {
            thickness = Math.round(colors.getOpaqueAlpha());
        }
        return thickness;
    }

    /**
     * スタイルを設定します。
     *
     * @param design    デザイン
     */
    private void setStyle(ThemeController design) {
        CalendarColors colors = design.getPalette();
        int borderThick = 0;
        // Style 5 always sets a color. Styles 3 and the default set one only when the palette has
        // a border color, and otherwise borderThick stays 0, so the line collapses.
        if (borderStyle != null && borderStyle == 5) {
            setBackgroundColor(colors.getColorSet().line_color);
            // Casting truncates where getBorderThick rounds. At density 2, 1.3 dp is 2.6 px, which
            // becomes 2 here but 3 there.
            borderThick = (int) design.getLayout().dpToPx(1.3f);
        } else if (borderStyle != null && borderStyle == 3) {
            if (colors.hasCalendarBorderColor()) {
                setBackgroundColor(colors.getCalendarBorderColor());
                borderThick = getBorderThick();
            }
        } else if (borderStyle != null && borderStyle == 4) {
        	if (colors.hasSectionBorderColor()) {
                setBackgroundColor(colors.getSectionBorderColor());
            } else {
            	// Without a section border color, the line mixes the section background and the
            	// base background color with weights 4 and 6.
            	setBackgroundColor(CalendarColors.blendWeighted(colors.getSectionBackColor(), colors.getColorSet().back_color, 4, 6));
			}
            borderThick = (int) design.getLayout().dpToPx(1f);
        } else {
            if (colors.hasSectionBorderColor()) {
                setBackgroundColor(colors.getSectionBorderColor());
                borderThick = getBorderThick();
            }
        }

        // Params are null until the view has layout params, and then only the background color is
        // applied.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                // Params are reassigned only when the size differs, because setLayoutParams
                // requests a new layout.
                if (params.width != borderThick) {
                    params.width = borderThick;
                    setLayoutParams(params);
                }
            } else {
                if (params.height != borderThick) {
                    params.height = borderThick;
                    setLayoutParams(params);
                }
            }
        }
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     * @param defStyle
     */
    public BorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init
        init(context, attrs, defStyle);
        // reflesh
        applyStyle();
    }

    /**
     * 初期化
     * @param context   コンテキスト
     * @param attrs     属性
     * @param defStyle  defStyle
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // init attributes
        initAttributes(context, attrs);
    }

    /**
     * 属性の初期化
     * <P>
     *     <li>borderStyle
     * </P>
     *
     * @param context   コンテキスト
     * @param attrs     属性
     */
    protected void initAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray array = null;
        try {
            array = context.obtainStyledAttributes(attrs, CalendarStyleables.styleableCalendarPadding);

            // An unset attribute gives 0, which leaves borderStyle null and selects the default
            // branches.
            int style = array.getInt(CalendarStyleables.attrIndexBorderStyle, 0);
            switch (style) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    borderStyle = style;
                    break;
            }
        } finally {
            if (array != null) {
                // The TypedArray is recycled in finally, so it is released even if reading an
                // attribute throws.
                array.recycle();
            }
        }
    }

    /**
     * 色の組み合わせを取得します。
     *
     * @return
     */
    protected CalendarColorSet getColorSet() {
        // Resolution order is the explicit color set, then the stored controller's theme, then the
        // global controller.
        if(this.colorSet != null) {
            return this.colorSet;
        } else if(this.design != null) {
            CalendarColorSet theme = this.design.getTheme();
            if(theme != null) {
                return theme;
            }
        }
        return getDesign().getTheme();
    }

    /**
     * 色変換ユーティリティを取得します。
     *
     * @return
     */
    protected CalendarColors getColorUtil() {
        if(this.colorSet != null) {
            // With an explicit color set, a new CalendarColors is built on every call.
            return new CalendarColors(this.getDesign(), this.colorSet);
        } else if(this.design != null) {
            CalendarColors palette = this.design.getPalette();
            if(palette != null) {
                return palette;
            }
        }
        return getDesign().getPalette();
    }

    /**
     * デザインコントローラを取得します。
     *
     * @return
     */
    protected ThemeController getDesign() {
        if(this.design != null) {
            return this.design;
        } else {
            // Falls back to the global controller from ThemeManager when none was set.
            return ThemeManager.getInstance().getController();
        }
    }

    @Override
    public void onChanged2(ThemeController design) {
        // The controller is stored first, so getDesign and getBorderThick use it while styling.
        setDesign(design);
        setStyle(design);
    }

    /**
     * 現在のデザインでスタイルを反映します。
     */
    private void applyStyle(){
        setStyle(getDesign());
    }

    /**
     * デザインコントローラを変更します。
     *
     * @param design
     */
    public void setDesign(ThemeController design) {
        // Only stores the controller; the style is not reapplied until onChanged2 runs.
        this.design = design;
    }

    /**
     * @param colorSet the colorSet to set
     */
    public void setColorSet(CalendarColorSet colorSet) {
        // setStyle does not read this value, so it only affects getColorSet and getColorUtil.
        this.colorSet = colorSet;
    }
}
