/*
 * Button that shows a Date as text formatted by DateTimeUtil.formatFullDate and restyles itself on
 * theme changes. initView reads the attributes, sets the default mark drawable as background and
 * shows the current date. setDate stores the value and rewrites the label in the same call, so the
 * date and the text change together. onChanged2 passes the theme on to the background when that
 * drawable is itself a ChangeListener, then resets the minimum width.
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

import java.util.Date;

/**
 * 日付選択ボタン
 */
public class JDateButton extends JButton {

    /**
     * 選択中の日付
     */
    private Date date;

    /**
     * {@inheritDoc}
     */
    public JDateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);

        setBackgroundDrawable(EventDrawables.createDefaultMarkDrawable(context));
        setDate(new Date());
    }

    /**
     * 日付表示文字列を取得します。
     * @return 日付文字列
     */
    protected String getDateText() {
        // A null date gives an empty label without calling the formatter, so setDate(null) clears
        // the text.
        return date == null ? "" : DateTimeUtil.formatFullDate(getContext(), date);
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
        // 120dp is converted by dpToPx, passed through scalePx, and Math.round turns the float
        // result into the int that setMinWidth takes.
        setMinWidth(Math.round(scaler.scalePx(scaler.dpToPx(120))));
    }

    /**
     * 日付を設定します。
     * @param date 日付
     */
    public void setDate(final Date date) {
        this.date = date;
        setText(getDateText(), BufferType.NORMAL);
    }

    /**
     * {@inheritDoc}
     */
    public JDateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
