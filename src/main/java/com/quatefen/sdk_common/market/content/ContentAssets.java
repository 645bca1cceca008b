package com.quatefen.sdk_common.market.content;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import spec.CalendarOptions;
import spec.ColoredSections;
import spec.LinkSpec;
import spec.PageSpec;
import spec.UiSetSpec;
import style.FontStyle;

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
     * Keyed by string like calImages and winImages. Each key holds its own list of UiSetSpec.
     */
    public Map<String, List<UiSetSpec>> uiSets;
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
