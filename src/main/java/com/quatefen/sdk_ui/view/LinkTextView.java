/*
 * Underlines the whole text of a TextView by wrapping every non-null text in a Spannable with an
 * underline span that covers it from start to end.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * テキストを下線付きで表示するための {@link TextView}。
 */
public class LinkTextView extends TextView{

	public LinkTextView(Context context) {
		super(context);
	}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text != null) {
			// A new Spannable is built from the text, so the underline is added to a copy rather
			// than to the caller's text.
			Spannable content = Spannable.Factory.getInstance().newSpannable(text);
			UnderlineSpan underline = new UnderlineSpan();

			// Since the span is not attached yet, getSpanFlags here returns 0 and the span gets
			// default flags.
			content.setSpan(underline, 0, text.length(), content.getSpanFlags(underline));

			text = content;
			// The buffer type is forced to SPANNABLE so the underline span is kept. A null text
			// passes through unchanged.
			type = BufferType.SPANNABLE;
		}
		super.setText(text, type);
	}
}
