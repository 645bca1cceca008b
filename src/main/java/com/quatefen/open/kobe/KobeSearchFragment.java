/*
 * Shows search conditions as rows of tabs or a keyword field, plus a list of matching events, and
 * passes every user action to a KobeSearchPresenter created in onCreate. The presenter answers
 * through the KobeSearchView methods: applyCondition and restoreCondition rebuild or refresh one
 * row per condition type, and showSearchResults fills the list. The latest condition is kept in a
 * field, saved with the instance state and searched again on onStart and when a sync-finished
 * broadcast arrives. The match-all filter flag is passed between screens through
 * EventActionManager: onDestroy writes it when the activity finishes, and onCreate reads it.
 */
package com.quatefen.open.kobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseFragment2;
import app.calendar.view2.EventItem;
import app.util.CompareUtils;
import app.event.recur.EventTimeRange;
import app.theme.ThemeManager;
import app.listing.KeyboardVisibilityListener;
import agreement.AppUtils;
import agreement.ContentViewBinder;

import com.quatefen.agenda.R;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JToggleButton;
import com.quatefen.sdk_ui.widget.JTabPanel;
import com.quatefen.sdk_ui.widget.JTextView;

import search.KobeSearchContract;
import search.KobeSearchView;
import search.EventActionManager;
import search.SearchResultAdapter;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 検索条件と検索結果を表示するフラグメント
 */
