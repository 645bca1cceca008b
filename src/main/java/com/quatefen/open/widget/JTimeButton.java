/*
 * Button that shows a time of day, held as minutes in an Integer and formatted by
 * DateTimeUtil.formatMinutesOfDay. initView reads the attributes, sets the default mark drawable
 * as background and starts with a null time. setMinutes stores the value and rewrites the label in
 * one step. onChanged2 forwards the theme to a background that is a ChangeListener and sets the
 * minimum width.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.widget.JButton;

import agreement.ContentViewBinder;

import app.astro.ChangeListener;
import app.astro.DateTimeUtil;
import app.astro.ViewScaler;

import app.icon.EventDrawables;

import app.theme.ThemeController;

/**
 * 時刻選択ボタン
 */
public class JTimeButton extends JButton {

    /**
     * 選択中の時刻
     */
    private Integer minutes;

    /**
     * {@inheritDoc}
     */
    public JTimeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);

        setBackgroundDrawable(EventDrawables.createDefaultMarkDrawable(context));
        setMinutes(null);
    }

    /**
     * 時刻表示文字列を取得します。
     * @return 時刻文字列
     */
    protected String getMinutesText() {
        // minutes may be null, as initView sets it, and is passed to formatMinutesOfDay as it is.
        return DateTimeUtil.formatMinutesOfDay(getContext(), minutes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChanged2(ThemeController theme) {
        super.onChanged2(theme);

        Drawable background = getBackground();
        if(background instanceof ChangeListener) {
            ((ChangeListener) background).onChanged2(theme);
        }
        final ViewScaler scaler = new ContentViewBinder();
        // The minimum width is 70dp converted by dpToPx alone, rounded to an int; no scalePx step
        // is applied here.
        setMinWidth(Math.round(scaler.dpToPx(70)));
    }

    /**
     * 時刻を設定します。
     * @param minutes 時刻（分）
     */
    public void setMinutes(final Integer minutes) {
        this.minutes = minutes;
        setText(getMinutesText(), BufferType.NORMAL);
    }

    /**
     * {@inheritDoc}
     */
    public JTimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
