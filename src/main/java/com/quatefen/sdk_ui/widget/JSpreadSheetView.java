/*
 * A TableLayout that separates its rows with gaps one line width tall. Each call to addRow gives
 * the row before the new one a bottom margin of lineWidth. onChanged2 sets the view's own
 * background to the palette's section border color, so the gaps show that color as dividing lines.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.astro.ChangeListener;

import app.astro.CalendarColors;

/**
 * エリアをセルで区切る線を引くレイアウトVIEW
 */
public class JSpreadSheetView extends TableLayout implements ChangeListener {
    /**
     * 線の幅
     */
    private int lineWidth;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs 属性
     */
    public JSpreadSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Viewを初期化する。
     * @param context コンテキスト
     * @param attrs 属性
     */
    protected void initialize(Context context, AttributeSet attrs) {
        // The line width is 1 dp converted to pixels and truncated to an int.
        this.lineWidth = (int)ThemeManager.getInstance().getLayout().dpToPx(1f);
        applyPadding(context, attrs);
    }

    protected void applyPadding(Context context, AttributeSet attrs) {
        // Padding is applied only when an attribute set is given.
        if(attrs==null) return;
        int padding = (int)ThemeManager.getInstance().getLayout().dpToPx(1f);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * 一行分のセルを追加する
     */
    public CellRow addRow() {
        CellRow row = new CellRow(getContext(), lineWidth);
        // The margin goes on the previous last row, so after three calls rows 0 and 1 have a
        // bottom margin and row 2, the newest, has none.
        if(getChildCount() > 0) {
            View prev = getChildAt(getChildCount() - 1);
            LayoutParams lp = (LayoutParams) prev.getLayoutParams();
            lp.setMargins(0, 0, 0, lineWidth);
            prev.setLayoutParams(lp);
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * 複数行のセルを追加する
     * @param rows 追加分の行数
     */
    public void addRows(int rows) {
        // A zero or negative count adds nothing.
        for(int i=0; i<rows; i++) {
            addRow();
        }
    }

    /**
     * 行を取得する
     */
    public CellRow[] getRows() {
        int count = getChildCount();
        CellRow[] rows = new CellRow[count];
        for(int i=0; i<count; i++) {
            // Every child must be a CellRow; any other child makes this cast throw
            // ClassCastException.
            rows[i] = (CellRow)getChildAt(i);
        }
        return rows;
    }

    /**
     * 線の幅を取得する
     */
    public int getLineWidth() {
        return lineWidth;
    }

    @Override
    public void onChanged2(ThemeController object) {
        CalendarColors palette = object.getPalette();
        object.getTheme();
        this.setBackgroundColor(palette.getSectionBorderColor());
    }
}