public class KobeSearchFragment extends BaseFragment2 implements KobeSearchView, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Bundle key for the condition, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String KEY_CONDITION = "condition";

    private LinearLayout conditionContainer;
    private ListView searchList;
    private JCheckBox ignoreFinishedCheck;
    private JButton timetableButton;
    private JButton closeButton;
    /**
     * Created in onCreate and set to null in onDestroy, so it can only be used between those two
     * callbacks.
     */
    private KobeSearchContract presenter;
    private SearchResultAdapter adapter;
    /**
     * Latest condition given by the presenter or restored from state; while it is null, onStart
     * and the saved state carry no condition.
     */
    private KobeSearchCondition condition;
    private FinishSyncReceiver receiver;
    /**
     * Created in onCreate, attached in onViewCreated, detached in onDestroyView and cleared in
     * onDestroy; onBackPressed asks it whether the keyboard is showing.
     */
    private KeyboardVisibilityListener helper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh start lets the presenter build the condition; a recreated screen restores the
        // one saved in onSaveInstanceState. The presenter is created in onCreate, which must run before this.
        if (savedInstanceState == null) {
            presenter.onSearchRequested();
        } else {
            condition = savedInstanceState.getParcelable(KEY_CONDITION);
            presenter.onConditionChanged(condition);
        }
    }

    /**
     * Builds one row for a condition type and appends it to conditionContainer; the kind of the
     * first item picks the layout. For an unknown item kind, an empty array or a null inflater,
     * nothing is added, and updateConditionView checks the child count to detect this.
     */
    private void initConditionView(int type, KobeSearchConditionItem[] conditionItems) {
        // nullの場合は何もしない
        if (conditionItems==null || conditionItems.length<=0) {
            return;
        }

        // スタイル:コンテキスト
        final Resources res = getResources();
        res.getDisplayMetrics();

        // レイアウト
        LayoutInflater inflater = getLayoutInflater();
        if (inflater==null) {
            return;
        }
        int resource = 0;
        // Only the first element is checked, and every later item is cast to the same kind, so an
        // array must hold one kind of item.
        if(conditionItems[0] instanceof TabKobeSearchConditionItem) {
            resource = R.layout.item_kobe_search_condition_tag;
        } else if(conditionItems[0] instanceof KeywordKobeSearchConditionItem) {
            resource = R.layout.item_kobe_search_condition_text;
        } else {
            return;
        }

        // ビュー生成
        final View container = inflater.inflate(resource, conditionContainer, false);
        // The type stored here is how updateConditionView, getConditionIndex and the keyword
        // watcher map a view back to its condition type.
        container.setTag(R.id.vtag_content_id, Integer.valueOf(type));
        final TextView title = (JTextView) container.findViewById(R.id.condition_title_text);
        // タイトル設定
        title.setText(getConditionTitle(type));

        ViewGroup wordContainer = null;
        if(conditionItems[0] instanceof TabKobeSearchConditionItem) {
            // リセットボタン
            JButton reset = (JButton) container.findViewById(R.id.condition_all_button);
            reset.setOnClickListener(this);

            LinearLayout panel = (JTabPanel) container.findViewById(R.id.condition_tag_group);

            // タブボタンの生成
            Context context = getContext();
            for (final KobeSearchConditionItem item : conditionItems) {
                JToggleButton tab = new JToggleButton(context);
                // Every tab shares this id so that onClick sends all of them to onTabClicked; the
                // item kept in the vtag_content_data tag tells them apart.
                tab.setId(R.id.tab_search);
                tab.setBackColorType(2);
                tab.setText(item.getLabel());
                // The size is already in pixels, so COMPLEX_UNIT_PX stops a second scaling by
                // screen density.
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.kobe__text_size_large));
                tab.setMinWidth(res.getDimensionPixelSize(R.dimen.kobe__search_list_condition_tag_width_min));
                tab.setSelected(((TabKobeSearchConditionItem) item).isSelected());
                tab.setOnClickListener(this);
                tab.setTag(R.id.vtag_content_data, item);
                panel.addView(tab);

                // A view made by its constructor has no LayoutParams until it is added to a
                // parent, so the height can only be set after addView.
                tab.getLayoutParams().height = (int) res.getDimension(R.dimen.kobe__search_list_condition_tag_height);
            }
        } else if(conditionItems[0] instanceof KeywordKobeSearchConditionItem) {
            wordContainer = (ViewGroup) container.findViewById(R.id.search_word_container);

            // テキストの設定
            final JEditText wordText = (JEditText) container.findViewById(R.id.search_word);
            KeywordKobeSearchConditionItem keywordItem = (KeywordKobeSearchConditionItem)conditionItems[0];
            wordText.setText(keywordItem.getKeyword());
            // On each edit the watcher finds the condition_text ancestor, reads its type tag and
            // sends the new text to the presenter.
            wordText.addTextChangedListener(new ConditionTextWatcher(KobeSearchFragment.this, wordText));
            wordText.setMaxLines(1);
            wordText.setSingleLine(true);
            wordText.setImeOptions(EditorInfo.IME_ACTION_GO);
            wordText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        conditionContainer.addView(container);
        ContentViewBinder.scaleView(container);
        container.setBackgroundColor(ThemeManager.getInstance().getPalette().getBackColor());
        title.setTextColor(ThemeManager.getInstance().getPalette().getTextColor());

        // Only keyword rows set wordContainer, so tab rows skip this background.
        if (wordContainer != null) {
            // 単語検索コンテナに背景色設定
            wordContainer.setBackgroundColor(ThemeManager.getInstance().getTheme().back_color);
        }
    }

    /**
     * 指定種別の検索条件ビューを現在の条件に合わせて更新する
     */
    private void updateConditionView(int type, KobeSearchConditionItem[] conditionItems) {
        // 種別に対応するビューを探す
        int childCount = conditionContainer.getChildCount();
        View container = null;
        // The loop does not break, so if several rows share a type, the last one is updated.
        for (int i = 0; i < childCount; i++) {
            View child = conditionContainer.getChildAt(i);
            Object tag = child.getTag(R.id.vtag_content_id);
            if (tag instanceof Integer && ((Integer) tag).intValue() == type) {
                container = child;
            }
        }
        if (container == null) {
            // まだ無ければ生成し、生成できた場合のみ更新する
            int countBefore = conditionContainer.getChildCount();
            initConditionView(type, conditionItems);
            if (conditionContainer.getChildCount() > countBefore) {
                // The second call finds the row that was just added, so the recursion stops after
                // one level; if nothing was added, the method returns instead of looping.
                updateConditionView(type, conditionItems);
            }
            return;
        }
        if (conditionItems != null && conditionItems.length != 0) {
            if (conditionItems[0] instanceof TabKobeSearchConditionItem) {
                LinearLayout panel = (JTabPanel) container.findViewById(R.id.condition_tag_group);
                if (panel == null) {
                    return;
                }
                int tabCount = panel.getChildCount();
                boolean anySelected = false;
                // Tabs and items are matched by position, so the array must keep the order the
                // tabs were created in and hold at least as many entries as there are tabs.
                for (int i = 0; i < tabCount; i++) {
                    Button tab = (JToggleButton) panel.getChildAt(i);
                    TabKobeSearchConditionItem item = (TabKobeSearchConditionItem) conditionItems[i];
                    tab.setSelected(item.isSelected());
                    // Example: selections [false, true, false] give true, which hides the title
                    // and shows the reset button.
                    anySelected |= item.isSelected();
                }
                // 選択中はタイトルの代わりにリセットボタンを表示する
                View title = container.findViewById(R.id.condition_title_text);
                if (title != null) {
                    // INVISIBLE rather than GONE keeps the space of the hidden view, so the row
                    // does not change size when title and reset button swap.
                    title.setVisibility(anySelected ? View.INVISIBLE : View.VISIBLE);
                }
                View reset = container.findViewById(R.id.condition_all_button);
                if (reset != null) {
                    reset.setVisibility(!anySelected ? View.INVISIBLE : View.VISIBLE);
                }
            } else if (conditionItems[0] instanceof KeywordKobeSearchConditionItem) {
                EditText wordText = (JEditText) container.findViewById(R.id.search_word);
                if (wordText == null) {
                    return;
                }
                KeywordKobeSearchConditionItem keywordItem = (KeywordKobeSearchConditionItem) conditionItems[0];
                // Text is only set when it differs, because setText fires the TextWatcher again;
                // typing "ab" comes back from the presenter as "ab", so nothing is reset and the
                // edit does not loop.
                if (!CompareUtils.isEqual(keywordItem.getKeyword(), wordText.getText().toString())) {
                    int selectionStart = wordText.getSelectionStart();
                    wordText.setText(keywordItem.getKeyword());
                    // The cursor is clamped to the new length; a cursor at 5 with a new keyword
                    // "abc" goes to 3.
                    wordText.setSelection(Math.min(selectionStart, wordText.length()));
                }
            }
            return;
        }
        // 条件項目が無ければビューを取り除く
        conditionContainer.removeView(container);
    }

    /**
     * Views without a condition item in their tag are ignored; the type comes from the enclosing
     * row and falls back to 0.
     */
    private void onTabClicked(View button) {
        // 選択状態の更新
        final Object item = button.getTag(R.id.vtag_content_data);
        if (!(item instanceof KobeSearchConditionItem)) {
            return;
        }
        KobeSearchConditionItem conditionItem = (KobeSearchConditionItem) item;
        int type = getConditionIndex(button);

        presenter.onItemSelected(type, conditionItem);
    }

    /**
     * 指定IDを持つ最も近い先祖ビューを取得する
     */
    private View findAncestorWithId(View view, int ancestorId) {
        // The view itself counts as a match before its parents are searched.
        if(view.getId() == ancestorId) {
            return view;
        }
        ViewParent parent = view.getParent();
        // Reaching a parent that is not a View, such as the window root, ends the search with
        // null.
        if(!(parent instanceof View)) {
            return null;
        }
        return findAncestorWithId((View)parent, ancestorId);
    }

    /**
     * Resolves the type of the row holding a tab or reset button through its condition_tag
     * ancestor; with no such ancestor or no Integer tag, 0 is returned.
     */
    private int getConditionIndex(View view) {
        View container = findAncestorWithId(view, R.id.condition_tag);
        if(container == null) {
            return 0;
        }
        Object type = container.getTag(R.id.vtag_content_id);
        if(!(type instanceof Integer)) {
            return 0;
        }
        return (int) type;
    }

    /**
     * 検索条件のタイトルを取得する
     */
    private CharSequence getConditionTitle(int type) {
        // Types 1, 2 and 3 get the date, area and genre titles; any other value, including the
        // fallback 0, gets the remaining title string.
        switch (type) {
            case 1:
                return getString(R.string.kobe__search_condition_kind_title_date);
            case 2:
                return getString(R.string.kobe__search_condition_kind_title_area);
            case 3:
                return getString(R.string.kobe__search_condition_kind_title_genle);
            default:
                return getString(R.string.kobe__search_condition_kind_title_title);
        }
    }

    @Override
    public void onStop() {
        // The presenter is told before super.onStop runs.
        presenter.onStop();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // helper was created in onCreate, which runs before onViewCreated.
        helper.attach(getActivity());

        ignoreFinishedCheck.setTextColor(ThemeManager.getInstance().getPalette().getTextColor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_kobe_search, container, false);
        this.conditionContainer = (LinearLayout) view.findViewById(R.id.condition);
        this.searchList = (ListView) view.findViewById(R.id.search_list);
        this.ignoreFinishedCheck = (JCheckBox) view.findViewById(R.id.ignore_finished_events_check);
        this.timetableButton = (JButton) view.findViewById(R.id.timetable_button);
        this.closeButton = (JButton) view.findViewById(R.id.close);

        // リストの設定
        this.searchList.setAdapter(adapter);
        this.searchList.setOnItemClickListener(this);
        this.searchList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Moving focus to the list, for example away from the keyword field, hides the
                // soft keyboard.
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        // Eventlisnter設定
        ignoreFinishedCheck.setOnClickListener(this);
        timetableButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        helper.detach();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 現状の検索条件を保存する
        outState.putParcelable(KEY_CONDITION, condition);
    }

    @Override
    public void onStart() {
        super.onStart();

        // 検索条件のタグ群を再設定する
        if (condition != null) {
            // Runs on every start, including the return from the event detail screen, so results
            // are searched again with the kept condition.
            presenter.startSearch(condition);
        }
    }

    @Override
    public void onDestroy() {
        helper = null;
        if (receiver != null) {
            // The receiver is unregistered while getContext still returns the host, which
            // unregister needs.
            receiver.unregister();
        }
        // Any running search is cancelled before the presenter reference is dropped.
        presenter.cancelSearch();
        presenter = null;

        // The match-all flag is saved to the shared manager only when the activity is finishing,
        // and onCreate reads it back for the next instance. condition must be non-null here.
        if (getActivity().isFinishing()) {
            EventActionManager.getInstance().setMatchAll(condition.isMatchAll());
        }
        super.onDestroy();
    }

    @Override
    public void openEventDetail(int position, EventItem eventItem) {
        // The detail screen gets the event source, sort key and start time as extras.
        EventTimeRange et = eventItem.event;
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        intent.putExtra("service_type", et.source);
        intent.putExtra("id", et.sortKey);
        intent.putExtra("selected_date", et.beginMillis);
        startActivityForResult(intent, 19);
    }

    @Override
    public void restoreCondition(KobeSearchCondition condition) {
        this.condition = condition;
        // Each type is created or refreshed; a type whose item array is empty has its row removed.
        for(Integer type: condition.getTypes()) {
            updateConditionView(type, this.condition.getItemsArray(type));
        }
        // setChecked does not fire the box's OnClickListener, so setting the state here does not
        // send onFilterToggled back to the presenter.
        ignoreFinishedCheck.setChecked(this.condition.isMatchAll());
    }

    @Override
    public void applyCondition(KobeSearchCondition condition) {
        this.condition = condition;
        // Works the same way as restoreCondition: the condition is stored, every type's row is
        // refreshed and the check box is synced.
        for(Integer type: condition.getTypes()) {
            updateConditionView(type, this.condition.getItemsArray(type));
        }
        ignoreFinishedCheck.setChecked(this.condition.isMatchAll());
    }

    @Override
    public void showSearchResults(List<EventItem> results) {
        // The list is replaced, not extended; notifyDataSetChanged makes the ListView redraw the
        // new items.
        adapter.clearItems();
        adapter.addItems(results);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(String message) {
        // The message string is passed as given to AppUtils.launchUri with the activity.
        AppUtils.launchUri(getActivity(), message);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through the ListView, so header rows are allowed for; rows that
        // are not EventItem are ignored.
        Object item = searchList.getItemAtPosition(position);
        if(item instanceof EventItem) {
            presenter.onResultSelected(position, (EventItem)item);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        switch (v==null ? -1 : v.getId()) {
            case R.id.tab_search:
                onTabClicked(v);
                break;
            case R.id.condition_all_button:
                // The reset button's type is found through its row, the same way as for tabs.
                int type = getConditionIndex(v);
                presenter.onItemRemoved(type);
                break;
            case R.id.ignore_finished_events_check:
                // By the time the click listener runs the box has already toggled, so isChecked
                // gives the new state.
                presenter.onFilterToggled(ignoreFinishedCheck.isChecked());
                break;
            case R.id.timetable_button:
                presenter.onTagClicked();
                break;
            case R.id.close:
                presenter.onOpenSettings();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With the keyboard open, Back only hides it; the next Back press finishes the activity.
        if (helper.isKeyboardOpen()) {
            // 表示されているソフトキーボードを隠す
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } else {
            // バックキーは画面を閉じるのと同義
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository gets the application context, which outlives this fragment.
        EventSearchRepository repository = new EventSearchRepository(getContext().getApplicationContext());

        String url = getString(R.string.kobe__url_timetable);
        String dateFormat = getString(R.string.kobe__search_condition_kind_title_date_format);
        String[] calendarIds = getResources().getStringArray(R.array.kobe__search_calendar_ids);
        String[] areas = getResources().getStringArray(R.array.kobe__search_condition_areas);
        String[] genles = getResources().getStringArray(R.array.kobe__search_condition_genres);

        // The initial filter state comes from what onDestroy stored when the previous screen finished.
        boolean acceptFilter = EventActionManager.getInstance().isMatchAll();
        presenter = new KobeSearchPresenter(this, repository, url, dateFormat, calendarIds, areas, genles, acceptFilter);

        // Created before onCreateView, which attaches it to the list.
        adapter = new SearchResultAdapter(getContext());

        // The receiver is registered with the context from getContext(), and unregister uses getContext() again,
        // so both must give the same context.
        receiver = new FinishSyncReceiver(this);
        receiver.register();

        this.helper = new KeyboardVisibilityListener();
    }


    /**
     * Called from FinishSyncReceiver when a sync finishes; it searches again with the current
     * condition.
     */
    private void reloadCondition() {
        presenter.startSearch(condition);
    }

    /**
     * 同期終了イベントを監視する
     */
    private static class FinishSyncReceiver extends BroadcastReceiver {
        /**
         * The weak reference means a registered receiver does not keep the fragment alive; once it
         * is collected, every callback returns early.
         */
        private final Reference<KobeSearchFragment> fragmentRef;
        public FinishSyncReceiver(KobeSearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
        private IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quatefen.open.action.NOTICE_FINISH_SYNC");
            return filter;
        }

        /**
         * 同期完了時に実行される
         */
        private void onFinishSync() {
            KobeSearchFragment fragment = getFragment();
            if (fragment == null) {
                return;
            }

            // 検索条件を再設定する
            fragment.reloadCondition();
        }

        /**
         * If the fragment is gone or has no context, nothing is registered and unregister also
         * does nothing.
         */
        public void register() {
            KobeSearchFragment fragment = getFragment();
            if (fragment == null) {
                return;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return;
            }
            context.registerReceiver(this, createFilter());
        }

        public void unregister() {
            KobeSearchFragment fragment = getFragment();
            if (fragment == null) {
                return;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return;
            }
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, so only the sync-finished broadcast causes a new
            // search.
            if ("com.quatefen.open.action.NOTICE_FINISH_SYNC".equals(intent.getAction())) {
                onFinishSync();
            }
        }

        public KobeSearchFragment getFragment() {
            return fragmentRef.get();
        }
    }

    /**
     * Holds the fragment and the edit text weakly; afterTextChanged does nothing once either has
     * been collected.
     */
    private class ConditionTextWatcher implements TextWatcher {
        private final Reference<KobeSearchFragment> fragmentRef;
        private final Reference<JEditText> textRef;
        public ConditionTextWatcher(KobeSearchFragment fragment, JEditText text) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textRef = new WeakReference<>(text);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            JEditText text = getText();
            if (text == null) {
                return;
            }
            KobeSearchFragment fragment = getFragment();
            if (fragment == null) {
                return;
            }

            // コンテナビューから項目種別を解決する
            View view = fragment.findAncestorWithId(text, R.id.condition_text);
            if (view == null) {
                return;
            }
            Object type = view.getTag(R.id.vtag_content_id);
            if (!(type instanceof Integer)) {
                return;
            }

            // The type comes from the keyword row's condition_text ancestor, not the condition_tag
            // ancestor used for tab rows.
            fragment.presenter.onKeywordChanged((int)type, s.toString());
        }

        public KobeSearchFragment getFragment() {
            return fragmentRef.get();
        }
        public JEditText getText() {
            return textRef.get();
        }
    }

    public static class SearchFragmentFactory {
        public KobeSearchFragment newInstance() {
            Bundle bundle = new Bundle();
            // The title argument holds a string resource id, not the text itself.
            bundle.putInt("title", R.string.kobe__search_title);

            KobeSearchFragment fragment = new KobeSearchFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
