/*
 * Lists saved input history of one type, newest first, lets the user mark one with a radio row,
 * and either hands its text back to the caller or deletes it. The type comes from newInstance's
 * arguments or from saved state; onCreateView installs HistoryAdapter, and reloadHistory fills it
 * from a background query. selectedId is the shared state: onItemClick sets it, bindView reads it
 * to check the radio, and getSelectedHistory maps it back to a row, using the first row when it is
 * -1.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import agreement.ContentViewBinder;
import app.base.BaseFragment;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import com.quatefen.agenda.R;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;
import types.TextField;

import java.lang.ref.WeakReference;
import androidx.fragment.app.FragmentActivity;

/**
 * 入力履歴選択画面ダイアログ
 *
 */
public class InputHistoryDialog extends BaseFragment implements View.OnClickListener, ListView.OnItemClickListener {
	public interface OnInputHistoryTitleListener {
		void onInputHistoryTitleSelected(String title);
	}
	/**
	 * onClick looks for the interface matching the type on the target fragment first, then on the
	 * activity, and throws IllegalStateException if neither has it.
	 */
	public interface OnInputHistoryLocationListener {
		void onInputHistoryLocationSelected(String location);
	}

	private static final String TAG = InputHistoryDialog.class.getSimpleName();
	/**
	 * Serves as both the argument key set by newInstance and the saved-state key, so onCreateView
	 * reads the type the same way from either bundle.
	 */
	private static final String STATE_HISTORY_TYPE = "arg_history_type_value";
	private static final String STATE_SELECTED_ID = "arg_selected_id";

	/**
	 * Null when no type was supplied; onActivityCreated then dismisses.
	 */
	private TextField historyType;
	private ListView listView;
	private JButton selectButton;
	private JButton deleteButton;
	/**
	 * Row id of the picked entry, or -1 when the user has picked none, in which case the first
	 * (newest) row is used.
	 */
	private long selectedId = -1;

