package com.quatefen.sdk_ui.widget;

/**
 * アイテム数を算出する
 */
public interface ItemCounter {

    /**
     * データアイテムの数を算出する
     * @return アイテム数
     */
    int count();

}
