/*
 * Presents a searchable list of every time zone ID from AuthManager.getAvailableTimeZoneIds, with
 * the current one marked by a radio button. onCreateView restores the selected ID and the
 * timezoneSelected flag from saved state or the arguments. It then builds one TimezoneItem per ID
 * inside a TimezoneAdapter and wires the search field to the adapter's filter. Tapping a row
 * reports its ID through onTimezoneSelected2, the delete button calls onTimezoneCleared2, and
 * cancel only dismisses. Both fields are written back in onSaveInstanceState so that recreation
 * keeps the dialog's state.
 */
package app.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import agreement.ContentViewBinder;
import app.astro.CalendarColors;
import app.base.BaseFragment;
import app.theme.ThemeManager;
import app.util.AuthManager;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.JTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one time zone ID from the list AuthManager provides, or clear the current
 * one. The result goes to an OnTimezoneSelectListener, which is looked up first on the fragment
 * from getTargetFragment() and then on the context from getActivity().
 */
public class TimezoneSelectFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private JButton deleteButton;
    private JButton cancelButton;
    private ImageView searchIcon;
    private JEditText searchText;
    private JListView listView;

    /**
     * The timezone is stored only when non-empty. If it is left out, the view falls back to
     * AuthManager's default time zone ID and hides the delete button.
     */
    public static TimezoneSelectFragment newInstance(Fragment target, String timezone) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.timezone);
        if(!TextUtils.isEmpty(timezone)) {
            args.putString("timezone_id", timezone);
        }

        TimezoneSelectFragment fragment = new TimezoneSelectFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    public TimezoneSelectFragment() {}

    /** 状態保存時に呼び出します */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty ID is not saved, so on recreation onCreateView falls back to AuthManager's
        // default time zone ID.
        if(!TextUtils.isEmpty(selectedTimezoneId)) {
            outState.putString("timezone_id", selectedTimezoneId);
        }
        outState.putBoolean("arg_timezone_selected", timezoneSelected);
    }

    /** ボタンクリック時に呼び出します */
    @Override
    public void onClick(View v) {
        // A null view maps to -1 and matches nothing. Cancel dismisses without calling the
        // listener.
        switch (v == null ? -1 : v.getId()) {
            case R.id.cancel:
                onDismiss(getDialog());
                break;
            case R.id.delete: {
                final Context context = getActivity();
                final Fragment fragment = getTargetFragment();

                // The fragment from getTargetFragment() takes priority over the context. If neither implements
                // the listener, this throws before the dialog is dismissed.
                if (fragment instanceof OnTimezoneSelectListener) {
                    ((OnTimezoneSelectListener)fragment).onTimezoneCleared2();
                } else  if (context instanceof OnTimezoneSelectListener) {
                    ((OnTimezoneSelectListener)context).onTimezoneCleared2();
                } else {
                    throw new IllegalStateException(OnTimezoneSelectListener.class.getSimpleName() + " is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            }
        }
    }

    /** 一つの項目を選択した場合の処理を行います */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if(adapter instanceof TimezoneAdapter) {
            // position refers to the adapter's current rows, which may be filtered, because
            // ArrayAdapter.getItem reads from the filtered list. That is why the ID is taken from
            // the adapter and not from the unfiltered timezoneIds list.
            TimezoneItem timezoneItem = ((TimezoneAdapter)adapter).getItem(position);
            // The field is updated before dispatch. A null item or an empty ID returns early,
            // leaving the dialog open and calling no listener.
            this.selectedTimezoneId = timezoneItem == null ? null : timezoneItem.timezoneId;
            if(TextUtils.isEmpty(this.selectedTimezoneId)) {
                return;
            }

            final Context context = getActivity();
            final Fragment fragment = getTargetFragment();

            // Same lookup order as the delete button: the target fragment first, then the
            // activity, otherwise an exception is thrown before dismissal.
            if (fragment instanceof OnTimezoneSelectListener) {
                ((OnTimezoneSelectListener)fragment).onTimezoneSelected2(selectedTimezoneId);
            } else  if (context instanceof OnTimezoneSelectListener) {
                ((OnTimezoneSelectListener)context).onTimezoneSelected2(selectedTimezoneId);
            } else {
                throw new IllegalStateException(OnTimezoneSelectListener.class.getSimpleName() + " is not implemented in fragment or activity.");
            }
            onDismiss(getDialog());
        }
    }

    /** このダイアログのビューを作成します */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timezone_select, container, false);
        final Bundle args = getArguments();

        final JButton deleteButton = (JButton) view.findViewById(R.id.delete);
        final JButton cancelButton = (JButton) view.findViewById(R.id.cancel);
        final ImageView searchIcon = (ImageView) view.findViewById(R.id.search_icon);
        final JEditText searchText = (JEditText) view.findViewById(R.id.search_text);
        final JListView listView = (JListView) view.findViewById(R.id.list);

        this.deleteButton = deleteButton;
        this.cancelButton = cancelButton;
        this.searchIcon = searchIcon;
        this.searchText = searchText;
        this.listView = listView;

        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        if(savedInstanceState != null) {
            // When saved state lacks the ID, the default time zone ID is used, and the flag
            // defaults to false. Saved state, if present, replaces the arguments entirely.
            this.selectedTimezoneId = savedInstanceState.containsKey("timezone_id") ? savedInstanceState.getString("timezone_id") : AuthManager.getInstance().getDefaultTimeZoneId();
            this.timezoneSelected = savedInstanceState.containsKey("arg_timezone_selected") ? savedInstanceState.getBoolean("arg_timezone_selected") : false;
        } else if(args != null) {
            this.selectedTimezoneId = args.containsKey("timezone_id") ? args.getString("timezone_id") : AuthManager.getInstance().getDefaultTimeZoneId();
            // True only when the caller passed a non-empty ID, because newInstance skips empty
            // ones. When true, the delete button is shown.
            this.timezoneSelected = args.containsKey("timezone_id") ? true : false;
        }

        List<TimezoneItem> objects = new ArrayList<TimezoneItem>();
        List<String> timezoneIds = AuthManager.getInstance().getAvailableTimeZoneIds();
        for(String id : timezoneIds) {
            objects.add(new TimezoneItem(id));
        }

        // indexOf returns -1 when the selected ID is not in the available list, and the list then
        // scrolls to the first row.
        int selection = timezoneIds.indexOf(this.selectedTimezoneId);
        // The adapter keeps the selected ID from this moment on, so its radio marks stay on the
        // initial choice.
        listView.setAdapter(new TimezoneAdapter(getActivity(), objects, this.selectedTimezoneId));
        listView.setSelection(selection < 0 ? 0 : selection);
        listView.setTextFilterEnabled(true);

        // The watcher holds the list only weakly, so it does not by itself keep the list alive;
        // once the list is gone, text changes are ignored.
        final WeakReference<ListView> listRef = new WeakReference<ListView>(listView);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Adapter adapter = null;
                ListView listView = listRef.get();
                if (listView == null) {
                    adapter = null;
                } else {
                    adapter = listView.getAdapter();
                }

                // ArrayAdapter's filter compares the text with each item's toString(). A null
                // Editable filters with an empty string, which brings back the full list.
                if (adapter instanceof Filterable) {
                    ((Filterable) adapter).getFilter().filter(editable == null ? "" : editable.toString());
                }
            }
        });

        final CalendarColors colors = ThemeManager.getInstance().getPalette();
        // OR-ing with 0xFF000000 forces full opacity whatever alpha the palette holds: an icon
        // color of 0x00336699 becomes 0xFF336699. SRC_IN then tints the icon's opaque pixels with
        // that color.
        searchIcon.setColorFilter((colors.getIconColor() | 0xFF000000), PorterDuff.Mode.SRC_IN);
        // INVISIBLE rather than GONE keeps the button's space in the layout, and an invisible
        // button receives no taps, so onTimezoneCleared2 is reachable only when a time zone was
        // passed in.
        deleteButton.setVisibility(this.timezoneSelected ? View.VISIBLE : View.INVISIBLE);

        //--------------------------------------
        // 検索フォーカス
        //--------------------------------------
        searchText.requestFocus();

        return view;
    }

    private class TimezoneAdapter extends ArrayAdapter<TimezoneItem> {

        private final String timezoneId;

        public TimezoneAdapter(Context context, List<TimezoneItem> objects, String timezoneId) {
            // ArrayAdapter fills R.id.name with toString(), and getView then overwrites it with
            // the longer two-line label.
            super(context, R.layout.item_timezone_list, R.id.name, objects);
            this.timezoneId = timezoneId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TimezoneItem item = getItem(position);

            JRadioButton radio = (JRadioButton) view.findViewById(R.id.radio);
            if (radio != null) {
                // Compares against the ID fixed at construction; when that ID is null, no row is
                // checked.
                radio.setChecked(this.timezoneId != null && this.timezoneId.equals(item.timezoneId));
            }

            JTextView textView = (JTextView) view.findViewById(R.id.name);
            if (textView != null) {
                textView.setText(item.getLabel());
            }

            ContentViewBinder.scaleView(view);
            return view;
        }
    }

    private class TimezoneItem {
        public String timezoneId;

        public TimezoneItem(String timezoneId) {
            this.timezoneId = timezoneId;
        }

        public String getLabel() {
            // Builds two lines: the display name, then the offset text followed by the raw ID in
            // parentheses, so for "Asia/Tokyo" the second line ends with " (Asia/Tokyo)".
            return AuthManager.getInstance().getDisplayName(timezoneId) + "\n" +
                    AuthManager.getInstance().getOffsetText(timezoneId) + " (" + timezoneId + ")";
        }

        @Override
        public String toString() {
            // Returns the display name only, without offset or ID, so the search field matches
            // against display names alone.
            return AuthManager.getInstance().getDisplayName(timezoneId);
        }
    }

    //--------------------------------
    // メンバ変数
    //--------------------------------

    /** 引数でタイムゾーンIDが指定されていれば「true」を設定します */
    private boolean timezoneSelected;

    /** 選択されたタイムゾーンIDを保持します */
    private String selectedTimezoneId;

    //--------------------------------
    // コールバック I/F
    //--------------------------------

    public interface OnTimezoneSelectListener {
        /**
         * onTimezoneSelected2 receives a non-empty ID from the tapped row; onTimezoneCleared2
         * comes from the delete button.
         */
        void onTimezoneSelected2(String timezoneId);
        void onTimezoneCleared2();
    }
}
