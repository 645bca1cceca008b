package com.quatefen.open.widget;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * 全項目選択可能Adapter.
 */
public class AllItemsEnabledAdapter extends SectionedViewAdapter {

    /**
     * {@inheritDoc}
     */
    public AllItemsEnabledAdapter(Context context, final List<View> items) {
        super(context, items);
    }

    /**
     * すべての項目が選択可能です。
     * @return true
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Unlike the parent, every row can be selected and clicked.
        return true;
    }

    /**
     * {@inheritDoc}
     * @return 常に有効な場合、true
     */
    @Override
    public boolean isEnabled(int position) {
        // isEnabledAt is not overridden, so getHeaderView still passes false when setting the row
        // height.
        return true;
    }
}
