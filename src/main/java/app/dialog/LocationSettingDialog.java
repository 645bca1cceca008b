/*
 * Shows options tied to location use and stores the weather choice in GeneralPreferences. After
 * the view is created, loadCheckStates reads the stored value in a background task and pushes it
 * into the checkboxes through null-safe setters. Pressing setting copies the box states on the UI
 * thread, writes the weather flag in one background task, then dismisses, passing first through a
 * second task when data collection is checked. The route row and its checkbox are hidden.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import agreement.DialogAsyncTask;
import app.base.BaseFragment;
import app.prefs.GeneralPreferences;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;

import java.lang.ref.WeakReference;

/**
 * 地点設定画面ダイアログ
 */
public class LocationSettingDialog extends BaseFragment implements View.OnClickListener {
	private static final String TAG = LocationSettingDialog.class.getSimpleName();

	/**
	 * The title resource is the only argument; the caller becomes the target fragment.
	 */
	public static LocationSettingDialog newInstance(Fragment caller) {
		Bundle args = new Bundle();

		args.putInt("title", R.string.location_setting);

		LocationSettingDialog dialog = new LocationSettingDialog();
		dialog.setTargetFragment(caller, 0);
		dialog.setArguments(args);
		return dialog;
	}

	private JButton settingButton;
	private JButton cancelButton;
	private JCheckBox weatherCheck;
	private JCheckBox routeCheck;
	private JCheckBox dataCollectCheck;

	private void loadCheckStates() {
		// Weak so the task does not keep a dismissed dialog alive; the results are dropped if the
		// dialog is gone.
		final WeakReference<LocationSettingDialog> dialogRef = new WeakReference<>(this);
		new DialogAsyncTask<Void, Void, Void>(getActivity(), this) {
			private boolean weatherChecked;
			private boolean routeChecked;
			private boolean dataCollectChecked;
			private boolean dataCollectAllowed;
			@Override
			protected Void doInBackground(Void... params) {
				beginBackgroundWork();
				// The weather at the current location shows while its category is chosen.
				this.weatherChecked = GeneralPreferences.getInstance().getBooleanDefault("recommend_setting_category_weather", true);
				// Both data-collect flags are false here, so the box always loads unchecked; it is
				// checked only when both flags are true.
				this.dataCollectChecked = false;
				this.dataCollectAllowed = false;
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				LocationSettingDialog ref = dialogRef.get();
				if (ref == null) {
					return;
				}
				// The setters skip any checkbox view that is null.
				ref.setWeatherChecked(weatherChecked);
				ref.setRouteChecked(routeChecked);
				ref.setDataCollectChecked(dataCollectChecked && dataCollectAllowed);
			}
		}.execute();
	}

	/**
	 * Reads false while no view has been inflated, since the field is only set in onCreateView.
	 */
	private boolean isWeatherChecked() {
		return weatherCheck != null && weatherCheck.isChecked();
	}
	private void setWeatherChecked(boolean checked) {
		if (weatherCheck != null) {
			weatherCheck.setChecked(checked);
		}
	}

	private boolean isRouteChecked() {
		return routeCheck != null && routeCheck.isChecked();
	}
	private void setRouteChecked(boolean checked) {
		if (routeCheck != null) {
			routeCheck.setChecked(checked);
		}
	}

	private boolean isDataCollectChecked() {
		return dataCollectCheck != null && dataCollectCheck.isChecked();
	}
	private void setDataCollectChecked(boolean checked) {
		if (dataCollectCheck != null) {
			dataCollectCheck.setChecked(checked);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadCheckStates();
	}

	@Override
	public void onClick(View v) {
		switch ((v == null) ? -1 : v.getId()) {
			case R.id.setting:
				final WeakReference<LocationSettingDialog> dialogRef = new WeakReference<>(this);
				// Values are taken on the UI thread before any task starts; the background tasks
				// only use these finals.
				final boolean weatherChecked = isWeatherChecked();
				isRouteChecked();
				final boolean dataCollectChecked = isDataCollectChecked();

				// Built here but run only from the save task's onPostExecute, and only when data
				// collection was checked; apart from beginBackgroundWork it does nothing before
				// dismissing.
				DialogAsyncTask<Void, Void, Void> dismissTask = new DialogAsyncTask<Void, Void, Void>(getActivity(), this) {
					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);
						LocationSettingDialog ref = dialogRef.get();
						if (ref == null) {
							return;
						}
						ref.onDismiss(ref.getDialog());
					}

					@Override
					protected Void doInBackground(Void... params) {
						beginBackgroundWork();
						return null;
					}
				};

				new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
					@Override
					protected Boolean doInBackground(Void... params) {
						beginBackgroundWork();
						// Stores the same key that loadCheckStates reads, so the next opening
						// shows this choice.
						GeneralPreferences.getInstance().putBooleanDefault("recommend_setting_category_weather", weatherChecked);
						return false;
					}

					@Override
					protected void onPostExecute(Boolean aBoolean) {
						super.onPostExecute(aBoolean);
						LocationSettingDialog ref = dialogRef.get();
						if (ref == null) {
							return;
						}
						// Either path ends in onDismiss, and only after the save has finished.
						if (dataCollectChecked) {
							dismissTask.execute();
						} else {
							ref.onDismiss(ref.getDialog());
						}
					}
				}.execute();
				break;
			case R.id.cancel:
				onDismiss(getDialog());
				break;
			case R.id.weather:
				// Clicking the weather row flips its checkbox.
				setWeatherChecked(!isWeatherChecked());
				break;
			case R.id.data_collect:
				// Same toggle as the weather row, for the data-collect row.
				setDataCollectChecked(!isDataCollectChecked());
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_setting, container, false);

		getArguments();

		settingButton = (JButton)view.findViewById(R.id.setting);
		cancelButton = (JButton)view.findViewById(R.id.cancel);
		weatherCheck = (JCheckBox)view.findViewById(R.id.check_weather);
		routeCheck = (JCheckBox)view.findViewById(R.id.check_route);
		dataCollectCheck = (JCheckBox)view.findViewById(R.id.check_data_collect);

		settingButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The rows, not just the checkboxes, receive clicks; onClick toggles the matching box.
		view.findViewById(R.id.weather).setOnClickListener(this);
		view.findViewById(R.id.route).setOnClickListener(this);
		view.findViewById(R.id.data_collect).setOnClickListener(this);

		// The route row and its checkbox are hidden, so the route option can be neither seen nor
		// clicked.
		view.findViewById(R.id.route).setVisibility(View.GONE);
		routeCheck.setVisibility(View.GONE);

		return view;
	}
}
