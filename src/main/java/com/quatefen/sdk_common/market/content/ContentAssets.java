package com.quatefen.sdk_common.market.content;

import java.util.List;
import java.util.Map;

import o0.m_2;
import o0.n_2;
import o0.p_2;

import assets.CalendarOptions;
import assets.ColoredSections;
import assets.FontStyle;
import assets.LinkSpec;
import assets.PageSpec;
import assets.UiSetItem;

/**
 * Content Json オブジェクト.
 */
@n_2(ignoreUnknown = true)
@p_2(p_2.a_2.NON_NULL)
public class ContentAssets {
    /** Calコンテンツ */
    public Map<String, List<ColoredSections>> calImages;
    /** Winコンテンツ */
    public Map<String, List<PageSpec>> winImages;
    /**
     * Keyed by string like calImages and winImages. Each key holds its own list of UiSetItem.
     */
    public Map<String, List<UiSetItem>> uiSets;
    /** systemicons */
    public Map<String, FontStyle> systemicons;
    /** カレンダー基本設定 */
    public CalendarOptions properties;
    /** リンク */
    public List<LinkSpec> links;

    /** デフォルトアイテムキー */
    @m_2
    public static final String DEFAULT_ITEM_KEY = "free";
}
