/*
 * Shows the pending alerts read from AlertDao, lets the user open one, and lets the user dismiss
 * them all at once. Loading, deleting one alert, dismissing all fired alarms and rescheduling on
 * destroy each run in their own AsyncTask, with results applied on the main thread. loadAlerts
 * runs on every onResume and after a successful single delete. The views are bound in onCreateView
 * and the adapter is attached in onActivityCreated, so list setup depends on that lifecycle order.
 * Closing pops the back stack and tells the host activity, if it implements OnCloseListener.
 */
package com.quatefen.open.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import adapters.AlertAdapter;

import app.base.BaseFragment2;

import util.CollectionUtils;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;

import app.dao.TypedCursor;

import dao.AlertDao;

import agreement.Transform;

import app.calendar.view2.EventItem;

import java.util.ArrayList;
import java.util.List;

import app.event.recur.AlertEventData;

import app.util.BuildConfigReader;

import com.quatefen.sdk_provider.InstanceManager;

public class AlertReminderFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener {

    /**
     * The host activity implements this to learn that the fragment was closed by the dismiss
     * button or by the back key.
     */
    public interface OnCloseListener {
        void onClose();
    }

    private JListView listView;
    private JButton dismissButton;
    private AlertAdapter adapter;

    /**
     * Wraps each AlertEventData row in an EventItem, which is the type AlertAdapter holds.
     */
    private final Transform<AlertEventData, EventItem> entryConverter = new Transform<AlertEventData, EventItem>() {
        @Override
        public EventItem apply(AlertEventData alert) {
            return new EventItem(alert);
        }
    };

    /**
     * The back stack is popped first. Hosts that do not implement OnCloseListener only see the
     * pop.
     */
    private void dismissFragment() {
        getFragmentManager().popBackStack();
        FragmentActivity activity = getActivity();
        if(activity instanceof OnCloseListener) {
            ((OnCloseListener) activity).onClose();
        }
    }

    /**
     * Deletes one alert row, matched by event id, begin time and alarm time. The list reloads only
     * when at least one row was deleted, so a zero count leaves the screen unchanged.
     */
    private void dismissAlert(final long id, final long begin, final long alarm) {
        // The application context is passed in, so the background work does not hold the activity
        // itself.
        new AsyncTask<Context, Void, Integer>() {
            @Override
            protected Integer doInBackground(Context... params) {
                return AlertDao.deleteAlert(params[0], id, begin, alarm);
            }
            @Override
            protected void onPostExecute(Integer result) {
                if(result > 0) {
                    loadAlerts();
                }
            }
        }.execute(getActivity().getApplicationContext());
    }

    /**
     * Marks every fired alarm as dismissed. The count is only logged in debug builds, and the list
     * is not reloaded because onClick closes the fragment right after.
     */
    private void dismissFiredAlarms() {
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... params) {
                int count = AlertDao.dismissAllFired(params[0]);
                if (BuildConfigReader.debug) {
                    Log.d("AlertReminderFragment", String.format("Dismissed fired alarms: %d", count));
                }

                return null;
            }
        }.execute(getActivity().getApplicationContext());
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter needs the activity, and listView already exists here because onCreateView
        // ran first.
        adapter = new AlertAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    public static AlertReminderFragment newInstance() {
        Bundle args = new Bundle();
        // Stores the notify string resource id under the title key of the arguments.
        args.putInt("title", R.string.notify);
        AlertReminderFragment fragment = new AlertReminderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onPreExecute disables the dismiss button while loading, and showAlerts enables it again only
     * when the result is not empty.
     */
    private void loadAlerts() {
        new AsyncTask<Context, Void, List<EventItem>>() {
            @Override
            protected List<EventItem> doInBackground(Context... params) {
                TypedCursor<AlertEventData> cursor = AlertDao.queryAlerts(getActivity());
                try {
                    // The cursor is closed in finally, so it is released even when the conversion
                    // throws.
                    return new ArrayList<EventItem>(CollectionUtils.transform(cursor.toList(), entryConverter));
                } finally {
                    cursor.close();
                }
            }
            @Override
            protected void onPostExecute(List<EventItem> result) {
                showAlerts(result);
            }
            @Override
            protected void onPreExecute() {
                dismissButton.setEnabled(false);
            }
        }.execute(getActivity());
    }

    private void showAlerts(List<EventItem> alerts) {
        // Clearing first makes each load replace the list instead of adding to it.
        adapter.clear();
        adapter.addAll(alerts);
        adapter.notifyDataSetChanged();

        dismissButton.setEnabled(alerts.size() > 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAlerts();
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Cancels all of this app's notifications, marks the fired alarms dismissed in the
        // background, and then closes the fragment. The task has already taken the application
        // context before the pop.
        if(v == dismissButton) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(getContext());
            manager.cancelAll();
            dismissFiredAlarms();
            dismissFragment();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        EventItem item = adapter.getItem(position);
        long eventId = item.event.id;
        long beginMillis = item.event.beginMillis;
        // The tapped alert is dismissed using the current time as its alarm time, and then the
        // event detail opens with request code 19.
        dismissAlert(eventId, beginMillis, System.currentTimeMillis());

        Intent intent = AlertHelper.createEventIntent(getActivity(), eventId, beginMillis);
        getActivity().startActivityForResult(intent, 19);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the down event of the back key is consumed. The up event and all other keys return
        // false.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                dismissFragment();
                return true;
            }
        }
        return false;
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alert_reminder, container, false);

        // リスト
        listView = (JListView) v.findViewById(R.id.list);

        // OKボタン
        dismissButton = (JButton) v.findViewById(R.id.dismiss);

        listView.setOnItemClickListener(this);
        dismissButton.setOnClickListener(this);

        // The button stays disabled until the first load finds at least one alert.
        dismissButton.setEnabled(false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every time the fragment is destroyed, InstanceManager.reschedule runs in the background
        // with the application context.
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... contexts) {
                new InstanceManager(contexts[0]).reschedule();
                return null;
            }
        }.execute(getActivity().getApplicationContext());
    }
}
