package com.quatefen.sdk_common.market.content;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import assets.CalendarOptions;
import assets.ColoredSections;
import assets.FontStyle;
import assets.LinkSpec;
import assets.PageSpec;
import assets.UiSetItem;

/**
 * Content Json オブジェクト.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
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
    @JsonIgnore
    public static final String DEFAULT_ITEM_KEY = "free";
}
