/*
 * Shows a non-cancellable dialog that reports progress while one event calendar is being added. It
 * registers itself as a status observer with its target fragment, or else its activity, when
 * either implements ListenerFactory. onStatusChanged picks the message and shows the close footer
 * once a final status arrives. The Builder must be used so the calendar name reaches onCreate,
 * where it is read before the view formats any message.
 */
package com.quatefen.open.eventcalendar;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import agreement.ListenerFactory;

import app.base.BaseFragment;

public class AddEventCalendarProgressDialogFragment extends BaseFragment implements View.OnClickListener, AddEventCalendarUseCase.AddEventCalendarStatusObserver {
    /**
     * Read from the arguments in onCreate and passed as the format argument of every message;
     * stays null when the Builder had no name.
     */
    private String calendarName;
    private JTextView messageView;
    private View footer;
    private View hrFooter;

    public static class Builder {
        private String calendarName;

        public Builder setCalendarName(String calendarName) {
            this.calendarName = calendarName;
            return this;
        }

        public AddEventCalendarProgressDialogFragment build() {
            Bundle args = new Bundle();
            args.putInt("title", R.string.add_event_calendar_progress_title);
            // An empty or null name is not stored, so onCreate reads null for it.
            if(!TextUtils.isEmpty(this.calendarName)) {
                args.putString("calendar_name", this.calendarName);
            }
            AddEventCalendarProgressDialogFragment fragment = new AddEventCalendarProgressDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // With back and outside touches disabled, the close button is the only way to dismiss the
        // dialog, and that button is visible only in the error and success states.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_add_event_calendar_progress, container, false);

        messageView = (JTextView) view.findViewById(R.id.message);
        this.footer = view.findViewById(R.id.footer);
        this.hrFooter = view.findViewById(R.id.hr_footer);

        JButton closeButton = (JButton) view.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        // Registers first, then applies PREPARE so the dialog starts with the start message and a
        // hidden footer before any real status arrives.
        registerObserver();
        onStatusChanged(AddEventCalendarUseCase.ADD_STATUS_PREPARE);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the registration made in onCreateView before the base class runs. Registering and
        // unregistering look up the holder in the same order.
        unregisterObserver();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.calendarName = getArguments() == null ? null : getArguments().getString("calendar_name");
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        switch (v == null ? -1 : v.getId()) {
            case R.id.close_btn:
                dismiss();
                break;
        }
    }

    /**
     * The target fragment takes precedence over the activity, and the observer is added to at most
     * one holder; if neither implements ListenerFactory, the dialog receives no status updates.
     */
    private void registerObserver() {
        Fragment fragment = getTargetFragment();
        if(fragment instanceof ListenerFactory) {
            ((ListenerFactory)fragment).createListener(AddEventCalendarUseCase.AddEventCalendarStatusObserver.class).add(this);
            return;
        }
        Activity activity = getActivity();
        if(activity instanceof ListenerFactory) {
            ((ListenerFactory)activity).createListener(AddEventCalendarUseCase.AddEventCalendarStatusObserver.class).add(this);
            return;
        }
    }

    private void unregisterObserver() {
        Fragment fragment = getTargetFragment();
        if(fragment instanceof ListenerFactory) {
            ((ListenerFactory)fragment).createListener(AddEventCalendarUseCase.AddEventCalendarStatusObserver.class).remove(this);
            return;
        }
        Activity activity = getActivity();
        if(activity instanceof ListenerFactory) {
            ((ListenerFactory)activity).createListener(AddEventCalendarUseCase.AddEventCalendarStatusObserver.class).remove(this);
            return;
        }
    }

    /**
     * Formats the resource with the calendar name; any exception from formatting or setting the
     * text is printed, and the previous message stays.
     */
    private void showMessage(int message) {
        try {
            String msg = getString(message, this.calendarName);
            this.messageView.setText(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFooterVisibility(int status) {
        // Statuses ERROR (2) and SUCCESS (3) show the footer; PREPARE (0) and START (1) hide it.
        int displayFooter = status >= AddEventCalendarUseCase.ADD_STATUS_ERROR ? View.VISIBLE : View.GONE;
        this.hrFooter.setVisibility(displayFooter);
        this.footer.setVisibility(displayFooter);
    }

    @Override
    public void onStatusChanged(int status) {
        // PREPARE and START share the start message, and any status above ERROR is treated as
        // success.
        if(status <= AddEventCalendarUseCase.ADD_STATUS_START) {
            showMessage(R.string.add_event_calendar_progress_message_start);
        } else if(status == AddEventCalendarUseCase.ADD_STATUS_ERROR) {
            showMessage(R.string.add_event_calendar_progress_message_error);
        } else {
            showMessage(R.string.add_event_calendar_progress_message_success);
        }
        updateFooterVisibility(status);
    }
}
