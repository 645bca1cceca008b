/*
 * Lets the user pick male, female or no gender preference on one step of the initial setup and
 * reports the outcome to the host activity. A gender button writes its choice as an integer under
 * the "recommend_gender" preference and then reports completion. The cancel button skips saving
 * and reports cancellation instead. Both paths look up the host activity only when the click
 * happens.
 */
package com.quatefen.open.init;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;

import app.prefs.GeneralPreferences;

import types2.TargetGender;

/**
 * Init-setting step that stores the recommendation gender and then reports to the host activity.
 * The host activity must implement SettingFragment.SettingListener, or a click throws
 * IllegalStateException.
 */
public class GenderSelectFragment extends SettingFragment implements View.OnClickListener {
    private JButton maleButton;
    private JButton femaleButton;
    private JButton noneButton;
    private JButton cancelButton;

    /**
     * Puts the title string resource id into the arguments under "title", so it survives fragment
     * recreation.
     */
    public static GenderSelectFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.easy_setting);

        GenderSelectFragment fragment = new GenderSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public GenderSelectFragment() {
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no case, so that click is ignored.
        switch (view == null ? -1 : view.getId()) {
            case R.id.male:
            case R.id.female:
            case R.id.none:
                // 保存
                TargetGender target = null;
                // The outer case guarantees one of these three ids, so target is always set before
                // value() is called; the "none" button stores BOTH.
                switch (view.getId()) {
                    case R.id.male:
                        target = TargetGender.MALE;
                        break;
                    case R.id.female:
                        target = TargetGender.FEMALE;
                        break;
                    case R.id.none:
                        target = TargetGender.BOTH;
                        break;
                }
                // With no break, control falls through into the cancel case, whose id check sends
                // these clicks to onComplete rather than onCancel.
                GeneralPreferences.getInstance().putIntDefault("recommend_gender", target.value());

            case R.id.cancel:
                if(view.getId() == R.id.cancel) {
                    // キャンセル
                    final FragmentActivity activity = getActivity();
                    // getActivity() is null once the fragment is detached, and null fails
                    // instanceof, so a detached click throws the same IllegalStateException as a
                    // host without the listener.
                    if(!(activity instanceof SettingFragment.SettingListener)){
                        throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
                    }
                    final SettingListener listener = (SettingListener) activity;
                    listener.onCancel();
                } else {
                    // 保存完了
                    final FragmentActivity activity = getActivity();
                    if(!(activity instanceof SettingFragment.SettingListener)){
                        throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
                    }
                    final SettingListener listener = (SettingListener) activity;
                    listener.onComplete();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_gender_select, container, false);

        // The casts assume the layout declares these four ids as JButton views; a missing id would
        // make the setOnClickListener calls below throw NullPointerException.
        maleButton = (JButton) v.findViewById(R.id.male);
        femaleButton = (JButton) v.findViewById(R.id.female);
        noneButton = (JButton) v.findViewById(R.id.none);

        cancelButton = (JButton) v.findViewById(R.id.cancel);

        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        noneButton.setOnClickListener(this);

        cancelButton.setOnClickListener(this);

        return v;
    }
}
