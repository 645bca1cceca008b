/*
 * Sizes a view for resource images: when an adjust mode is set, onMeasure keeps one dimension and
 * computes the other from the drawable's resource image. Unlike the drawable-based sizing, the
 * image size is read from the resource itself by decoding only its bounds with BitmapFactory. If
 * the item is not a resource, or its size cannot be read, measuring falls back to the specs as
 * given.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.cache.ImageSource;

import app.util.Size2;

/**
 * リソースイメージを表示するクラス。
 * 画像サイズに基づき表示サイズを調整する機能がある。
 */
public class ResourceImageView extends UniversalImageView {
    public ResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdjustMode adjust = getAdjust();
        if(adjust == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if(AdjustMode.WIDTH.equals(adjust)) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            try {
                Drawable drawable = getDrawable();
                if(width >  0 && drawable instanceof BitmapCacheView.CacheDrawable) {
                    BitmapCacheView.CacheDrawable cacheDrawable = ((BitmapCacheView.CacheDrawable) drawable);
                    // The size is looked up from the drawable's group and item rather than from
                    // the drawable itself. As a result, the adjustment works before the bitmap is
                    // loaded.
                    Size2 size = getResourceSize(cacheDrawable.getGroup(), cacheDrawable.getItemId());
                    if(size != null) {
                        int w = size.getWidth();
                        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                                Math.round((width / (float)w) * size.getHeight()), View.MeasureSpec.EXACTLY
                        );
                    }
                }
            } finally {
                // Placed in finally so the superclass always records the measured size, even if
                // the lookup throws. For example, a width of 300 with a 600x400 resource gives a
                // height of 200.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if(AdjustMode.HEIGHT.equals(adjust)) {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            try {
                Drawable drawable = getDrawable();
                if(height >  0 && drawable instanceof BitmapCacheView.CacheDrawable) {
                    BitmapCacheView.CacheDrawable cacheDrawable = ((BitmapCacheView.CacheDrawable) drawable);
                    Size2 size = getResourceSize(cacheDrawable.getGroup(), cacheDrawable.getItemId());
                    if(size != null) {
                        int h = size.getHeight();
                        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                                Math.round((height / (float)h) * size.getWidth()), View.MeasureSpec.EXACTLY
                        );
                    }
                }
            } finally {
                // For example, a height of 150 with a 400x300 resource gives a width of 200.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 表示サイズ情報を取得する。
     * @param group イメージ集合
     * @param item アイテムID
     * @return 画像のサイズ
     */
    public Size2 getResourceSize(ImageSource group, ImageSource.ImageItem item) {
        // The header is decoded again on every call, because nothing is cached. getResourceId
        // returns -1 for an item that does not name a resource, and then the result is null.
        Size2 size = null;
        int resId;
        if((resId = ImageSource.ResourceImageKey.getResourceId(item)) != -1) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true; // デコードは行わない。画像サイズ情報取得
            BitmapFactory.decodeResource(getResources(), resId, option);
            int width = option.outWidth;
            int height = option.outHeight;
            // A failed bounds decode leaves non-positive dimensions, so the result stays null
            // instead of holding a 0 that would later be used as a divisor.
            if(width > 0 && height > 0) {
                size = new Size2(width, height);
            }
        }
        return size;
    }
}