	/**
	 * 選択した履歴を削除します
	 */
	private void deleteSelectedHistory() {
		// Weak so the background delete does not keep a finished activity alive; if the activity
		// was collected, nothing is deleted.
		final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
		InternalContract.InputHistory selected = getSelectedHistory();
		if (selected == null) {
			return;
		}

		// Read on the UI thread before the task starts, because the shared cursor may move or be
		// swapped while the task runs.
		final long historyId = selected.rowId;
		new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Activity activity = activityRef.get();
				if (activity == null) {
					return null;
				}
				InputHistoryDao dao = (InputHistoryDao) DaoManager.getDao(InternalContract.InputHistory.class);
				dao.deleteUri(activity, dao.defaultUri(), "_id=?", new String[] {
						String.valueOf(historyId)
				});
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				reloadHistory();
			}
		}.execute();
	}

	/**
	 * 選択中の履歴を取得します
	 */
	private InternalContract.InputHistory getSelectedHistory() {
		InternalContract.InputHistory selected = null;
		if (selectedId == -1) {
			// With a cursor adapter, getItemAtPosition returns the shared cursor moved to that
			// row, so readEntity reads that row.
			Object firstItem = listView.getItemAtPosition(0);
			if (firstItem instanceof TypedCursor) {
				TypedCursor<InternalContract.InputHistory> cursor = (TypedCursor)firstItem;
				if (cursor.getCount() > 0) {
					selected = cursor.readEntity();
				}
			}
		} else {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof HistoryAdapter) {
				// findPositionById moves the cursor while scanning, so the item is fetched again
				// to put the cursor back on the wanted row; an id no longer present falls back to
				// row 0.
				int selectedPos = ((HistoryAdapter)adapter).findPositionById(selectedId);
				Object item = listView.getItemAtPosition((selectedPos == -1) ? 0 : selectedPos);
				if (item instanceof TypedCursor) {
					TypedCursor<InternalContract.InputHistory> cursor = (TypedCursor)item;
					selected = cursor.readEntity();
				}
			}
		}
		return selected;
	}

	private void reloadHistory() {
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof CursorAdapter) {
			// Only weak references are held so a closed dialog can be collected; the type is
			// copied to a local for the background thread.
			final WeakReference<CursorAdapter> adapterRef = new WeakReference<>((CursorAdapter) adapter);
			final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
			final TextField type = this.historyType;
			new AsyncTask<Void, Void, TypedCursor<InternalContract.InputHistory>>() {
				@Override
				protected TypedCursor<InternalContract.InputHistory> doInBackground(Void... params) {
					Activity activity = activityRef.get();
					if (activity == null) {
						return null;
					}
					if (type == null) {
						return null;
					}
					InputHistoryDao dao = (InputHistoryDao) DaoManager.getDao(InternalContract.InputHistory.class);
					TypedCursor<InternalContract.InputHistory> cursor = dao.queryTypedContext(activity, dao.defaultUri(), "type=?", new String[] {
							String.valueOf(type.value())
					}, "reference_time DESC");
					return cursor;
				}

				@Override
				protected void onPostExecute(TypedCursor<InternalContract.InputHistory> cursor) {
					CursorAdapter ref = adapterRef.get();
					// If the adapter is gone, the view is destroyed or the list has another
					// adapter, nothing owns the new cursor, so it is closed here to avoid leaking
					// it.
					if (ref == null || getView() == null || listView.getAdapter() != ref) {
						if (cursor != null) {
							cursor.close();
						}
						return;
					}
					// changeCursor closes the old cursor and rebinds the rows; a null result (no
					// activity or no type) empties the list.
					ref.changeCursor(cursor);
				}
			}.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (historyType != null) {
			outState.putInt(STATE_HISTORY_TYPE, historyType.value());
		}
		outState.putLong(STATE_SELECTED_ID, selectedId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView runs before this callback, so null here means neither saved state nor
		// arguments gave a type.
		if (historyType == null) {
			Log.d(TAG, "Not specified type.");
			onDismiss(getDialog());
		}
	}

	@Override
	public void onClick(View v) {
		switch ((v == null) ? -1 : v.getId()) {
			case R.id.select:
				InternalContract.InputHistory selectedHistory = getSelectedHistory();
				// With an empty list nothing is delivered and the dialog stays open.
				if (selectedHistory != null) {
					Fragment targetFragment = getTargetFragment();
					FragmentActivity activity = getActivity();
					switch (historyType) {
						case TITLE:
							if (targetFragment instanceof OnInputHistoryTitleListener) {
								((OnInputHistoryTitleListener) targetFragment).onInputHistoryTitleSelected(selectedHistory.text);
							} else if (activity instanceof OnInputHistoryTitleListener) {
								((OnInputHistoryTitleListener) activity).onInputHistoryTitleSelected(selectedHistory.text);
							} else {
								throw new IllegalStateException("OnInputHistoryTitleListener is not implemented in fragment or activity.");
							}
							break;
						case LOCATION:
							if (targetFragment instanceof OnInputHistoryLocationListener) {
								((OnInputHistoryLocationListener) targetFragment).onInputHistoryLocationSelected(selectedHistory.text);
							} else if (activity instanceof OnInputHistoryLocationListener) {
								((OnInputHistoryLocationListener) activity).onInputHistoryLocationSelected(selectedHistory.text);
							} else {
								throw new IllegalStateException("OnInputHistoryLocationListener is not implemented in fragment or activity.");
							}
							break;
					}
					onDismiss(getDialog());
				}
				break;
			case R.id.delete:
				deleteSelectedHistory();
				// Cleared at once while the delete runs, so the reloaded list falls back to its
				// first row.
				selectedId = -1;
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof TypedCursor) {
			TypedCursor<InternalContract.InputHistory> cursor = (TypedCursor)item;
			InternalContract.InputHistory history = cursor.readEntity();
			// Kept as a row id rather than a position, since positions shift when the list
			// reloads.
			selectedId = history.rowId;
			Adapter adapter = parent.getAdapter();
			// Rebinding the rows lets bindView move the radio check to the tapped row.
			if (adapter instanceof CursorAdapter) {
				((CursorAdapter) adapter).notifyDataSetChanged();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_input_history_list, container, false);

		Bundle args = getArguments();
		// Saved state wins over arguments; a missing key passes -1 to valueOfSelf.
		if (savedInstanceState != null) {
			this.historyType = TextField.valueOfSelf(savedInstanceState.containsKey(STATE_HISTORY_TYPE) ? savedInstanceState.getInt(STATE_HISTORY_TYPE) : -1);
			this.selectedId = savedInstanceState.containsKey(STATE_SELECTED_ID) ? savedInstanceState.getLong(STATE_SELECTED_ID) : -1;
		} else {
			if (args != null) {
				this.historyType = TextField.valueOfSelf(args.containsKey(STATE_HISTORY_TYPE) ? args.getInt(STATE_HISTORY_TYPE) : -1);
			}
		}

		listView = (ListView)view.findViewById(R.id.list);
		selectButton = (JButton)view.findViewById(R.id.select);
		deleteButton = (JButton)view.findViewById(R.id.delete);

		listView.setOnItemClickListener(this);
		selectButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		listView.setAdapter(new HistoryAdapter(getActivity()));
		reloadHistory();

		return view;
	}

	@Override
	public void onDestroyView() {
		// A null cursor makes the adapter close its current one before the view is gone.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter instanceof CursorAdapter) {
			((CursorAdapter)listAdapter).changeCursor(null);
		}
		super.onDestroyView();
	}

	/**
	 * Binds each row's text and radio, and finds a row position by id.
	 */
	private class HistoryAdapter extends WeakContextCursorAdapter {
		public HistoryAdapter(Context context) {
			super(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getInflater(context).inflate(R.layout.item_select_radio, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor instanceof TypedCursor) {
				TypedCursor<InternalContract.InputHistory> typedCursor = (TypedCursor)cursor;
				InternalContract.InputHistory history = typedCursor.readEntity();
				String text = history.text;
				TextView title = (TextView)view.findViewById(R.id.title);
				if (title != null) {
					title.setText(text);
				}
				RadioButton radio = (JRadioButton)view.findViewById(R.id.radio);
				if (radio != null) {
					// The radio is checked only for the row whose rowId equals selectedId.
					radio.setChecked(history.rowId.equals(selectedId));
				}
			}
			ContentViewBinder.scaleView(view);
		}

		/**
		 * Linear scan from before the first row that returns the first matching position, or -1;
		 * the cursor is left moved, so callers must reposition it before reading.
		 */
		public int findPositionById(long id) {
			Cursor cursor = getCursor();
			if (cursor instanceof TypedCursor) {
				TypedCursor<InternalContract.InputHistory> typedCursor = (TypedCursor)cursor;
				InternalContract.InputHistory history = new InternalContract.InputHistory();
				typedCursor.moveToPosition(-1);
				while (typedCursor.moveToNext()) {
					typedCursor.bindEntity(history);
					if (history.rowId.equals(id)) {
						return typedCursor.getPosition();
					}
				}
			}
			return -1;
		}
	}

	/**
	 * 指定タイプの履歴選択画面を生成します
	 * @param caller 呼び出し元フラグメント
	 * @param type 入力項目タイプ
	 * @return ダイアログフラグメント
	 */
	public static InputHistoryDialog newInstance(Fragment caller, TextField type) {
		Bundle args = new Bundle();

		// Stays 0 for types other than TITLE and LOCATION.
		int title = 0;
		switch (type) {
			case TITLE:
				title = R.string.title_select;
				break;
			case LOCATION:
				title = R.string.location_select;
				break;
		}
		args.putInt("title", title);
		args.putInt(STATE_HISTORY_TYPE, type.value());

		InputHistoryDialog dialog = new InputHistoryDialog();
		// The target fragment is where onClick delivers the chosen text first.
		dialog.setTargetFragment(caller, 0);
		dialog.setArguments(args);
		return dialog;
	}
}
