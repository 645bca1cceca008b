/*
 * Lets the user choose which sections the list view shows, and saves each choice as a boolean in
 * ThemePreferences. onCreateView loads the seven flags unless saved state exists, and onStart then
 * applies the rule that the three important sub-options are usable only while the important box is
 * checked. The setting button writes all seven flags and dismisses; cancel dismisses without
 * writing anything.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import app.prefs.BasePreferences;
import app.prefs.ThemePreferences;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;

public class ListSettingDialog extends BaseFragment implements View.OnClickListener {
	/**
	 * Only the title resource is passed; the caller becomes the target fragment.
	 */
	public static ListSettingDialog newInstance(Fragment caller) {
		Bundle args = new Bundle();

		args.putInt("title", R.string.list_setting__title);

		ListSettingDialog dialog = new ListSettingDialog();
		dialog.setTargetFragment(caller, 0);
		dialog.setArguments(args);
		return dialog;
	}

	private JButton settingButton;
	private JButton cancelButton;
	private JCheckBox noticeCheck;
	private JCheckBox importantCheck;
	private JCheckBox importantWithinMonthCheck;
	private JCheckBox importantTodoCheck;
	private JCheckBox importantCountdownCheck;
	private JCheckBox todaysTopicsCheck;
	private JCheckBox diaryCheck;

	/**
	 * Disabling also clears the three sub-options, so unticking important means false is saved for
	 * all of them too.
	 */
	private void setDependentEnabled(boolean enable) {
		importantWithinMonthCheck.setEnabled(enable);
		importantTodoCheck.setEnabled(enable);
		importantCountdownCheck.setEnabled(enable);
		if(!enable) {
			importantWithinMonthCheck.setChecked(false);
			importantTodoCheck.setChecked(false);
			importantCountdownCheck.setChecked(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs after the boxes are loaded, so sub-options stored as true while important is stored
		// as false show up cleared and disabled.
		setDependentEnabled(importantCheck.isChecked());
	}

	@Override
	public void onClick(View v) {
		switch((v == null ? -1 : v.getId())) {
			case R.id.setting:
				BasePreferences prefs = ThemePreferences.getInstance();
				// These keys must match the ones read in onCreateView, or the saved choice will
				// not be shown next time.
				prefs.putBooleanDefault("display_list_notice", noticeCheck.isChecked());
				prefs.putBooleanDefault("display_list_important", importantCheck.isChecked());
				prefs.putBooleanDefault("display_list_important_within_month", importantWithinMonthCheck.isChecked());
				prefs.putBooleanDefault("display_list_important_todo", importantTodoCheck.isChecked());
				prefs.putBooleanDefault("display_list_important_countdown", importantCountdownCheck.isChecked());
				prefs.putBooleanDefault("display_list_todays_topics", todaysTopicsCheck.isChecked());
				prefs.putBooleanDefault("display_list_diary", diaryCheck.isChecked());
				onDismiss(getDialog());
				break;
			case R.id.cancel:
				onDismiss(getDialog());
				break;
			// The important box is itself a click target, so toggling it immediately updates the
			// dependent boxes.
			case R.id.important:
				setDependentEnabled(importantCheck.isChecked());
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_settings, container, false);

		settingButton = (JButton)view.findViewById(R.id.setting);
		cancelButton = (JButton)view.findViewById(R.id.cancel);
		noticeCheck = (JCheckBox)view.findViewById(R.id.notice);
		importantCheck = (JCheckBox)view.findViewById(R.id.important);
		importantWithinMonthCheck = (JCheckBox)view.findViewById(R.id.important_within_month);
		importantTodoCheck = (JCheckBox)view.findViewById(R.id.important_todo);
		importantCountdownCheck = (JCheckBox)view.findViewById(R.id.important_countdown);
		todaysTopicsCheck = (JCheckBox)view.findViewById(R.id.todays_topics);
		diaryCheck = (JCheckBox)view.findViewById(R.id.diary);

		settingButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		importantCheck.setOnClickListener(this);

		// With saved state the boxes are not reloaded from preferences, so any edits made before a
		// recreation are left to the views' own restored state.
		if (savedInstanceState == null) {
			ThemePreferences prefs = ThemePreferences.getInstance();
			// Every flag defaults to false when it has never been saved.
			noticeCheck.setChecked(prefs.getBooleanDefault("display_list_notice", false));
			importantCheck.setChecked(prefs.getBooleanDefault("display_list_important", false));
			importantWithinMonthCheck.setChecked(prefs.getBooleanDefault("display_list_important_within_month", false));
			importantTodoCheck.setChecked(prefs.getBooleanDefault("display_list_important_todo", false));
			importantCountdownCheck.setChecked(prefs.getBooleanDefault("display_list_important_countdown", false));
			todaysTopicsCheck.setChecked(prefs.getBooleanDefault("display_list_todays_topics", false));
			diaryCheck.setChecked(prefs.getBooleanDefault("display_list_diary", false));
		}

		return view;
	}
}
