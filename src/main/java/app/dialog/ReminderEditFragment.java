/*
 * Lets the user edit a list of reminder offsets in minutes and hands the result back to the target
 * fragment. The selectable offsets and their labels come from two resource arrays read in the same
 * order. Each row is a spinner over all offsets plus a remove button, and a list footer adds rows
 * up to a cap. Initial rows come from saved state or the arguments as ViewReminder objects and
 * become ReminderItem rows. collectReminders turns the rows back, both for saved state and for the
 * OK button. A spinner selection overwrites the row item's minutes in place.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.Fragment;

import agreement.ContentViewBinder;
import app.base.BaseFragment;
import app.share.CalendarHolder;
import app.util.ExifConfig;
import calendar.model.NotificationSource;
import com.quatefen.agenda.R;
import com.quatefen.open.events.ViewReminder;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 通知（リマインダー）の一覧を編集するフラグメント。
 */
public class ReminderEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Spinner adapter over the full set of offsets. formatItem finds the offset matching the given
     * item in its list and returns the label at the same index, so the values and labels arrays
     * must stay in the same order.
     */
    private static class LabelAdapter extends TextArrayAdapter<ReminderItem>{
        @Override
        public String formatItem(int position, ReminderItem object) {
            int i=0;
            for(; i<reminderItems.size(); i++) {
                Integer minutes = reminderItems.get(i).minutes;
                if(minutes == object.minutes) {
                    break;
                }
            }
            return labelTexts.get(i);
        }

        private List<ReminderItem> reminderItems;
        private List<String> labelTexts;
        private LabelAdapter(Context context, List<ReminderItem> objects, List<String> labels) {
            // The superclass receives an array copy of the offsets. The list itself is kept for
            // the label lookup in formatItem.
            super(context, objects.toArray(new ReminderItem[objects.size()]));
            this.reminderItems = objects;
            this.labelTexts = labels;
        }
    }

    /**
     * The edited rows are held by the base class and changed through addItem, removeItem, clear
     * and addAll2. reminderList is the fixed set of offsets that every spinner shows, and
     * labelList holds their labels.
     */
    private static class ReminderAdapter extends ListBaseAdapter<ReminderItem> {
        private CalendarHolder helper = null;
        private List<ReminderItem> reminderList;
        private List<String> labelList;
        public ReminderAdapter(Context context, List<ReminderItem> object, List<String> labels) {
            super(context);
            this.reminderList = object;
            this.labelList = labels;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view carries its holder under the R.id.vtag_view_holder tag. Any other
            // view is inflated fresh and tagged.
            if(convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder) {
                holder = (ViewHolder)convertView.getTag(R.id.vtag_view_holder);
            } else {
                convertView = getInflater().inflate(R.layout.item_notification_list, null, false);

                holder = new ViewHolder();
                holder.notificationSpinner = (JOptionButton)convertView.findViewById(R.id.notification);
                holder.removeButton = (JSignButton)convertView.findViewById(R.id.remove);
                convertView.setTag(R.id.vtag_view_holder, holder);
            }

            final ReminderItem item = getItem(position);
            // Each spinner gets its label adapter once. A recycled view keeps the one it already
            // has.
            if(!(holder.notificationSpinner.getAdapter() instanceof LabelAdapter)) {
                LabelAdapter adapter = new LabelAdapter(getContext(), reminderList, labelList);
                holder.notificationSpinner.setAdapter(adapter);
            }

            // リスナー用の弱参照
            final WeakReference<ReminderItem> itemRef = new WeakReference<ReminderItem>(item);
            final WeakReference<ReminderAdapter> selfRef = new WeakReference<ReminderAdapter>(this);

            SpinnerAdapter adapter = holder.notificationSpinner.getAdapter();
            if(adapter instanceof LabelAdapter) {
                // The fallback position is the index of ExifConfig.ten in the offsets. A non-null
                // row item replaces it with the position the label adapter reports for that item.
                int selection = reminderList.indexOf(ExifConfig.ten);
                if(item != null) {
                    selection = ((LabelAdapter) adapter).getPosition(item);
                }
                holder.notificationSpinner.setSelection(selection);
            }
            holder.notificationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ReminderItem rowItem = itemRef.get();
                    if(rowItem == null) {
                        return;
                    }

                    Adapter adapter = parent.getAdapter();
                    if(!(adapter instanceof LabelAdapter)) {
                        return;
                    }

                    LabelAdapter labelAdapter = (LabelAdapter)adapter;
                    ReminderItem reminder = labelAdapter.getItem(position);
                    // Copies the chosen offset's minutes into the row item itself.
                    // collectReminders later reads the new value without the row list being
                    // replaced.
                    rowItem.minutes = reminder.minutes;
                    labelAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReminderItem rowItem = itemRef.get();
                    ReminderAdapter self = selfRef.get();
                    if(rowItem == null || self == null) {
                        return;
                    }
                    // Removes the row item from the adapter's rows and redraws the list.
                    self.removeItem(rowItem);
                    self.notifyDataSetChanged();
                }
            });
            ContentViewBinder.scaleView(convertView);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        private class ViewHolder {
            public JOptionButton notificationSpinner;
            public JSignButton removeButton;
        }
    }

    /**
     * リマインダーの変更を通知するためのコールバック。
     */
    public interface ReminderListener {
        void onRemindersChanged(ArrayList<ViewReminder> reminders);
    }

    private JListView listView;
    private View footerView;

    private ArrayList<ReminderItem> reminders;
    private ArrayList<String> labels;

    /**
     * One offset in minutes, used both for the fixed choices and for the edited rows. equals
     * compares only minutes, so list lookups match a row to the choice with the same offset.
     */
    private class ReminderItem {
        private Integer minutes;
        public ReminderItem(Integer minutes) {
            this.minutes = minutes;
        }

        @Override
        public boolean equals(Object o) {
            if(o instanceof ReminderItem) {
                return minutes.equals(((ReminderItem) o).minutes);
            } else {
                return false;
            }
        }
    }

    /**
     * リマインダーを追加。
     */
    private void addReminder() {
        // The list returns a wrapper because a footer was added, so the row adapter is reached
        // through getWrappedAdapter. Without it, nothing is added.
        WrapperListAdapter adapter = listView == null ? null : (WrapperListAdapter)listView.getAdapter();
        if(adapter == null || !(adapter.getWrappedAdapter() instanceof ReminderAdapter)) {
            return;
        }
        ReminderAdapter reminderAdapter = (ReminderAdapter)adapter.getWrappedAdapter();
        // Rows are added only while fewer than ExifConfig.five exist. Each new row starts at
        // ExifConfig.ten minutes.
        if(reminderAdapter.getCount() < ExifConfig.five) {
            ReminderItem reminderItem = new ReminderItem(ExifConfig.ten);
            reminderAdapter.addItem(reminderItem);
            reminderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 追加ボタンのフッタービューを取得する。
     * @param inflater LayoutInflater
     * @return フッタービュー
     */
    private View getFooterView(LayoutInflater inflater) {
        // Inflated once and cached. The second call in onCreateView returns the same view, so the
        // add listener stays on one button.
        if(footerView == null) {
            View view = inflater.inflate(R.layout.item_notification_list_end, null);
            ContentViewBinder.scaleView(view);
            footerView = view.findViewById(R.id.reminder_footer);
            footerView.findViewById(R.id.add).setOnClickListener(this);
        }
        return footerView;
    }

    /**
     * 指定した親フラグメントに親子関係にあるフラグメントを返す。
     * @param parentFragment 親となるフラグメント
     * @return フラグメント
     */
    public static ReminderEditFragment newInstance(Fragment parentFragment, ArrayList<ViewReminder> reminders) {
        Bundle args = new Bundle();
        // The title is stored as a string resource id. Reminders are stored only when non-null,
        // and a missing key later yields an empty list.
        args.putInt("title", R.string.notify);
        if(reminders != null) {
            args.putParcelableArrayList("arg_reminder", reminders);
        }
        ReminderEditFragment fragment = new ReminderEditFragment();
        fragment.setTargetFragment(parentFragment, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * リマインダーデータをセット。
     */
    private void setReminders(List<ReminderItem> reminders) {
        WrapperListAdapter adapter = listView == null ? null : (WrapperListAdapter)listView.getAdapter();
        if(adapter == null || !(adapter.getWrappedAdapter() instanceof ReminderAdapter)) {
            return;
        }
        ReminderAdapter reminderAdapter = (ReminderAdapter)adapter.getWrappedAdapter();
        // Replaces all rows. A null list leaves the list empty.
        reminderAdapter.clear();
        if(reminders != null) {
            reminderAdapter.addAll2(reminders);
        }
        reminderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<ViewReminder> reminders = collectReminders();
        outState.putParcelableArrayList("arg_reminder", reminders);
    }

    /**
     * Builds a fresh list on every call, turning each row into a ViewReminder with the
     * notification method and the row's current minutes. With no bound row adapter, the result is
     * empty.
     */
    protected ArrayList<ViewReminder> collectReminders() {
        ArrayList<ViewReminder> reminders = new ArrayList<ViewReminder>();
        WrapperListAdapter adapter = listView == null ? null : (WrapperListAdapter)listView.getAdapter();
        if(adapter != null && adapter.getWrappedAdapter() instanceof ReminderAdapter) {
            ReminderAdapter boundAdapter = (ReminderAdapter)adapter.getWrappedAdapter();
            for(int i=0, end=boundAdapter.getCount(); i<end; i++) {
                ReminderItem item = boundAdapter.getItem(i);
                ViewReminder invoker = new ViewReminder();
                invoker.method = NotificationSource.NOTIFICATION.value();
                invoker.minutes = item.minutes;
                reminders.add(invoker);
            }
        }
        return reminders;
    }

    @Override
    public void onClick(View v) {
        switch(v==null ? -1 : v.getId()) {
            case R.id.add:
                // リマインダーを追加
                addReminder();
                break;
            // Cancel dismisses without reporting anything to the target fragment.
            case R.id.cancel:
                getTargetFragment();
                onDismiss(getDialog());
                break;
            case R.id.ok:
                // The target fragment must implement ReminderListener, because the cast is
                // unchecked.
                ArrayList<ViewReminder> reminders = collectReminders();
                ((ReminderListener)getTargetFragment()).onRemindersChanged(reminders);
                onDismiss(getDialog());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_edit, container, false);

        /* Register Listeners */
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        /* Initialize views */
        this.listView = view.findViewById(R.id.list);
        // The footer is added before setAdapter, which makes the list wrap the row adapter.
        // addReminder, setReminders and collectReminders all look for that wrapper.
        LinearLayout footerView = (LinearLayout)getFooterView(inflater);
        ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerView.setLayoutParams(layoutParams);
        footerView.findViewById(R.id.add).setOnClickListener(this);
        listView.addFooterView(getFooterView(inflater));

        // キーバリューを取り出す
        Resources r = getResources();
        String[] notifications = r.getStringArray(R.array.reminder_minutes_values);
        final List<ReminderItem> items = new ArrayList<ReminderItem>(notifications.length);
        // Each value string is parsed as an int, in array order, matching the order of the labels
        // array.
        for (String notification : notifications) {
            items.add(new ReminderItem(Integer.parseInt(notification)));
        }

        // The field keeps the offsets list. The cast holds because items was built as an
        // ArrayList.
        reminders = (ArrayList<ReminderItem>) items;
        String[] notificationNames = r.getStringArray(R.array.reminder_minutes_labels);
        labels = new ArrayList<String>(Arrays.asList(notificationNames));

        // The same items list serves as the spinner choices. The rows themselves start empty and
        // are filled by setReminders below.
        ListAdapter adapter = new ReminderAdapter(getActivity(), items, labels);
        listView.setAdapter(adapter);

        List<ReminderItem> data = new ArrayList<ReminderItem>();

        /* Show data */
        List<ViewReminder> reminders = null;
        Bundle arguments = getArguments();
        // Saved state takes precedence over the arguments. Either way, rows come from the
        // "arg_reminder" list.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("arg_reminder")) {
                reminders = savedInstanceState.getParcelableArrayList("arg_reminder");
            }
        } else if(arguments != null && arguments.containsKey("arg_reminder")) {
            reminders = arguments.getParcelableArrayList("arg_reminder");
        }
        if(reminders != null) {
            for(ViewReminder row : reminders) {
                // Each incoming reminder becomes a row holding only its minutes. collectReminders
                // sets the method again on the way out.
                ReminderItem action = new ReminderItem(row.minutes);
                data.add(action);
            }
        }
        // Must follow setAdapter, since setReminders returns early when no row adapter is bound.
        setReminders(data);

        return view;
    }
}
