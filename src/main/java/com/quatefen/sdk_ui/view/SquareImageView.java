/*
 * An image view that always measures as a square, sized from the width or, in HEIGHT adjust mode,
 * from the height. The file, resource and URI setters, and loadUri, go through the parent's
 * load-and-relayout helpers with true as the last argument.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import app.astro.ImageLoader;

@SuppressWarnings("unused")
public class SquareImageView extends UniversalImageView {
	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// 幅（HEIGHT指定時は高さ）に合わせた正方形にする
			int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			// For example, width 300 and height 500 give 300 by 300, or 500 by 500 in HEIGHT mode.
			if (AdjustMode.HEIGHT.equals(getAdjust())) {
				w = h;
			}
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w,  View.MeasureSpec.EXACTLY);
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
		} finally {
			// Runs even if computing the size throws, in which case the original specs are passed
			// on.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	} 
	
	@Override
	public void setImageFile(File file) {
		this.loadFileAndRelayout(file, null, true);
	}

	/**
	 * @see ImageView#setImageResource(int)
	 */
	@Override
	public void setImageResource(int resId) {
		this.loadResourceAndRelayout(resId, null, true);
	}

	/**
	 * @see ImageView#setImageURI(Uri)
	 */
	@Override
	public void setImageURI(Uri uri) {
		this.loadUriAndRelayout(uri, null, true);
	}

	@Override
	public void loadUri(Uri uri, ImageLoader.DisplayListener listener) {
		// The display listener is passed on; the direct setters pass null.
		this.loadUriAndRelayout(uri, listener, true);
	}
}
