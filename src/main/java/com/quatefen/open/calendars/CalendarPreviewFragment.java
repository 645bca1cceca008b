/*
 * Shows a preview of a calendar's color set and font. A caller builds it with newInstance, which
 * puts the calendar extension into the arguments. onCreateView looks up the layout's widgets and
 * takes the extension from the saved state on recreation, or from the arguments otherwise. It then
 * hands the extension to bindPreview, which resolves the color set and font from their registries
 * and applies them to the whole view tree. The extension is kept in a field so onSaveInstanceState
 * can write it back under the same key, and the cancel button closes the preview.
 */
package com.quatefen.open.calendars;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JFooterBorder;
import com.quatefen.sdk_ui.widget.JFooterLayout;
import com.quatefen.sdk_ui.widget.JHeaderBorder;
import com.quatefen.sdk_ui.widget.JHeaderLayout;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.JThemeLayout;

import agreement.ContentViewBinder;

import app.base.BaseFragment;

import app.theme.CalendarColorSet;
import app.theme.ColorSetEntry;
import app.theme.ColorSetRegistry;
import app.theme.FontInfo;
import app.theme.FontManager;
import app.theme.PresetTheme;

/**
 * テーマセットのプレビュー。
 */
public class CalendarPreviewFragment extends BaseFragment implements View.OnClickListener {
    // ヘッダ
    private JHeaderLayout headerLayout;
    private JFooterLayout footerLayout;
    private JHeaderBorder headerBorder;
    private JFooterBorder footerBorder;
    // メイン
    private JThemeLayout themeLayout;
    private JTextView headerTitle;
    private JTextView testText;
    private JButton testButton;
    private JCheckBox testCheck;
    private JRadioButton testRadio;
    // ボタン
    private JButton cancelButton;

    // データ
    private ViewQuatefenCalendarExt calendarExtension;

    /**
     * テーマセットをプレビューに適用します。
     * @param view ルートビュー
     * @param calendarExt カレンダー拡張属性
     */
    private void bindPreview(View view, ViewQuatefenCalendarExt calendarExt) {
        // Without an extension or a style there is nothing to preview, so the view keeps the look
        // its layout gives it.
        if(calendarExt==null) return;
        ViewQuatefenCalendarExt.Style style = calendarExt.style;
        if(style==null) return;

        // colorSet stays null when colorSetId is empty or when no registry entry has that id, and
        // that null is passed to PresetTheme unchanged.
        CalendarColorSet colorSet = null;
        if(!TextUtils.isEmpty(style.colorSetId)) {
            // 引数に従い同じ配色セットクラスを見つけてセットする
            for(ColorSetEntry entry : ColorSetRegistry.getInstance().getEntries()) {
                // Only the first entry whose id matches is loaded. loadTheme receives the hosting
                // activity, which is available here because bindPreview is called from
                // onCreateView.
                if(entry.id.equals(style.colorSetId)) {
                    colorSet = entry.loadTheme(getActivity());
                    break;
                }
            }
        }

        FontInfo fontInfo = null;
        if(!TextUtils.isEmpty(style.fontId)) {
            // 引数に従い同じ書体を見つけてセットする
            for(FontInfo font : FontManager.getInstance().getFonts()) {
                // Takes the first font whose non-empty name equals fontId, so fonts without a name
                // are never matched by name. For example, fontId "serif" selects a font named
                // "serif"; if no font has that name, fontInfo stays null.
                if( (font.isSystemFont() && TextUtils.isEmpty(style.fontId))
                        || (!TextUtils.isEmpty(font.name) && font.name.equals(style.fontId)) ) {
                    fontInfo = font;
                    break;
                }
            }
        }

        // プレビューの適用
        ContentViewBinder.scaleViewWithSpec(view
                , new PresetTheme(view.getContext(), colorSet, fontInfo)
        );
    }

    /**
     * インスタンスの生成
     *
     * @param calendarExt カレンダー拡張属性
     * @return インスタンス
     */
    public static CalendarPreviewFragment newInstance(
            Fragment targetFragment, ViewQuatefenCalendarExt calendarExt) {
        // The extension is stored as a Parcelable under the same key that onCreateView and
        // onSaveInstanceState use, so all three must keep the same key string.
        Bundle args = new Bundle();
        args.putInt("title", R.string.preview);
        args.putParcelable("arg_quatefen_calendar_extension", calendarExt);

        final CalendarPreviewFragment fragment = new CalendarPreviewFragment();
        // The target fragment is recorded with request code 0, and this class sends it no result.
        fragment.setTargetFragment(targetFragment, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 状態保存
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Nothing is written when no extension was loaded. onCreateView then finds no key on
        // recreation and leaves the field null.
        if(this.calendarExtension != null) {
            state.putParcelable("arg_quatefen_calendar_extension", this.calendarExtension);
        }
    }

    /**
     * タッチ・イベント。
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click is ignored instead of
        // throwing.
        switch(v==null ? -1 : v.getId()) {
            case R.id.cancel :{
                // キャンセルボタン
                this.onDismiss(getDialog());
            } break;
        }
    }

    /**
     * ビューの生成
     * @param inflater ビューのインフレータ
     * @param container 親ビュー
     * @param savedInstanceState 保存された状態
     *
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot means the container only supplies layout parameters, and
        // the fragment machinery attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_calendar_preview, container, false);
        final Bundle arguments = getArguments();

        // ヘッダの設定
        this.headerLayout = (JHeaderLayout)view.findViewById(R.id.header);
        this.footerLayout = (JFooterLayout)view.findViewById(R.id.footer);
        this.headerBorder = (JHeaderBorder)view.findViewById(R.id.hr_header);
        this.footerBorder = (JFooterBorder)view.findViewById(R.id.hr_footer);
        // タイトルの設定
        this.themeLayout = (JThemeLayout)view.findViewById(R.id.theme);
        this.headerTitle = (JTextView)view.findViewById(R.id.header_title);
        // プレビュー用タイトルの設定
        this.testText = (JTextView)view.findViewById(R.id.test_text);
        this.testButton = (JButton)view.findViewById(R.id.test_button);
        this.testCheck = (JCheckBox)view.findViewById(R.id.test_check);
        this.testRadio = (JRadioButton)view.findViewById(R.id.test_radio);
        // 定義ボタンの設定
        this.cancelButton = (JButton)view.findViewById(R.id.cancel);
        // The fragment is the listener, so cancel clicks reach onClick.
        this.cancelButton.setOnClickListener(this);

        // 保存された状態の遷移、引数からの遷移
        if(savedInstanceState!=null) {
            // On recreation only the saved state is read. If it lacks the key, the arguments are
            // not consulted and the extension stays null, so bindPreview does nothing.
            if(savedInstanceState.containsKey("arg_quatefen_calendar_extension")) {
                // 拡張属性情報
                this.calendarExtension = savedInstanceState.getParcelable("arg_quatefen_calendar_extension");
            }
        } else {
            // 引数からの復元
            if(arguments!=null) {
                if(arguments.containsKey("arg_quatefen_calendar_extension")) {
                    // 拡張属性情報
                    this.calendarExtension = arguments.getParcelable("arg_quatefen_calendar_extension");
                }
            }
        }

        // テーマセットをプレビューにセット
        bindPreview(view, this.calendarExtension);
        // The view is returned after bindPreview has styled it, so the first frame already shows
        // the previewed theme.
        return view;
    }

    @Override
    public boolean isCancelable() {
        // Reports the preview as not cancelable; the way out is the cancel button handled in
        // onClick.
        return false;
    }
}
