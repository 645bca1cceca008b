/*
 * Shows a read-only list of app information: device model, OS release, app version and, when one
 * is stored, the GDPR agreement timestamp. onCreate wraps an AppInfoAdapter in a CompositeAdapter,
 * onCreateView finds the list, and onViewCreated attaches the adapter, so the three must run in
 * that order. onStart starts a background LoadInfoTask only while the adapter is empty, and onStop
 * cancels a task that has not finished. The task builds the rows off the UI thread and appends
 * them to the info adapter when it completes. AppInfoFactory creates the fragment with its title
 * argument.
 */
package com.quatefen.open;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import agreement.ContentViewBinder;
import app.base.BaseFragment2;
import app.listing.CompositeAdapter;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.PrefUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * アプリ情報を表示する。
 */
public class AppInfoFragment extends BaseFragment2 {

    /**
     * A row whose label and value are resolved with a Context when it is bound, not when it is
     * built.
     */
    private abstract class InfoRow {
        public abstract CharSequence getLabel(Context context);
        public abstract CharSequence getValue(Context context);
    }

    /**
     * Keeps the label as a resource id until first shown, then caches the resolved text.
     */
    private class InfoItem extends InfoRow {
        private CharSequence label;
        private int labelRes;
        private String value;

        public InfoItem(int labelRes, String value) {
            this.labelRes = labelRes;
            this.value = value;
        }

        @Override
        public CharSequence getLabel(Context context) {
            // The cache counts only non-empty text, so a label resource with empty text is looked
            // up again on every call.
            if(TextUtils.isEmpty(this.label)) {
                this.label = context.getResources().getText(labelRes);
            }
            return this.label;
        }

        @Override
        public CharSequence getValue(Context context) {
            return this.value;
        }
    }

    /**
     * Every row is disabled (isEnabled and areAllItemsEnabled both return false), so the list is
     * for display only; item ids are simply positions.
     */
    private static class AppInfoAdapter extends ListBaseAdapter<InfoRow> {
        private final LayoutInflater inflater;

        public AppInfoAdapter(Context context) {
            super(context);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Context context = getContext();
            InfoRow item = getItem(i);
            // Inflation and theme binding happen only for a new row view; a recycled view is
            // reused as already bound.
            if(view == null) {
                view = this.inflater.inflate(R.layout.item_appinfo_simple, viewGroup, false);
                ContentViewBinder.bindWithGroup(view, viewGroup, ThemeManager.getInstance().getController());
            }
            TextView label = (JTextView)view.findViewById(R.id.label);
            TextView value = (JTextView)view.findViewById(R.id.value);
            // The null checks let a row layout leave out either text view without failing.
            if(label != null) {
                label.setText(item.getLabel(context));
            }
            if(value != null) {
                value.setText(item.getValue(context));
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    private ListView listView;
    private CompositeAdapter adapter;
    private AppInfoAdapter infoAdapter;
    /**
     * The running load, or null after onStop cancels it; a finished task is kept but never reused.
     */
    private LoadInfoTask loadTask;

    @Override
    public void onStart() {
        super.onStart();
        // After a cancelled load the adapter is still empty, so the next onStart loads again; once
        // rows exist, no reload happens.
        if(this.adapter.getCount() <= 0) {
            this.loadTask = new LoadInfoTask(getContext());
            this.loadTask.execute();
        }
    }

    @Override
    public void onStop() {
        // A finished task is left alone; cancel(true) may interrupt a task that is still running.
        if(this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs listView from onCreateView and adapter from onCreate to be set already, or these calls
        // throw NullPointerException.
        this.listView.setAdapter(this.adapter);
        this.listView.setDivider(null);
        this.listView.setDividerHeight(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The composite adapter has the info adapter as its only child; row counts seen by onStart come
        // from it.
        super.onCreate(savedInstanceState);
        this.infoAdapter = new AppInfoAdapter(getContext());
        this.adapter = new CompositeAdapter(getContext());
        this.adapter.addAdapter(this.infoAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_info, container, false);
        this.listView = (ListView) v.findViewById(R.id.list);
        return v;
    }

    public static AppInfoFragment.AppInfoFactory newFactory() {
        return new AppInfoFragment.AppInfoFactory();
    }

    /**
     * Adds nothing beyond the base class; the list is not reloaded on refresh.
     */
    @Override
    public void refresh(RefreshInfo refreshInfo) {
        super.refresh(refreshInfo);
    }

    @Override
    public void onRefresh(RefreshInfo refreshInfo, ThemeController theme) {
        super.onRefresh(refreshInfo, theme);
    }

    public static class AppInfoFactory {

        public AppInfoFragment create() {
            Bundle args = new Bundle();
            // The title argument holds a string resource id, not text.
            args.putInt("title", R.string.appinfo_title);
            AppInfoFragment fragment = new AppInfoFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadInfoTask extends AsyncTask<Void, Void, List<InfoRow>> {

        private final Context appContext;

        LoadInfoTask(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        protected List<InfoRow> doInBackground(Void... params) {
            List<InfoRow> rows = new ArrayList<>();
            // When the task is already cancelled it returns an empty list; AsyncTask then calls
            // onCancelled rather than onPostExecute, so nothing is appended.
            if(isCancelled()) {
                return rows;
            }

            {
                // device info.
                InfoItem item = new InfoItem(R.string.appinfo_label_model, Build.MODEL);
                rows.add(item);
            }

            {
                // os version.
                InfoItem item = new InfoItem(R.string.appinfo_label_version_os, Build.VERSION.RELEASE);
                rows.add(item);
            }

            {
                // app version.
                InfoItem item = new InfoItem(R.string.appinfo_label_version_app, "1.1.18");
                rows.add(item);
            }
            // Checking for the key first keeps the row out when no agreement time is stored,
            // instead of showing the 0 default; the value appears as the raw long number.
            if(PrefUtils.containsPref(this.appContext, "agreement_time_gdpr")) {
                long timestamp = PrefUtils.getLongPref(this.appContext, "agreement_time_gdpr", 0L);
                InfoItem item = new InfoItem(R.string.appinfo_label_timestamp, String.valueOf(timestamp));
                rows.add(item);
            }
            return rows;
        }

        @Override
        protected void onPostExecute(List<InfoRow> infoRows) {
            super.onPostExecute(infoRows);
            // Runs on the UI thread and appends, so rows are added only once because onStart starts a
            // load only when the list is empty.
            AppInfoFragment.this.infoAdapter.addAll2(infoRows);
            AppInfoFragment.this.infoAdapter.notifyDataSetChanged();
        }
    }

}
