/*
 * Dialog for editing one event mark, meaning its shape, text, text colour and background-fill
 * flag, with a live preview and a row of recently used marks. onCreateView binds the views, seeds
 * them from the stored mark through bindMark and starts loading the history in the background.
 * Each editing control goes through one of the set* helpers. Each helper reads the mark from
 * getMarkCopy, changes one field, writes it back with setEventMark and redraws previewButton.
 * Results go to the target fragment or, failing that, the activity through OnMarkEditListener.
 * Every mark that is confirmed is also saved to the history on a background task.
 */
package app.dialog;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.astro.DialogHelper;
import app.astro.DimensionConverter;
import app.calendar.query.HistoryRepository;
import app.theme.CalendarColorSet;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;
import calendar.model.MarkerShape;

import com.quatefen.agenda.R;
import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JIconMarkButton;
import com.quatefen.sdk_ui.widget.JTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MarkEditFragment extends EventStyleDialogFragment implements View.OnClickListener, ColorSelectDialog.OnColorSelectedListener {
	private static final String logTag = MarkEditFragment.class.getSimpleName();

	/**
	 * Callback contract for the host. Both methods pass back the request code given to
	 * newInstance, so one host can tell apart several open edit dialogs.
	 */
	public interface OnMarkEditListener {
		void onMarkDeleted(int requestCode);
		void onMarkSelected(int requestCode, EventMark mark);
	}

	private JIconMarkButton circleButton;
	private JIconMarkButton roundBoxButton;
	private JIconMarkButton boxButton;
	private JIconMarkButton triangleButton;
	private JIconMarkButton downTriangleButton;
	private JIconMarkButton noneButton;
	/**
	 * The six shape buttons in one array, so that setMarkShape can clear every selection before
	 * marking one as selected.
	 */
	private JIconMarkButton[] markButtons;
	private JButton textColorButton;
	private JCheckBox fillBackgroundCheckBox;
	private JEditText markTextEdit;
	private JIconMarkButton previewButton;
	private JButton iconButton;
	private JButton settingButton;
	private JButton deleteButton;
	private JButton cancelButton;

	private JTextView recentTextView;
	private LinearLayout historyLayout;

	/**
	 * マーク編集ダイアログを作成し、フラグメントクラスのインスタンスを返します。
	 * @param targetFragment 結果を受け取るフラグメント
	 * @param requestCode 呼び出し元から指定する不定の識別コード
	 * @param icon カレントのアイコン
	 * @param mark カレントのマーク
	 * @return 作成したフラグメント
	 */
	public static MarkEditFragment newInstance(Fragment targetFragment, int requestCode, EventIcon icon, EventMark mark) {
		// The title, the caller's request code and the optional icon and mark all travel in the
		// arguments bundle. A null icon or mark is simply left out rather than stored as null.
		Bundle args = new Bundle();
		args.putInt("title", R.string.marks__edit);
		args.putInt("request_code", requestCode);
		if(icon != null) {
			args.putParcelable("arg_icon", icon);
		}
		if(mark != null) {
			args.putParcelable("arg_mark", mark);
		}

		MarkEditFragment fragment = new MarkEditFragment();
		// Results are delivered to this fragment through OnMarkEditListener. The fragment-level
		// request code is fixed at 0 because the caller's code is carried in the arguments
		// instead.
		fragment.setTargetFragment(targetFragment, 0);
		fragment.setArguments(args);
		return fragment;
	}

	private void saveToHistory(final EventMark mark) {
		// Holding the activity weakly keeps the background task from keeping it alive. If the
		// activity has been collected by the time the task runs, the mark is not saved.
		final WeakReference<Activity> activity = new WeakReference<Activity>(getActivity());

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Activity a = activity.get();
				if(a == null) {
					return null;
				}

				HistoryRepository.saveMarkHistory(a, mark.name, mark.kind, mark.colorCode, mark.colorArgb);
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				super.onPostExecute(v);
			}
		};
		task.execute();
	}

	/**
	 * A null b shows the box unchecked, but null is still stored as is in colorCode.enabled. A
	 * missing mark or colorCode is created first, so the write cannot fail on null.
	 */
	private void setFillBackground(Boolean b) {
		EventMark mark = getMarkCopy();
		if(mark == null) {
			mark = new EventMark();
		}
		if(mark.colorCode == null) {
			mark.colorCode = new EventMark.ColorCode();
		}
		fillBackgroundCheckBox.setChecked(b == null ? false : b.booleanValue());
		mark.colorCode.enabled = b;
		setEventMark(mark);
		previewButton.setMark(mark);
	}

	private void setTextColorValue(String colorName) {
		EventMark mark = getMarkCopy();
		if(mark == null) {
			mark = new EventMark();
		}
		if(mark.colorCode == null) {
			mark.colorCode = new EventMark.ColorCode();
		}

		// Resolves the colour name against the current theme. An unknown name, or one the theme
		// has no colour for, falls back to theme.title_color for the button text, while the name
		// itself is still stored in the mark.
		CalendarColorSet theme = ThemeManager.getInstance().getTheme();
		Integer color = theme.getColorByName(colorName);
		if(color == null) {
			color = theme.title_color;
		}
		textColorButton.setTextColor(color);

		mark.colorCode.code = colorName;
		setEventMark(mark);
		previewButton.setMark(mark);
	}

	private void loadHistory() {
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());

		// One shared listener for every history button. It picks the mark from the clicked button,
		// notifies the host and saves that mark to the history again before dismissing.
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!(v instanceof JIconMarkButton)) {
					return;
				}

				EventMark mark = ((JIconMarkButton)v).getMark();
				FragmentActivity activity = getActivity();
				Fragment targetFragment = getTargetFragment();
				// Dispatch order is the target fragment first, then the hosting activity. If
				// neither implements the interface, this throws instead of silently dropping the
				// choice.
				if(targetFragment instanceof OnMarkEditListener) {
					((OnMarkEditListener)targetFragment).onMarkSelected(getRequestCode(), mark);
				} else if(activity instanceof OnMarkEditListener) {
					((OnMarkEditListener)activity).onMarkSelected(getRequestCode(), mark);
				} else {
					throw new IllegalStateException("OnMarkEditListener is not implemented in fragment or activity.");
				}
				saveToHistory(mark);
				onDismiss(getDialog());
			}
		};

		AsyncTask<Void,Void,List<EventMark>> task = new AsyncTask<Void, Void, List<EventMark>>() {
			@Override
			protected List<EventMark> doInBackground(Void... params) {
				if(activityRef.get() == null) {
					return null;
				}
				List<InternalContract.MarkHistory> histories = HistoryRepository.getMarkHistories(activityRef.get());
				List<EventMark> markList = new ArrayList<>();
				for (InternalContract.MarkHistory history : histories) {
					// The hex string about to be parsed is kept in hex, so the debug log names the
					// exact value that failed.
					String hex = null;
					try {
						// Each stored colour is parsed as base-16, so "7F" becomes 127. A null
						// column becomes a null colour. If any parse fails, the whole entry is
						// skipped and the other entries are still returned.
						Integer colorCode = history.colorArgbFrame != null ? Integer.parseInt(hex = history.colorArgbFrame, 16) : null;
						Integer labelCode = history.colorArgbBackground != null ? Integer.parseInt(hex = history.colorArgbBackground, 16) : null;
						Integer textCode = history.colorArgbForeground != null ? Integer.parseInt(hex = history.colorArgbForeground, 16) : null;

						EventMark mark = new EventMark();
						mark.name = history.text;
						// Shape, colour id and fill flag are copied straight from the history row.
						// The three parsed colours go into ColorArgb in the order frame,
						// background, foreground.
						mark.kind = MarkerShape.valueOfSelf(history.shape);
						mark.colorCode = new EventMark.ColorCode(history.colorId, history.colorFill);
						mark.colorArgb = new EventMark.ColorArgb(colorCode, labelCode, textCode);
						markList.add(mark);
					} catch (NumberFormatException e) {
						if(BuildConfigReader.debug) {
							Log.e(logTag, "Cannot parse argb hex. value: " + hex, e);
						}
					}
				}
				return markList;
			}

			@Override
			protected void onPostExecute(List<EventMark> colorList) {
				super.onPostExecute(colorList);
				// With no entries, or once the dialog is closed, the history section stays hidden as
				// set in onCreateView.
				if(colorList == null || colorList.size() <= 0 || getActivity() == null) {
					return;
				}

				recentTextView.setVisibility(View.VISIBLE);
				historyLayout.setVisibility(View.VISIBLE);

				DimensionConverter dimensionConverter = new DimensionConverter(activityRef.get());

				for (EventMark mark : colorList) {
					// Each history entry becomes its own preview button, 52 scaled by the
					// DimensionConverter on each side, appended to historyLayout in the order the
					// repository returned the entries.
					JIconMarkButton b = new JIconMarkButton(getActivity());
					b.setMark(mark);
					b.setOnClickListener(listener);
					b.setWidth((int)dimensionConverter.scaleFont(52.0f));
					b.setHeight((int)dimensionConverter.scaleFont(52.0f));
					historyLayout.addView(b);
				}
			}
		};
		task.execute();
	}

	private void setMarkShape(MarkerShape shape) {
		EventMark mark = getMarkCopy();
		if(mark == null) {
			mark = new EventMark();
		}
		// The null check lets this run before onCreateView has built the array.
		if(markButtons != null) {
			for (JIconMarkButton b : markButtons) {
				b.setSelected(false);
			}
		}

		// A null shape selects the NONE button, but mark.kind still receives null below, because
		// the stored value is not normalised.
		switch (shape == null ? MarkerShape.NONE : shape) {
			case CIRCLE:
				circleButton.setSelected(true);
				break;
			case TRIANGLE:
				triangleButton.setSelected(true);
				break;
			case DOWN_TRIANGLE:
				downTriangleButton.setSelected(true);
				break;
			case ROUND_BOX:
				roundBoxButton.setSelected(true);
				break;
			case BOX:
				boxButton.setSelected(true);
				break;
			case NONE:
				noneButton.setSelected(true);
				break;
		}
		mark.kind = shape;
		setEventMark(mark);
		previewButton.setMark(mark);
	}

	private void setMarkText(String text) {
		EventMark mark = getMarkCopy();
		if(mark == null) {
			mark = new EventMark();
		}
		mark.name = text;
		setEventMark(mark);
		previewButton.setMark(mark);
	}

	private void setupShapeButtons() {
		// Every sample uses the "title_color" colour name and differs only in kind, so the buttons
		// show the shapes side by side in the same colour.
		EventMark mark = new EventMark();
		mark.kind = MarkerShape.CIRCLE;
		mark.colorCode = new EventMark.ColorCode();
		mark.colorCode.code = "title_color";

		EventMark roundBoxMark = mark.clone(); roundBoxMark.kind = MarkerShape.ROUND_BOX;
		EventMark boxMark = mark.clone(); boxMark.kind = MarkerShape.BOX;
		EventMark triangleMark = mark.clone(); triangleMark.kind = MarkerShape.TRIANGLE;
		EventMark downTriangleMark = mark.clone(); downTriangleMark.kind = MarkerShape.DOWN_TRIANGLE;
		EventMark noneMark = mark.clone(); noneMark.kind = MarkerShape.NONE;

		circleButton.setMark(mark);
		roundBoxButton.setMark(roundBoxMark);
		boxButton.setMark(boxMark);
		triangleButton.setMark(triangleMark);
		downTriangleButton.setMark(downTriangleMark);
		noneButton.setMark(noneMark);
	}

	private void bindMark() {
		EventMark mark = getMarkCopy();
		// Setting the text fires the watcher added in onCreateView. Because the text equals
		// mark.name, the watcher leaves the mark alone.
		markTextEdit.setText(mark != null && !TextUtils.isEmpty(mark.name) ? mark.name : "");
		// Without a stored mark, the dialog starts as a circle with empty text, the "title_color"
		// colour and fill unset.
		setMarkShape(mark == null ? MarkerShape.CIRCLE : mark.kind);
		setMarkText(mark == null ? "" : mark.name);
		EventMark.ColorCode colorCode = mark == null ? null : mark.colorCode;
		setTextColorValue(colorCode == null ? "title_color" : colorCode.code);
		setFillBackground(colorCode == null ? null : colorCode.enabled);
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case and does nothing.
		switch (v == null ? -1 : v.getId()) {
			case R.id.mark_circle:
				setMarkShape(MarkerShape.CIRCLE);
				break;
			case R.id.mark_triangle:
				setMarkShape(MarkerShape.TRIANGLE);
				break;
			case R.id.mark_downtriangle:
				setMarkShape(MarkerShape.DOWN_TRIANGLE);
				break;
			case R.id.mark_round_box:
				setMarkShape(MarkerShape.ROUND_BOX);
				break;
			case R.id.mark_box:
				setMarkShape(MarkerShape.BOX);
				break;
			case R.id.mark_none:
				setMarkShape(MarkerShape.NONE);
				break;
			case R.id.text_color:
				EventMark mark = getMarkCopy();
				EventMark.ColorCode code;
				// The assignment inside the condition reads colorCode only once. A missing mark or
				// colorCode opens the picker with no preselected colour.
				String selectedColor = mark == null || (code = mark.colorCode) == null ? null : code.code;
				ColorSelectDialog dialogFragment = ColorSelectDialog.newInstance(
						this, R.id.text_color, selectedColor);
				DialogHelper.showDialog(getActivity(), dialogFragment);
				break;
			case R.id.fill_background:
				// By the time the click is delivered the checkbox has already toggled, so
				// isChecked gives the new state.
				setFillBackground(fillBackgroundCheckBox.isChecked());
				break;
			case R.id.setting:
				EventMark editedMark = getMarkCopy();
				FragmentActivity activity = getActivity();
				Fragment targetFragment = getTargetFragment();
				if(targetFragment instanceof OnMarkEditListener) {
					((OnMarkEditListener)targetFragment).onMarkSelected(getRequestCode(), editedMark);
				} else if(activity instanceof OnMarkEditListener) {
					((OnMarkEditListener)activity).onMarkSelected(getRequestCode(), editedMark);
				} else {
					throw new IllegalStateException("OnMarkEditListener is not implemented in fragment or activity.");
				}
				// The current mark is handed to the host before it is written to the history. The
				// save runs asynchronously, after this dialog starts closing.
				saveToHistory(editedMark);
				onDismiss(getDialog());
				break;
			case R.id.delete:
				FragmentActivity activity1 = getActivity();
				Fragment targetFragment1 = getTargetFragment();
				// Delete notifies the host with only the request code and does not touch the
				// history.
				if(targetFragment1 instanceof OnMarkEditListener) {
					((OnMarkEditListener)targetFragment1).onMarkDeleted(getRequestCode());
				} else if(activity1 instanceof OnMarkEditListener) {
					((OnMarkEditListener)activity1).onMarkDeleted(getRequestCode());
				} else {
					throw new IllegalStateException("OnMarkEditListener is not implemented in fragment or activity.");
				}
				onDismiss(getDialog());
				break;
			case R.id.icon:
				// Everything the icon dialog needs is captured before onDismiss, so the posted
				// runnable reads nothing from this closing fragment. If the target fragment has
				// been collected before the runnable runs, no icon dialog is shown.
				final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(getTargetFragment());
				final int requestCode = getRequestCode();
				final EventIcon icon = getEventIcon();
				final EventMark currentMark = getMarkCopy();
				// このダイアログを閉じた後にアイコン選択ダイアログを表示する
				v.post(new Runnable() {
					@Override
					public void run() {
						Fragment targetFragment = fragmentRef.get();
						if(targetFragment == null) {
							return;
						}
						IconSelectFragment dialogFragment = IconSelectFragment.newInstance(targetFragment, requestCode, icon, currentMark);
						DialogHelper.showDialog(targetFragment.getActivity(), dialogFragment);
					}
				});
				onDismiss(getDialog());
				break;
			case R.id.cancel:
				onDismiss(getDialog());
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		view = inflater.inflate(R.layout.fragment_mark_edit, container, false);
		// The arguments are read through the inherited accessors, so the value returned here is
		// unused.
		getArguments();

		circleButton = (JIconMarkButton)view.findViewById(R.id.mark_circle);
		roundBoxButton = (JIconMarkButton)view.findViewById(R.id.mark_round_box);
		boxButton = (JIconMarkButton)view.findViewById(R.id.mark_box);
		triangleButton = (JIconMarkButton)view.findViewById(R.id.mark_triangle);
		downTriangleButton = (JIconMarkButton)view.findViewById(R.id.mark_downtriangle);
		noneButton = (JIconMarkButton)view.findViewById(R.id.mark_none);
		markButtons = new JIconMarkButton[] {
				circleButton
				, roundBoxButton
				, boxButton
				, triangleButton
				, downTriangleButton
				, noneButton
		};
		textColorButton = (JButton)view.findViewById(R.id.text_color);
		fillBackgroundCheckBox = (JCheckBox)view.findViewById(R.id.fill_background);
		markTextEdit = (JEditText)view.findViewById(R.id.mark_text);
		previewButton = (JIconMarkButton)view.findViewById(R.id.mark_preview);
		iconButton = (JButton)view.findViewById(R.id.icon);
		settingButton = (JButton)view.findViewById(R.id.setting);
		deleteButton = (JButton)view.findViewById(R.id.delete);
		cancelButton = (JButton)view.findViewById(R.id.cancel);
		historyLayout = (LinearLayout)view.findViewById(R.id.history);
		recentTextView = (JTextView)view.findViewById(R.id.txt_recent);

		circleButton.setOnClickListener(this);
		roundBoxButton.setOnClickListener(this);
		boxButton.setOnClickListener(this);
		triangleButton.setOnClickListener(this);
		downTriangleButton.setOnClickListener(this);
		noneButton.setOnClickListener(this);
		textColorButton.setOnClickListener(this);
		fillBackgroundCheckBox.setOnClickListener(this);
		previewButton.setOnClickListener(this);
		iconButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Sample marks must be set after the buttons are found and before bindMark, which changes
		// their selected state.
		setupShapeButtons();

		markTextEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				EventMark mark = getMarkCopy();
				String base = mark == null ? null : mark.name;
				String current = s == null ? null : s.toString();
				base = TextUtils.isEmpty(base) ? "" :  base;
				current = TextUtils.isEmpty(current) ? "" : current;
				// Null and empty text are treated alike, and the mark is updated only on a real
				// change. For example, with mark.name null, setText("") gives base "" and current
				// "", so nothing is written.
				if(!base.equals(current)) {
					setMarkText(s == null ? null : s.toString());
				}
			}
		});

		// The history section starts hidden and becomes visible only in loadHistory's
		// onPostExecute when at least one entry loaded.
		historyLayout.setVisibility(View.GONE);
		recentTextView.setVisibility(View.GONE);
		markTextEdit.requestFocus();
		// bindMark must follow the watcher registration and setupShapeButtons. loadHistory starts
		// last, so the history buttons are added after the form is filled.
		bindMark();
		loadHistory();

		if(getTargetFragment() instanceof BackPressListener) {
			// The icon button stays visible only when the host's onBackPressed returns true.
			// Otherwise it becomes INVISIBLE and keeps its space in the layout. If neither host
			// implements BackPressListener, its visibility is left as inflated.
			iconButton.setVisibility(((BackPressListener)getTargetFragment()).onBackPressed() ? View.VISIBLE : View.INVISIBLE);
		} else if(getActivity() instanceof BackPressListener) {
			iconButton.setVisibility(((BackPressListener)getActivity()).onBackPressed() ? View.VISIBLE : View.INVISIBLE);
		}
		return view;
	}

	@Override
	public void onColorSelected(int viewId, String colorCode) {
		// Only results for the text colour button are applied. Any other view id is ignored.
		if(viewId == R.id.text_color) {
			setTextColorValue(colorCode);
		}
	}
}
