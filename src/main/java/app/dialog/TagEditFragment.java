/*
 * Lets the user edit one calendar's event tag list in a dialog fragment: add a tag by name,
 * reorder rows by a long-press drag on the handle, and delete rows with their remove control, then
 * save or cancel. The calendar is read by id on a background AsyncTask, or taken from saved state.
 * Its eventTags list becomes the backing list of TagEditAdapter, so every add, drop and remove
 * edits calendar.eventTags directly. originalTags keeps a copy taken at first load. On OK,
 * saveTags compares the two, writes only when they differ, and always broadcasts a full refresh,
 * while the target fragment is told through TagEditListener.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.view.ResourceImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import agreement.ContentViewBinder;
import app.base.BaseFragment;
import app.dao.provider.DaoManager;
import app.calendar.query.CalendarQuery;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import com.mobeta.android.dslv.DragSortController;

public class TagEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Implemented by the target fragment to hear that OK was pressed; it is called right after the
     * save starts, not after it ends.
     */
    public static interface TagEditListener {
        void onTagsUpdated();
    }

    private static final String TAG = TagEditFragment.class.getSimpleName();

    /**
     * Id of the calendar being edited; null when neither arguments nor saved state carry one, in
     * which case nothing is loaded or bound.
     */
    private Long calendarId;
    private JEditText tagNameInput;
    private JButton addButton;
    private JButton okButton;
    private JButton cancelButton;
    private DragSortListView listView;
    /**
     * Calendar whose eventTags list the adapter edits; null until loaded or restored, and
     * addTagFromInput and saveTags return early while it is null.
     */
    private ViewCalendar calendar;
    /**
     * List shown by tagAdapter; bindTags replaces it, and when the calendar has a non-null
     * eventTags both names point to one list.
     */
    private ArrayList<String> tags = new ArrayList<String>();
    /**
     * Snapshot of the tags as first seen, used by saveTags to decide whether anything changed.
     */
    private ArrayList<String> originalTags;
    private TagEditAdapter tagAdapter;
    private DragSortController dragController;

    /**
     * Adds the typed tag at the top of the list. The duplicate check is an exact, case-sensitive
     * contains on calendar.eventTags; because the adapter wraps that same list after bindTags,
     * inserting through the adapter also grows calendar.eventTags. Empty or duplicate input is
     * dropped, but the field is still cleared.
     */
    private void addTagFromInput() {
        final String tag = tagNameInput.getEditableText().toString();
        // Returning here skips clearing the input, so text typed before the calendar loads is
        // kept.
        if (calendar == null) return;
        if (calendar.eventTags == null) calendar.eventTags = new ArrayList<String>();
        if (!TextUtils.isEmpty(tag) && !calendar.eventTags.contains(tag)) {
            TagEditAdapter adapter = (TagEditAdapter) listView.getInputAdapter();
            // Position 0 puts new tags first, e.g. [work, home] plus "gym" becomes [gym, work,
            // home].
            adapter.insert(tag, 0);
            adapter.notifyDataSetChanged();
        }
        tagNameInput.setText("");
    }

    /**
     * Looks the calendar up by id on a worker thread and binds it on the main thread.
     */
    private void loadCalendar(final long calendarId) {
        new AsyncTask<Void, Void, ViewCalendar>() {

            // The activity is taken when the task is built, on the calling thread, and held weakly
            // so a finished activity can be collected while the query runs.
            private WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

            protected ViewCalendar doInBackground(Void... params) {
                final Activity activity = activityRef.get();
                if (activity == null) return null;

                ViewCalendar c = null;
                QuatefenContract.Calendar dto = ((CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class)).findById(activity, calendarId);
                if (dto != null) {
                    c = ViewCalendar.fromQuatefenCalendar(dto);
                }
                return c;
            }

            protected void onPostExecute(ViewCalendar result) {
                super.onPostExecute(result);
                // A calendar that was not found, or an activity that was gone during the query,
                // ends here; the host activity is closed if it still exists, since there is
                // nothing to edit.
                if (result == null) {
                    final Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish();
                    }
                    return;
                }
                // setCalendar must run first: it fills a null eventTags with an empty list, so
                // bindTags then binds the calendar's own list rather than a detached one that
                // saveTags would never see.
                setCalendar(result);
                bindTags(result);
            }

            protected void onPreExecute() {
                super.onPreExecute();
            }

        }.execute();
    }

    /**
     * Stores the optional calendar id under "id" and the dialog title resource under "title";
     * targetFragment receives onTagsUpdated on OK.
     */
    public static TagEditFragment newInstance(Fragment targetFragment, Long calendarId) {
        Bundle args = new Bundle();
        if (calendarId != null) {
            args.putLong("id", calendarId);
        }

        args.putInt("title", R.string.edit_tag_list);

        TagEditFragment fragment = new TagEditFragment();
        fragment.setTargetFragment(targetFragment, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Persists edits in the background. modified and the list are captured on the main thread
     * before the task starts, while calendarId is read from the field by the worker.
     */
    private void saveTags() {
        if (calendar == null) return;
        final boolean modified = !CompareUtils.listsEqual(originalTags, calendar.eventTags);
        final List tags = calendar.eventTags;
        new AsyncTask<Void, Void, QuatefenContract.Event>() {

            private WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

            protected QuatefenContract.Event doInBackground(Void... params) {
                final Activity activity = activityRef.get();
                if (activity == null) return null;

                try {
                    // When the lists are equal no write happens, but the refresh below is still
                    // sent.
                    if (modified) {
                        CalendarQuery.updateEventTags(activity.getApplicationContext(), calendarId, tags);
                    }
                } catch (Exception ignore) {
                    if (BuildConfigReader.debug) Log.e(TAG, "Failed to save.", ignore);
                }
                return null;
            }

            protected void onPostExecute(QuatefenContract.Event event) {
                super.onPostExecute(event);
                // Sent on every completion, so the agenda refreshes even when nothing was saved or
                // the activity was gone.
                Intent intent = new Intent("com.quatefen.open.action.FULL_REFRESH");
                QuatefenApplication.getInstance().broadcastToAgenda(intent);
            }

        }.execute();
    }

    /**
     * When eventTags is non-null the adapter wraps that same list, so adapter edits are calendar
     * edits; otherwise it wraps a new empty list that only this fragment holds.
     */
    private void bindTags(ViewCalendar calendar) {
        tags = calendar.eventTags != null ? calendar.eventTags : new ArrayList<String>();
        tagAdapter = new TagEditAdapter(getActivity(), tags);
        listView.setAdapter(tagAdapter);
    }

    /**
     * Stores the calendar and copies its tags into originalTags only while no snapshot exists; a
     * snapshot restored from saved state is kept, so the change check compares against the tags as
     * they were when editing began.
     */
    private void setCalendar(ViewCalendar calendar) {
        this.calendar = calendar;
        if (originalTags == null) {
            if (calendar.eventTags != null) {
                // A copy, so later edits to eventTags do not change the snapshot.
                originalTags = new ArrayList<String>(calendar.eventTags);
            } else {
                originalTags = new ArrayList<String>();
                calendar.eventTags = new ArrayList<String>();
            }
        }
    }

    /**
     * The parcelled calendar carries the edited eventTags, so unsaved edits survive recreation.
     * originalTags is written only when non-empty, so an empty snapshot is not restored.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (calendarId != null) {
            outState.putLong("id", calendarId);
        }
        if (originalTags != null && !originalTags.isEmpty()) {
            outState.putStringArrayList("arg_tag_list", originalTags);
        }
        if (calendar != null) {
            outState.putParcelable("calendar", calendar);
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A calendar restored in onCreateView is rebound without a reload, keeping unsaved edits;
        // otherwise it is fetched by id. With no id, the list stays without an adapter.
        if (calendarId != null) {
            if (calendar != null) {
                bindTags(calendar);
            } else {
                loadCalendar(calendarId);
            }
        }
    }

    /**
     * Long press starts a drag from a row's drag_handle view; a tap on its click_remove view
     * removes the row and reaches the list's RemoveListener.
     */
    public DragSortController createDragController(DragSortListView listView) {
        // Sorting and click-to-remove with a drag handle
        DragSortController controller = new DragSortController(listView);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        controller.setRemoveMode(DragSortController.CLICK_REMOVE);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setBackgroundColor(listView.getDrawingCacheBackgroundColor());
        return controller;
    }

    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        final int id = (v == null ? -1 : v.getId());
        switch (id) {
            case R.id.add:
                addTagFromInput();
                break;
            case R.id.ok:
                // saveTags only starts the background write, so the listener below is called while
                // it may still be running.
                Fragment fragment = getTargetFragment();
                saveTags();
                if (fragment instanceof TagEditListener) {
                    ((TagEditListener) fragment).onTagsUpdated();
                }
                onDismiss(getDialog());
                break;
            case R.id.cancel:
                // Closes without writing; edits made so far stay only in the in-memory calendar.
                onDismiss(getDialog());
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calendar_tag_list_edit, container, false);
        final Bundle args = getArguments();

        tagNameInput = (JEditText) root.findViewById(R.id.tag_name_input);
        okButton = (JButton) root.findViewById(R.id.ok);
        cancelButton = (JButton) root.findViewById(R.id.cancel);
        addButton = (JButton) root.findViewById(R.id.add);
        listView = (DragSortListView) root.findViewById(R.id.list);

        dragController = createDragController(listView);
        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        listView.setDragEnabled(true);

        // Reset so values from an earlier view of this instance are not reused; saved state wins
        // over arguments.
        calendarId = null;
        calendar = null;
        if (savedInstanceState != null) {
            calendarId = (savedInstanceState.containsKey("id") ? savedInstanceState.getLong("id") : null);
            if (savedInstanceState.containsKey("arg_tag_list")) {
                // Present only when the saved snapshot was non-empty; otherwise originalTags keeps
                // whatever value this instance already had.
                originalTags = savedInstanceState.getStringArrayList("arg_tag_list");
            }
            if (savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
        } else if (args != null) {
            calendarId = (args.containsKey("id") ? args.getLong("id") : null);

        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(final int from, final int to) {
                if (from != to) {
                    // Moves the dragged tag by removing it by value and inserting it at the target
                    // index, e.g. [a, b, c] from 0 to 2 gives [b, c] and then [b, c, a]. Remove
                    // matches the first equal string, so the dragged row is the one moved as long
                    // as the list holds no duplicates.
                    final String item = tagAdapter.getItem(from);
                    tagAdapter.remove(item);
                    tagAdapter.insert(item, to);
                }
            }
        });
        listView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(final int which) {
                // Called after a tap on a row's click_remove view; removing through the adapter
                // also shrinks calendar.eventTags when they share a list.
                tagAdapter.remove(tagAdapter.getItem(which));
            }
        });
        return root;
    }

    /**
     * ArrayAdapter over the tag list; it fills the tag_name text view and styles each row's drag
     * handle and remove button.
     */
    private class TagEditAdapter extends ArrayAdapter<String> {

        public TagEditAdapter(Context context, ArrayList<String> tags) {
            super(context, R.layout.item_calendar_tag_edit_list, R.id.tag_name, tags);
        }

        @Override
        public View getView(final int position, View recycleView, ViewGroup parent) {
            View view = super.getView(position, recycleView, parent);

            ResourceImageView dragHandle = (ResourceImageView) view.findViewById(R.id.drag_handle);
            if (dragHandle != null) {
                // Theme color, forced opaque
                dragHandle.setColorFilter(ThemeManager.getInstance().getPalette().getIconColor() | 0xff000000, PorterDuff.Mode.SRC_IN);
                dragHandle.setImageResource(R.drawable.ic_tag);
            }
            final String tag = getItem(position);
            final JTextView title = (JTextView) view.findViewById(R.id.tag_name);
            if (title != null) {
                title.setText(tag);
            }

            final JSignButton removeButton = (JSignButton) view.findViewById(R.id.click_remove);
            // Left non-clickable so the button does not take the tap itself; removal goes through
            // the drag controller's click-remove on this view id.
            removeButton.setClickable(false);
            ContentViewBinder.scaleView(view);
            return view;
        }

    }

}
