/*
 * Shows a dialog list of tags from which the user picks one, types a new one, or removes one after
 * a confirmation. Tags and the selected set come from arguments or saved state into two final
 * lists; the adapter wraps the tags list, and each row's close button reaches confirmRemoveTag
 * through a weakly held listener. Picking or adding moves the tag to the front and reports both
 * the whole list and the chosen tag; cancel, back and removals report only the list. Reports go to
 * the target fragment if it implements TagListListener, else to the activity, and otherwise an
 * IllegalStateException is thrown.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.ResourceImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JSignButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import agreement.ContentViewBinder;
import app.astro.DialogHelper;
import app.base.BaseFragment;
import app.theme.ThemeManager;

public class TagListFragment extends BaseFragment
        implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
        JAlertDialogFragment.ClickListener {

    /**
     * Receives the current list, reordered or shortened, and the chosen tag. The list passed is
     * the fragment's own tags instance, not a copy.
     */
    public static interface TagListListener {
        void onTagsChanged(ArrayList<String> tags);
        void onTagSelected(String tag);
    }

    /**
     * Binds tag names into item_tag_list rows; each row's close button forwards its position to
     * the remove listener.
     */
    private static class TagListAdapter extends ArrayAdapter<String> {
        public TagListAdapter(Context context, ArrayList<String> tags) {
            super(context, R.layout.item_tag_list, R.id.name, tags);
        }

        interface RemoveListener {
            public void onRemoveRequested(TagListAdapter tagList, int position);
        }

        /**
         * Null until set, and cleared again in onDestroyView; taps while it is null are ignored.
         */
        private RemoveListener removeListener;

        public void setRemoveListener(RemoveListener removeListener) {
            this.removeListener = removeListener;
        }

        @Override
        public View getView(final int position, View recycleView, ViewGroup parent) {
            View view = super.getView(position, recycleView, parent);

            ResourceImageView icon = (ResourceImageView) view.findViewById(R.id.icon);
            if (icon != null) {
                // Theme color, forced opaque
                icon.setColorFilter(ThemeManager.getInstance().getPalette().getIconColor() | 0xff000000, PorterDuff.Mode.SRC_IN);
                icon.setImageResource(R.drawable.ic_tag);
            }
            JSignButton closeButton = (JSignButton) view.findViewById(R.id.bottom_banner_close);
            if (closeButton != null) {
                // A new listener on each bind captures this row's position, so a recycled view
                // reports the position it currently shows.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (removeListener != null) {
                            removeListener.onRemoveRequested(TagListAdapter.this, position);
                        }
                    }
                });
            }
            ContentViewBinder.scaleView(view);
            return view;
        }
    }

    /**
     * Final lists whose contents are replaced on restore, so the adapter and the listener
     * callbacks keep using one instance.
     */
    private final ArrayList<String> tags = new ArrayList<String>();
    /**
     * Tags currently selected; these are refused by confirmRemoveTag.
     */
    private final ArrayList<String> selectedTags = new ArrayList<String>();

    private JButton cancelButton;
    private JButton addButton;
    private JEditText tagNameInput;
    private JListView listView;
    private TagListAdapter adapter;
    /**
     * Kept so removeTag can attach it to the new adapter it builds.
     */
    private TagListAdapter.RemoveListener listener;

    /**
     * Each list is stored only when non-null; a missing key leads to an empty list in
     * onCreateView.
     */
    public static TagListFragment newInstance(Fragment targetFragment, ArrayList<String> tags, ArrayList<String> selectedTags) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.tag_setting);
        if (tags != null) args.putStringArrayList("arg_tags", tags);
        if (selectedTags != null) args.putStringArrayList("arg_selected_tags", selectedTags);
        TagListFragment fragment = new TagListFragment();
        fragment.setTargetFragment(targetFragment, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks before removing. A selected tag gets an error dialog with request code 2 and no data,
     * which onDialogClick ignores, so it is never removed; any other tag gets a confirm dialog
     * with request code 1 carrying the position.
     */
    private void confirmRemoveTag(int position) {
        final Bundle data = new Bundle();
        data.putInt("position", position);

        // tags.get throws if the position is out of range.
        final String tag = tags.get(position);
        if (selectedTags.contains(tag)) {
            JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 2, new JAlertDialogFragment.Builder()
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.remove_calendar_event_tag_error_selected, tag))
                    .setPositiveButton(R.string.ok)
                    .setCancelable(true));
            DialogHelper.showDialog(getActivity(), fragment);
        } else {
            JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 1, new JAlertDialogFragment.Builder()
                    .setTitle(R.string.confirm)
                    .setMessage(getString(R.string.remove_calendar_event_tag_confirming, tag))
                    .setPositiveButton(R.string.ok)
                    .setNegativeButton(R.string.cancel)
                    .setData(data)
                    .setCancelable(true));
            DialogHelper.showDialog(getActivity(), fragment);
        }
    }

    /**
     * Removes by index and builds a new adapter over the same list so the rows redraw. Its only
     * caller, onDialogClick, catches and logs both the out-of-range exception and the
     * IllegalStateException thrown when no listener exists, though in the latter case the tag is
     * already gone from the list.
     */
    private void removeTag(int position) {
        if (position < 0 || position >= tags.size()) {
            throw new IndexOutOfBoundsException("position=" + position);
        }
        String tag = tags.remove(position);
        adapter = new TagListAdapter(getActivity(), tags);
        adapter.setRemoveListener(listener);
        listView.setAdapter(adapter);

        final androidx.fragment.app.FragmentActivity activity = getActivity();
        final Fragment fragment = getTargetFragment();
        // A null element, which ArrayList allows, is removed without a report.
        if (tag != null) {
            if (fragment instanceof TagListListener) {
                ((TagListListener) fragment).onTagsChanged(tags);
            } else if (activity instanceof TagListListener) {
                ((TagListListener) activity).onTagsChanged(tags);
            } else {
                throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both lists are saved even when empty.
        outState.putStringArrayList("arg_tags", tags);
        outState.putStringArrayList("arg_selected_tags", selectedTags);
    }

    public void onClick(View v) {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        final Fragment fragment = getTargetFragment();
        final int id = (v == null ? -1 : v.getId());
        switch (id) {
            case R.id.add:
                // A missing input field is treated as empty input, which leaves the dialog open
                // and reports nothing.
                final String tag = tagNameInput == null ? null : tagNameInput.getText().toString();
                if (!TextUtils.isEmpty(tag)) {
                    // Removing then inserting moves an existing tag to the front instead of
                    // duplicating it: [a, b, c] with "b" gives [b, a, c], and with "d" gives [d,
                    // a, b, c].
                    tags.remove(tag);
                    tags.add(0, tag);
                    if (fragment instanceof TagListListener) {
                        ((TagListListener) fragment).onTagsChanged(tags);
                        ((TagListListener) fragment).onTagSelected(tag);
                    } else if (activity instanceof TagListListener) {
                        ((TagListListener) activity).onTagsChanged(tags);
                        ((TagListListener) activity).onTagSelected(tag);
                    } else {
                        // Thrown before dismissal, so the dialog stays up when no listener exists.
                        throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
                    }
                    onDismiss(getDialog());
                }
                break;
            case R.id.cancel:
                // Cancel still reports the list, because removals confirmed earlier have already
                // changed it.
                if (fragment instanceof TagListListener) {
                    ((TagListListener) fragment).onTagsChanged(tags);
                } else if (activity instanceof TagListListener) {
                    ((TagListListener) activity).onTagsChanged(tags);
                } else {
                    throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read through the parent's adapter; if that is not a TagListAdapter the click
        // does nothing.
        final Adapter adapter = parent.getAdapter();
        if (adapter instanceof TagListAdapter) {
            final String tag = ((TagListAdapter) adapter).getItem(position);
            if (TextUtils.isEmpty(tag))
                return;
            // Same move-to-front as the add case, so the picked tag becomes the first element.
            tags.remove(tag);
            tags.add(0, tag);
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            final Fragment fragment = getTargetFragment();
            if (fragment instanceof TagListListener) {
                ((TagListListener) fragment).onTagsChanged(tags);
                ((TagListListener) fragment).onTagSelected(tag);
            } else if (activity instanceof TagListListener) {
                ((TagListListener) activity).onTagsChanged(tags);
                ((TagListListener) activity).onTagSelected(tag);
            } else {
                throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
            }
            onDismiss(getDialog());
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // On back key down the current list is reported; returning false leaves the key unconsumed
        // so the normal back handling still runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                {
                    final androidx.fragment.app.FragmentActivity activity = getActivity();
                    final Fragment fragment = getTargetFragment();
                    if (fragment instanceof TagListListener) {
                        ((TagListListener) fragment).onTagsChanged(tags);
                    } else if (activity instanceof TagListListener) {
                        ((TagListListener) activity).onTagsChanged(tags);
                    } else {
                        throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
                    }
                }
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tag_list, container, false);
        final Bundle args = getArguments();

        cancelButton = (JButton) root.findViewById(R.id.cancel);
        addButton = (JButton) root.findViewById(R.id.add);
        tagNameInput = (JEditText) root.findViewById(R.id.tag_name);
        listView = (JListView) root.findViewById(R.id.list);

        cancelButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        // Saved state takes priority over arguments; each list is cleared and refilled rather than
        // reassigned because the fields are final.
        if (savedInstanceState != null) {
            ArrayList<String> tags = null;
            ArrayList<String> selectedTags = null;
            if (savedInstanceState.containsKey("arg_tags")) {
                tags = savedInstanceState.getStringArrayList("arg_tags");
            }
            this.tags.clear();
            if (tags != null) this.tags.addAll(tags);

            if (savedInstanceState.containsKey("arg_selected_tags")) {
                selectedTags = savedInstanceState.getStringArrayList("arg_selected_tags");
            }
            this.selectedTags.clear();
            if (selectedTags != null) this.selectedTags.addAll(selectedTags);
        } else if (args != null) {
            ArrayList<String> tags = null;
            ArrayList<String> selectedTags = null;
            if (args.containsKey("arg_tags")) {
                tags = args.getStringArrayList("arg_tags");
            }
            this.tags.clear();
            if (tags != null) this.tags.addAll(tags);

            if (args.containsKey("arg_selected_tags")) {
                selectedTags = args.getStringArrayList("arg_selected_tags");
            }
            this.selectedTags.clear();
            if (selectedTags != null) this.selectedTags.addAll(selectedTags);
        }
        listener = new WeakTagRemoveListener(this);
        // Here tags is the field again, since the locals above are out of scope; the adapter wraps
        // that list directly.
        adapter = new TagListAdapter(getActivity(), tags);
        adapter.setRemoveListener(listener);
        listView.setAdapter(adapter);

        tagNameInput.requestFocus();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener and adapter before the view goes, so the rows no longer reach this
        // fragment; onCreateView always sets adapter, so it is non-null here.
        adapter.setRemoveListener(null);
        adapter = null;
        listener = null;
        listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDialogClick(int requestCode, Bundle data, DialogInterface dialog, int button) {
        switch (requestCode) {
            case 1:
                int position = -1;
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        position = data.getInt("position", -1);
                        if (position < 0) {
                            throw new IllegalArgumentException("position not found");
                        }
                        removeTag(position);
                    } catch (Exception ignore) {
                        Log.d("TagLDFragment", "failed to remove tag: " + position, ignore);
                    }
                }
                break;
        }
    }

    // Holds the fragment weakly so the adapter does not keep it alive
    private static class WeakTagRemoveListener implements TagListAdapter.RemoveListener {
        /**
         * Cleared once the fragment is collected; removal requests then do nothing.
         */
        private final WeakReference<TagListFragment> ownerRef;

        public WeakTagRemoveListener(TagListFragment owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onRemoveRequested(TagListAdapter tagList, int position) {
            // Null after the fragment is gone, in which case the request is dropped.
            final TagListFragment owner = getOwner();
            if (owner == null) return;
            owner.confirmRemoveTag(position);
        }

        public TagListFragment getOwner() {
            return ownerRef.get();
        }
    }

}
