/*
 * Shows a tabbed screen for finding event calendars and adding them. It acts as the view side of
 * an input/output port pair: user actions go to the AddEventCalendarInputPort built in onCreate
 * with this fragment as its output port, and the output-port methods here fill the list, show
 * confirm or error dialogs and set the activity result. onCreateView must run after onCreate
 * because its keyboard, search and item listeners call inputPort, and it ends by asking inputPort
 * to load calendars for the stored tab type. Each tab switch builds a fresh ParentAdapter wrapping
 * one AddEventCalendarAdapter, and registration failures reach observers through statusObservable,
 * which createListener exposes.
 */
package com.quatefen.open.eventcalendar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.paging2.Clearable;
import app.paging2.ItemActionCallback;
import app.paging2.MarketNotificationCallback;
import app.paging2.ScrollableSectionIndexer;
import app.base.BaseFragment2;
import agreement.DefaultCalendarHelper;
import agreement.ListenerFactory;
import app.util.CompareUtils;
import app.util.PrefUtils;
import app.dialog.NotificationDetailFragment;
import app.event.recur.EventData;
import app.listing.CompositeAdapter;
import calendar.model.EventKind;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.qrcode.QRCodeReaderActivity;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;

import java.util.ArrayList;
import java.util.List;

public class AddEventCalendarFragment
        extends BaseFragment2
        implements AddEventCalendarUseCase.AddEventCalendarOutputPort, View.OnClickListener,
        JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener,
        ListenerFactory {

    /** 表示タイプ ({@link Integer} 1:メイン, 2:カレンダー, 3:モード, 4:検索) */
    public static final String ARG_ADD_TYPE = "arg_add_type";

    /**
     * インスタンスを構築する
     */
    public static class Builder {
        /**
         * Tab type written into the arguments; it stays 2, the calendar tab, unless setAddType is
         * called, so a default build opens on the calendar list.
         */
        private int addType = 2;

        /**
         * Stores the type under ARG_ADD_TYPE, where onCreateView reads it when there is no saved
         * state.
         */
        public AddEventCalendarFragment build() {
            Bundle args = new Bundle();
            args.putInt(ARG_ADD_TYPE, addType);

            AddEventCalendarFragment fragment = new AddEventCalendarFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public Builder setAddType(int addType) {
            this.addType = addType;
            return this;
        }
    }

    private static final String TAG = AddEventCalendarFragment.class.getSimpleName();

    /**
     * Created in onCreate and set to null in onDestroy; every listener set up in onCreateView
     * calls into it, so it is only usable between those two callbacks.
     */
    private AddEventCalendarUseCase.AddEventCalendarInputPort inputPort;

    /**
     * Holds the observers added through createListener; showRegisterError pushes the failure count
     * to them.
     */
    private AddEventCalendarUseCase.AddEventCalendarStatusObservable statusObservable;

    /** 表示タイプ (1:メイン, 2:カレンダー, 3:モード, 4:検索) */
    private Integer addType;

    private JButton tabMain;
    private JButton tabCalendar;
    private JButton tabMode;
    private JButton tabSearch;
    private JButton okButton;
    private JButton clearButton;
    private JButton qrButton;
    private JButton closeButton;
    private JEditText searchWordEdit;
    private LinearLayout searchLayout;
    private JStickyHeaderListView listView;

    /**
     * Fixed order main, calendar, mode, search; selectTab walks it to mark exactly one button
     * selected, and onCreateView refills it for each new view.
     */
    private List<JButton> tabButtons = new ArrayList<>();
    private ListAdapter pendingAdapter;
    private ArrayList<CalendarId> selectedCalendarIds;
    /**
     * View id of the tab last chosen by selectTab, used to skip re-selecting the same tab; null
     * until the first selection.
     */
    private Integer selectedTabId;

    /**
     * Points at the child AddEventCalendarAdapter of the newest ParentAdapter, not at the adapter
     * installed on the list view; showItems, setTitle, item clicks and cleanup all go through it.
     */
    private ListAdapter listAdapter = null;

    /**
     * Root view and listener registered by addKeyboardVisibilityListener, kept so onDestroyView
     * can unregister the listener from the activity's view tree.
     */
    private View keyboardRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The interactor receives this fragment as its output port; the observable is created here
        // too, so createListener works even before a view exists.
        inputPort = new AddEventCalendarInteractor(this);
        statusObservable = new AddEventCalendarUseCase.AddEventCalendarStatusObservable();
    }

    @Override
    public void showList() {
        // Finishes the hosting activity; does nothing if the fragment is already detached.
        Activity activity = getActivity();
        if(activity != null) {
            activity.finish();
        }
    }

    @Override
    public void setAddType(int addType) {
        // Maps 1 main, 2 calendar, 3 mode and 4 search to a tab button; any other value leaves the
        // tabs unchanged. selectTab does the rest, including rebuilding the adapter and updating
        // addType.
        switch (addType) {
            case 1:
                this.selectTab(this.tabMain);
                break;
            case 2:
                this.selectTab(this.tabCalendar);
                break;
            case 3:
                this.selectTab(this.tabMode);
                break;
            case 4:
                this.selectTab(this.tabSearch);
                break;
        }
    }

    @Override
    public void setSearchWord(String searchWord) {
        // setText fires the TextWatcher added in onCreateView, so this also sends the word to
        // inputPort.searchCalendars.
        searchWordEdit.setText(searchWord);
    }

    @Override
    public void showItems(List<EventCalendarItem> items) {
        // Replaces the whole content of the current child adapter: it clears first so items from
        // an earlier search do not remain, then notifies. Skipped when listAdapter is not an
        // AddEventCalendarAdapter, for example before the first tab is selected.
        ListAdapter adapter = listAdapter;
        if(adapter instanceof AddEventCalendarAdapter) {
            ((AddEventCalendarAdapter) adapter).clear();
            ((AddEventCalendarAdapter) adapter).addAll2(items);
            ((AddEventCalendarAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void setTitle(String title) {
        ListAdapter adapter = listAdapter;
        if(adapter instanceof AddEventCalendarAdapter) {
            ((AddEventCalendarAdapter) adapter).setCaption(title);
        }
    }

    @Override
    public void showDownloaded(EventCalendarItem addEventCalendar) {
        // Error dialog for a calendar that is already present; id -1 is not matched in
        // onDialogClick, so pressing OK only closes it.
        JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(
                AddEventCalendarFragment.this,
                -1,
                new JAlertDialogFragment.Builder()
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.add_event_calendar_error_message_already_added, addEventCalendar.title))
                        .setPositiveButton(R.string.ok)
        );
        DialogHelper.showDialog(getActivity(), fragment);
    }

    @Override
    public void showNotDownloaded(EventCalendarItem addEventCalendar) {
        Bundle data = new Bundle();
        // The item travels inside the dialog's data bundle under add_event_calendar, so
        // onDialogClick can recover it from the button callback rather than from a field.
        data.putParcelable("add_event_calendar", addEventCalendar);
        JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                .setTitle(R.string.confirm)
                .setMessage(getActivity().getString(R.string.addcalendar_confirm_add, addEventCalendar.buildDescription(getContext())))
                .setPositiveButton(R.string.add)
                .setNegativeButton(R.string.cancel);
        builder.setData(data);
        // Request id 257 is the one onDialogClick matches to register the item when the positive
        // button is pressed.
        JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(
                AddEventCalendarFragment.this,
                257,
                builder
        );
        DialogHelper.showDialog(getActivity(), fragment);
    }

    @Override
    public void showProgress() {
        // Hides the soft keyboard from whichever view has focus; when nothing is focused or the
        // service is missing, nothing happens.
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(manager != null) {
            View curFocusedView = getActivity().getCurrentFocus();
            if (curFocusedView != null) {
                manager.hideSoftInputFromWindow(curFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onCalendarRegistered(EventCalendarItem addEventCalendar) {
        // Opens the progress dialog naming the calendar being registered, with this fragment as
        // target and request id 258.
        DialogHelper.showDialogWithTarget(
                this,
                new AddEventCalendarProgressDialogFragment.Builder()
                        .setCalendarName(addEventCalendar.title)
                        .build(),
                null,
                258
        );
    }

    @Override
    public void onCalendarsAdded(ArrayList<String> ownerAccounts) {
        Activity activity = getActivity();
        // Result code 11 carries a copy of the owner account list under calendarid; nothing is set
        // when the activity is gone or already finishing.
        if(activity != null && !activity.isFinishing()) {
            Intent intent = new Intent();
            intent.putExtra("calendarid", new ArrayList<String>(ownerAccounts));
            activity.setResult(11, intent);
        }
    }

    @Override
    public void showRegisterError(int count) {
        // Passes the error count to every observer registered through the add method of the
        // listener from createListener.
        statusObservable.notifyStatus(count);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4 is the NewEditActivity started from ParentAdapter.onItemClicked and request 19
        // is the EventDetailActivity from onItemAdded; both are launched through this fragment, so
        // their results arrive here.
        switch (requestCode) {
            case 4:
                if(resultCode == 4) {
                    // Only result code 4 refreshes with the event cache cleared and passes the
                    // same code on as the activity's own result.
                    refresh(new RefreshInfo()
                            .setClearEventCache(true));
                    getActivity().setResult(resultCode);
                }
                break;
            case 19:
                // Codes 4, 5 and 6 from the detail screen each refresh and forward the code; any
                // other code is ignored.
                switch (resultCode) {
                    case 4:
                    case 5:
                    case 6:
                        refresh(new RefreshInfo()
                                .setClearEventCache(true));
                        getActivity().setResult(resultCode);
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 48:
                boolean granted = false;
                // Walks only as far as the shorter of the two arrays, and any granted CAMERA entry
                // counts; a denial leaves the screen unchanged. Code 48 is the one close()
                // requests with.
                for(int i=0, size=Math.min(permissions.length, grantResults.length); i<size; i++) {
                    if(CompareUtils.equalsOrBothEmpty(permissions[i], Manifest.permission.CAMERA)
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }
                if(granted) {
                    // Repeats the QR button's action now that the camera may be used.
                    this.inputPort.closeView();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // addType stays null when neither the saved state nor the arguments held the key, and then
        // nothing is saved. selectTab keeps it current, so a recreated fragment reopens the last
        // tab.
        if(this.addType != null) {
            outState.putInt(ARG_ADD_TYPE, this.addType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_calendar, container, false);
        // Registered before the views are looked up; each keyboard show or hide is forwarded to
        // inputPort.setProgressVisible.
        this.addKeyboardVisibilityListener(new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                inputPort.setProgressVisible(visible);
            }
        });

        Bundle args = getArguments();
        this.tabMain = (JButton) view.findViewById(R.id.tab_main);
        this.tabCalendar = (JButton) view.findViewById(R.id.tab_calendar);
        this.tabMode = (JButton) view.findViewById(R.id.tab_mode);
        this.tabSearch = (JButton) view.findViewById(R.id.tab_search);
        this.okButton = (JButton) view.findViewById(R.id.ok);
        this.clearButton = (JButton) view.findViewById(R.id.clear);
        this.qrButton = (JButton) view.findViewById(R.id.qr);
        this.closeButton = (JButton) view.findViewById(R.id.close);
        this.searchWordEdit = (JEditText) view.findViewById(R.id.search_word);
        this.searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
        this.listView = (JStickyHeaderListView) view.findViewById(R.id.list);
        // Autofill exists from API 26; the list and all its rows are excluded from it.
        if(Build.VERSION.SDK_INT >= 26){
            ((View)this.listView).setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row is read from the child adapter, and only EventCalendarItem rows are
                // passed to inputPort.addCalendar.
                Object obj = listAdapter.getItem(position);
                if(obj instanceof EventCalendarItem) {
                    EventCalendarItem item = (EventCalendarItem) obj;
                    inputPort.addCalendar(item);
                }
            }
        });

        this.pendingAdapter = null;
        this.selectedCalendarIds = null;

        // Viewタイプ
        if(savedInstanceState != null) {
            // Saved state wins over the arguments, so a recreated fragment returns to the tab
            // chosen last rather than the one it was built with.
            if(savedInstanceState.containsKey(ARG_ADD_TYPE)) {
                this.addType = savedInstanceState.getInt(ARG_ADD_TYPE);
            }
        } else if(args != null) {
            if(args.containsKey(ARG_ADD_TYPE)) {
                this.addType = args.getInt(ARG_ADD_TYPE);
            }
        }

        // Clicks on the four tabs, the QR button and the close button all go to onClick.
        this.tabMain.setOnClickListener(this);
        this.tabCalendar.setOnClickListener(this);
        this.tabMode.setOnClickListener(this);
        this.tabSearch.setOnClickListener(this);
        this.qrButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);

        if(this.searchWordEdit != null) {
            this.searchWordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after each change, including setText from setSearchWord and selectTab,
                    // and always sends the full current text.
                    inputPort.searchCalendars(s.toString());
                }
            });
            this.searchWordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focus) {
                    if(focus) {
                        // Posted so the keyboard request runs after the focus change has been
                        // handled by the view.
                        searchWordEdit.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(searchWordEdit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                }
            });
        }

        // Cleared first because the fragment instance, and so this list, outlives a destroyed
        // view; without it the list would keep growing with buttons of views that no longer exist.
        this.tabButtons.clear();
        this.tabButtons.add(this.tabMain);
        this.tabButtons.add(this.tabCalendar);
        this.tabButtons.add(this.tabMode);
        this.tabButtons.add(this.tabSearch);

        // Loading starts only once the tab buttons, search field and list are wired, which
        // setAddType, setSearchWord and showItems depend on.
        this.inputPort.loadCalendarsByType(this.addType);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the cursor of a cursor-backed child and clears a Clearable one, so list data is
        // not held past the view.
        if(this.listView != null) {
            ListAdapter adapter = this.listAdapter;
            if(adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).changeCursor(null);
            }
            if(adapter instanceof Clearable) {
                ((Clearable) adapter).clear();
            }
        }
        // The layout listener sits on the activity's root, which outlives this view, so it is
        // removed here; otherwise it would keep calling inputPort after the view is gone.
        if(this.keyboardRootView != null && this.keyboardLayoutListener != null) {
            this.keyboardRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardLayoutListener);
        }
        this.keyboardRootView = null;
        this.keyboardLayoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.inputPort = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Each tab forwards to its own open call; the QR button goes through inputPort.closeView
        // and the close button through inputPort.refreshView.
        if(view == this.tabMain) {
            this.inputPort.openMain();
        } else if(view == this.tabCalendar) {
            this.inputPort.openCalendarList();
        } else if(view == this.tabMode) {
            this.inputPort.openMode();
        } else if(view == this.tabSearch) {
            this.inputPort.openSearch();
        } else if (view == this.qrButton) {
            this.inputPort.closeView();
        } else if (view == this.closeButton) {
            this.inputPort.refreshView();
        }
    }

    @Override
    public void close() {
        // Does nothing when detached. Camera permission is checked on each call: without it the
        // request goes out under code 48, and onRequestPermissionsResult retries through
        // inputPort.closeView; with it the QR reader activity starts.
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(AppPermissionsAndIds.cameraPermissions, 48);
            return;
        } else {
            Intent intent = new Intent(getContext(), QRCodeReaderActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onDialogClick(int id, Bundle data, DialogInterface dialog, int v) {
        // Only id 257, the confirm dialog from showNotDownloaded, is handled; a missing bundle or
        // item skips registration, and the negative button does nothing.
        switch (id) {
            case 257:
                switch (v) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if(data != null) {
                            EventCalendarItem item = data.getParcelable("add_event_calendar");
                            if(item != null) {
                                this.inputPort.registerCalendar(item);
                            }
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                break;
        }
    }

    @Override
    public void onDialogCancelled(int id, Bundle data, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismissed(int id, Bundle data, DialogInterface dialog) {
    }

    @Override
    public <T> ListenerFactory.Listener<T> createListener(Class<T> observerClass) {
        // Only the status observer type is wired. add registers it for showRegisterError
        // counts, and remove unregisters it. Every other class gets a listener that does nothing.
        if(observerClass == AddEventCalendarUseCase.AddEventCalendarStatusObserver.class) {
            return new ListenerFactory.Listener<T>() {
                @Override
                public void add(T observer) {
                    statusObservable.registerObserver((AddEventCalendarUseCase.AddEventCalendarStatusObserver) observer);
                }

                @Override
                public void remove(T observer) {
                    statusObservable.unregisterObserver((AddEventCalendarUseCase.AddEventCalendarStatusObserver) observer);
                }
            };
        } else {
            return new ListenerFactory.Listener<T>() {
                @Override
                public void add(T observer) {
                }

                @Override
                public void remove(T observer) {
                }
            };
        }
    }

    private CompositeAdapter createAdapter(int addType) {
        // Builds the two-level adapter. ParentAdapter receives this fragment so its callbacks can
        // launch screens whose results come back to onActivityResult, and a single
        // AddEventCalendarAdapter child becomes the new listAdapter.
        FragmentActivity activity = getActivity();
        ParentAdapter adapter = new ParentAdapter(activity);
        adapter.setFragment(this);

        AddEventCalendarAdapter childAdapter = new AddEventCalendarAdapter(activity);
        adapter.addAdapter(childAdapter);
        listAdapter = childAdapter;

        return adapter;
    }

    private void selectTab(View view) {
        // Re-selecting the current tab returns early, so the adapter and search field are not
        // rebuilt; tapping calendar twice, for example, keeps the existing list.
        if(selectedTabId != null && selectedTabId == view.getId()) {
            return;
        }
        // Only the button identical to view is marked selected; all others are cleared.
        for(JButton button : this.tabButtons) {
            button.setSelected(view == button);
        }
        this.selectedTabId = view.getId();
        Integer targetAddType = null;
        switch (view.getId()) {
            case R.id.tab_main:
                targetAddType = 1;
                break;
            case R.id.tab_calendar:
                targetAddType = 2;
                break;
            case R.id.tab_mode:
                targetAddType = 3;
                break;
            case R.id.tab_search:
                targetAddType = 4;
                break;
        }
        // An unknown id keeps the previous addType.
        if(targetAddType != null) {
            this.addType = targetAddType;
        }
        // listAdapter is replaced here, before the search text below is set, so anything sent to
        // listAdapter from then on reaches the new child.
        CompositeAdapter adapter = createAdapter(this.addType);
        if(this.selectedTabId == this.tabSearch.getId()){
            // The search tab restores the word stored in preferences. Setting it fires the watcher
            // and starts a search, while an empty stored word leaves the field as it is.
            // requestFocus then triggers the focus listener that shows the keyboard, and selectAll
            // lets typing replace the old word.
            String searchText = PrefUtils.getStringPrefOrDefault(getContext(), "com.quatefen.open.daylist_search_word", "");
            if (!TextUtils.isEmpty(searchText)) {
                searchWordEdit.setText(searchText);
            }
            searchWordEdit.requestFocus();
            searchWordEdit.selectAll();
        }
        // The search bar is visible only on the search tab.
        if(this.searchLayout != null) {
            if(view.getId() == R.id.tab_search) {
                this.searchLayout.setVisibility(View.VISIBLE);
            } else {
                this.searchLayout.setVisibility(View.GONE);
            }
        }
        if(adapter != null) {
            this.listView.setAdapter(adapter);
        }
    }

    /**
     * Outer list adapter. It holds the fragment given by createAdapter and uses it in each
     * callback, doing nothing when the fragment is null or detached.
     */
    private class ParentAdapter extends CompositeAdapter
            implements ItemActionCallback, MarketNotificationCallback {
        private Fragment fragment = null;

        public ParentAdapter(Context context) {
            super(context);
        }

        public final Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void showMarketNotification(String quatefenNotificationId, ViewMarketNotification minMarketNotification) {
            Fragment fragment = getFragment();
            FragmentActivity activity = fragment != null? fragment.getActivity() : null;
            if(fragment != null && activity != null) {
                NotificationDetailFragment detail =
                        NotificationDetailFragment.newInstance(fragment, quatefenNotificationId, minMarketNotification);
                DialogHelper.showDialog(activity, detail);
            }
        }

        @Override
        public void onItemClicked(int current, EventKind eventKind) {
            Fragment fragment = getFragment();
            FragmentActivity activity = fragment != null? fragment.getActivity() : null;
            if(fragment != null && activity != null) {
                //イベントを作成可能なカレンダーを探し、なければエラーダイアログを表示
                CalendarId calendarId = DefaultCalendarHelper.findWritableCalendar(activity, eventKind);
                // A missing calendar and a calendar without a number both count as not writable
                // and lead to the error dialog.
                if ((calendarId != null? calendarId.number : null) == null) {
                    DialogHelper.showDialog(activity,
                            JAlertDialogFragment.newInstance(
                                    fragment,
                                    -1,
                                    new JAlertDialogFragment.Builder()
                                            .setTitle(R.string.permissions__error_title)
                                            .setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar)))
                                            .setPositiveButton(R.string.ok)
                            )
                    );
                    return;
                }
                // NewEditActivity
                Intent intent = new Intent(activity, NewEditActivity.class);
                // The start time is current passed through DateTimeUtil.newTimeOfMinutes, and
                // request code 4 routes the result to onActivityResult.
                intent.putExtra("begin", DateTimeUtil.newTimeOfMinutes(current).getMillis(false));
                intent.putExtra("calendar_id", calendarId);
                fragment.startActivityForResult(intent, 4);
            }
        }

        @Override
        public void onItemAdded(long eventId, String instanceId, Long date, Long endDate, EventData eventData) {
            Fragment fragment = getFragment();
            FragmentActivity activity = fragment != null? fragment.getActivity() : null;
            if(fragment != null && activity != null) {
                //詳細画面へ遷移
                Intent intent = new Intent(activity, EventDetailActivity.class);
                // instanceId is sent as service_type and the event id as id, while selected_date
                // is added only when a date is given. Request code 19 routes the result back.
                intent.putExtra("service_type", instanceId);
                intent.putExtra("id", eventId);
                if (date != null) {
                    intent.putExtra("selected_date", date);
                }
                fragment.startActivityForResult(intent, 19);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // Before the outer adapter refreshes, a section-indexing child is scrolled back to
            // section 0 and its count is queried.
            ListAdapter adapter = AddEventCalendarFragment.this.listAdapter;
            if(adapter != null) {
                if(adapter instanceof ScrollableSectionIndexer) {
                    ((ScrollableSectionIndexer) adapter).onSectionScrolled(0);
                }
                adapter.getCount();
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Callback for addKeyboardVisibilityListener; it receives true when the keyboard appears and
     * false when it hides.
     */
    public interface OnKeyboardVisibilityListener {

        void onVisibilityChanged(boolean visible);
    }

    /**
     * Hooks the activity's content root rather than this fragment's view. The activity must
     * already have its content view set when this is called from onCreateView. The listener is
     * removed in onDestroyView.
     */
    public final void addKeyboardVisibilityListener(final OnKeyboardVisibilityListener listener) {
        // The first child of the content frame is the activity's own layout root; the fields keep
        // it and the listener so they can be removed later.
        ViewGroup parent = (ViewGroup) getActivity().findViewById(android.R.id.content);
        final View rootView = parent.getChildAt(0);
        keyboardRootView = rootView;
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so the first layout pass with the keyboard hidden triggers no
            // callback.
            private boolean keyboardVisible;
            private final Rect displayFrame = new Rect();
            @Override
            public void onGlobalLayout() {
                // 表示領域は毎回取得する
                rootView.getWindowVisibleDisplayFrame(displayFrame);
                // The display frame is measured on every layout pass. The listener fires only when
                // the computed state flips, never on each layout. For example, a 1920 root with a
                // 1800 frame gives 120, which is above 100, so the result is "shown".
                final boolean isShown = rootView.getRootView().getHeight() - displayFrame.height() > 100;
                if (isShown == keyboardVisible) {
                    return;
                }
                keyboardVisible = isShown;
                listener.onVisibilityChanged(isShown);
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }
}
