/*
 * Builds a table row of CellLayout cells. Each add method creates a cell through addCell, sizes it
 * with weight-based layout params and optional fixed sizes, then fills it with a text, a text pair
 * or an image. The gap between cells is kept as a right margin on every cell except the last.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.quatefen.sdk_ui.widget.CellLayout.CellOptions;

import app.astro.ChangeListener;
import app.astro.DimensionConverter;
import app.theme.ThemeController;
import app.theme.ThemeManager;

public class CellRow extends TableRow implements ChangeListener {
    private int gap;
    private int cellPadding;

    public CellRow(Context context, int gap) {
        super(context);
        DimensionConverter dc = ThemeManager.getInstance().getLayout();
        cellPadding = (int) dc.dpToPx(2);
        init(context, null);
        // This is assigned after init, which sets a 1dp default, so the caller's gap wins; onInit
        // still sees the default.
        this.gap = gap;
    }

    public CellLayout addCell(CellOptions options) {
        CellLayout cell = new CellLayout(getContext(), options);
        // 直前のセルの右側に間隔を空ける
        if (getChildCount() > 0) {
            View prev = getChildAt(getChildCount() - 1);
            LayoutParams pp = (LayoutParams) prev.getLayoutParams();
            pp.setMargins(0, 0, gap, 0);
            prev.setLayoutParams(pp);
        }
        // A zero width plus a weight makes the row split its width by weight; for example, weights
        // 1 and 2 give the second cell twice the first cell's share. A non-null width replaces the
        // zero.
        LayoutParams cellParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        if (options.weight != null) {
            cellParams.weight = options.weight;
        }
        if (options.height != null) {
            cellParams.height = options.height;
        }
        if (options.width != null) {
            cellParams.width = options.width;
        }
        if (options.minHeight != null) {
            cell.setMinimumHeight(options.minHeight);
        }
        if (options.minWidth != null) {
            cell.setMinimumWidth(options.minWidth);
        }
        cellParams.gravity = Gravity.CENTER;
        cell.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        addView(cell, cellParams);
        return cell;
    }

    /**
     * Each call builds fresh default options, so cells created here do not share an options
     * object.
     */
    public CellLayout addDefaultText(String text) {
        return addTextCell(text, CellLayout.defaults());
    }

    public CellLayout addTextCell(String text, CellOptions options) {
        CellLayout cell = addCell(options);
        cell.addText(text);
        return cell;
    }

    public CellLayout addDefaultTextPair(String text, String subtext) {
        return addTextPairCell(text, subtext, CellLayout.defaults());
    }

    public CellLayout addTextPairCell(String text, String subtext,
            CellOptions options) {
        CellLayout cell = addCell(options);
        cell.addTextPair(text, subtext);
        return cell;
    }

    public CellLayout addImageCell(String uri, CellOptions options) {
        CellLayout cell = addCell(options);
        cell.addImage(uri);
        return cell;
    }

    protected void onInit(Context context, AttributeSet attrs) {
    }

    protected void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        gap = (int) ThemeManager.getInstance().getLayout().dpToPx(1);
        onInit(context, attrs);
    }

    @Override
    public void onChanged2(ThemeController controller) {

    }
}
