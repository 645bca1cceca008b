/*
 * Combines adapter holding, section adapting and scrollable section indexing into one contract,
 * with a callback that receives the built content view.
 */
package app.recommend;

import android.view.View;

import app.paging2.AdapterHolder;
import app.paging2.ScrollableSectionIndexer;
import app.listing.SectionAdapter;

public interface ContentView extends AdapterHolder, SectionAdapter, ScrollableSectionIndexer {
    /**
     * 構築されたContentViewを受け取る
     * @param contentView コンテントビュー
     */
    void onViewReady(View contentView);
}
