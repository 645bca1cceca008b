/*
 * Spinner adapter whose row text comes from the abstract formatItem and whose views are styled
 * from the current theme on every bind. getView and getDropDownView both go through bindView, each
 * with its own layout resource. bindView inflates or reuses the view, finds its TextView, sets the
 * text, scales the view, and applies typeface and color. When the TextView is a ChangeListener,
 * the view is left to style itself.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.astro.ViewScaler;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import java.util.List;

public abstract class TextArrayAdapter<T> extends ArrayAdapter<T> {
  private int textViewId = 0;

  private int viewResId;
  
  private int dropDownResId;
  
  private LayoutInflater inflater;

  public TextArrayAdapter(Context context) {
    super(context, android.R.layout.simple_spinner_dropdown_item);
    super.setDropDownViewResource(android.R.layout.simple_selectable_list_item);

    init(context);
  }

  public TextArrayAdapter(Context context, T[] objects) {
    super(context, android.R.layout.simple_spinner_dropdown_item, objects);
    super.setDropDownViewResource(android.R.layout.simple_selectable_list_item);

    init(context);
  }
  
  public TextArrayAdapter(Context context, List<T> data) {
    super(context, android.R.layout.simple_spinner_dropdown_item, data);
    super.setDropDownViewResource(android.R.layout.simple_selectable_list_item);

    init(context);
  }

  public View getDropDownView(int position, View convertView,
      ViewGroup parent) {
    return bindView(position, convertView, parent, dropDownResId);
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    return bindView(position, convertView, parent, viewResId);
  }
  
  /**
   * Styling runs on every bind, not only on inflate, so recycled views also pick up the current
   * theme's typeface and color.
   */
  private View bindView(int position, View convertView, ViewGroup parent,
      int resId) {
    View view;
    // 生成済みのViewが無ければこのタイミングでInflateする！
    if (convertView == null) {
      view = inflater.inflate(resId, parent, false);
    } else {
      view = convertView;
    }
    
    TextView textView = findTextView(view);
    T item = getItem(position);
    textView.setText(formatItem(position, item));
    ThemeController controller = ThemeManager.getInstance().getController();
    ViewScaler.scaleViewWithSpec(view, controller);
    if(textView instanceof ChangeListener) {
      // テキストビューが自前の処理を行う場合はチェンジリスナーに任せる
    } else {
      final CalendarColors palette = controller.getPalette();
      ColorSet theme = controller.getTheme();
      Typeface tf = controller.getTypeface();
      textView.setIncludeFontPadding(false);
      textView.getPaint().setSubpixelText(true);
      textView.setTypeface(tf);
      FontInfo fontSet = controller.getFontSet();
      // A null font set leaves the paint's fake-bold setting as it was.
      if(fontSet != null) {
        textView.getPaint().setFakeBoldText(fontSet.bold);
      }
      textView.setTextColor(theme.title_color);
    }
    return view;
  }
  
  /**
   * textViewId is 0 after init and no code in this class sets it to anything else, so the whole
   * inflated view must be a TextView; otherwise the cast fails and an IllegalStateException is
   * thrown.
   */
  private TextView findTextView(View view) {
    // リソースIDが未指定（0）であれば渡されたリソースはTextViewそのものと解釈する
    // リソースIDが指定されていればView配下からTextViewを検索する
    try {
      if (textViewId == 0) {
        return (TextView) view;
      } else {
        return (TextView) view.findViewById(textViewId);
      }
    } catch (ClassCastException e) {
      Log.e("ArrayAdapter",
          "You must supply a resource ID for a TextView");
      throw new IllegalStateException(
          "ArrayAdapter requires the resource ID to be a TextView",
          e);
    }
  }

  private void init(Context context) {
    // The inflater comes from the context given at construction and is used for every newly
    // inflated view.
    inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // These are the same layouts given to ArrayAdapter in each constructor; bindView reads them
    // from these fields.
    viewResId = android.R.layout.simple_spinner_dropdown_item;
    dropDownResId = android.R.layout.simple_selectable_list_item;
    textViewId = 0;
  }

  @Override
  @Deprecated
  public void setDropDownViewResource(int resource) {
    super.setDropDownViewResource(resource);
  }
  
  /**
   * Returns the text shown for the item at position, used for both the closed spinner and its
   * drop-down list.
   */
  public abstract String formatItem(int position, T item);
}
