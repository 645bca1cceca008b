/*
 * Shows the calendar invitations that are still pending, meaning their acceptance equals
 * SharingStatus.NONE, newest first, and opens a dialog to accept or refuse the one tapped. A
 * nested cursor adapter runs the DAO query on a ParallelAsyncTask. The fragment asks it to reload
 * after the dialog reports a response. An accepted flag, kept across saved instance state, decides
 * whether the hosting activity ends with RESULT_OK or RESULT_CANCELED. When the view is destroyed,
 * the adapter is marked released and its cursor is dropped, so a query that finishes late closes
 * its cursor instead of showing it.
 */
package com.quatefen.open.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.sdk_db.QuatefenContract.CalendarInvitation;
import com.quatefen.sdk_db.dao.CalendarInvitationDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;

import java.lang.ref.WeakReference;

import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;

import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;

import api.model.Calendar2;

import app.util.StringUtils;

import db.SharingStatus;

/**
 * 招待一覧画面を表示します。
 */
public class InvitationListFragment extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener, InvitationDialogFragment.InvitationResponseListener {

    private static final String TAG = InvitationListFragment.class.getSimpleName();

    /**
     * 新しい画面インスタンスを取得します。
     */
    public static InvitationListFragment newInstance() {
        Bundle args = new Bundle();

        // 基本情報の設定
        args.putInt("title", R.string.invitations__title_list);

        InvitationListFragment f = new InvitationListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Key under which the accepted flag is saved in, and restored from, the instance state bundle.
     */
    private static final String ARG_ACCEPTED = "arg_accepted";

    /**
     * Becomes true once any invitation has been accepted on this screen. It is a boxed Boolean, so
     * every read checks for null and treats null as not accepted.
     */
    private Boolean accepted = false;

    private JButton cancelButton;
    private JListView listView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putBoolean takes a primitive, so a null flag is skipped rather than unboxed, which would
        // throw a NullPointerException.
        if(accepted != null)
            outState.putBoolean(ARG_ACCEPTED, accepted);
    }

    @Override
    public void onInvitationRefused(ViewInvitation invitation) {
        // listView is null until onCreateView runs; the lookup then yields null, instanceof is
        // false, and no reload happens.
        ListAdapter adapter = null==listView ? null : listView.getAdapter();
        if(adapter instanceof InvitationAdapter) {
            ((InvitationAdapter) adapter).loadInvitations();
        }
    }

    @Override
    public void onInvitationAccepted(ViewInvitation invitation) {
        ListAdapter adapter = null==listView ? null : listView.getAdapter();
        if(adapter instanceof InvitationAdapter) {
            ((InvitationAdapter) adapter).loadInvitations();
        }
        // The result is set at once, so the activity reports RESULT_OK even if it closes without
        // the cancel button.
        accepted = true;
        getActivity().setResult(Activity.RESULT_OK);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which cannot match the generated cancel id, so nothing happens.
        if((null==v ? -1 : v.getId()) == R.id.cancel) {
            // Finishes with RESULT_OK only if an invitation was accepted; false or null gives
            // RESULT_CANCELED.
            getActivity().setResult((null==accepted || !accepted) ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A cursor adapter's item is its cursor moved to that row, so only rows from a TypedCursor
        // holding a CalendarInvitation open the dialog.
        Object item = parent.getItemAtPosition(position);
        if(!(item instanceof TypedCursor)) {
            return;
        }
        Object obj = ((TypedCursor) item).readEntity();
        if(!(obj instanceof CalendarInvitation)) {
            return;
        }
        // The row entity is copied into a ViewInvitation for the dialog. This fragment, as its
        // InvitationResponseListener, later gets onInvitationAccepted or onInvitationRefused.
        ViewInvitation invitation = new ViewInvitation();
        invitation.copyFrom((CalendarInvitation) obj);

        InvitationDialogFragment dialog = InvitationDialogFragment.newInstance(this, invitation);
        DialogHelper.showDialog(this.getActivity(), dialog);
    }

    /**
     * Shows the screen's title in the hosting activity's action bar.
     */
    private void setupActionBar() {
        // getActivity() is null while the fragment is detached, so the title is only set when a
        // host exists.
        if(getActivity() != null) {
            getActivity().setTitle(R.string.invitations__calendar_invitation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invitation_list, container, false);
        setupActionBar();

        // フィールドの初期化
        accepted = false;
        // The flag is restored from saved state when present and otherwise stays false. The
        // activity result is set from it before the view is returned, so a screen recreated after
        // an acceptance still reports RESULT_OK.
        if(savedInstanceState != null && savedInstanceState.containsKey(ARG_ACCEPTED)) {
            accepted = savedInstanceState.getBoolean(ARG_ACCEPTED);
        }

        // UI部品の設定
        cancelButton = (JButton) v.findViewById(R.id.cancel);
        listView = (JListView) v.findViewById(R.id.list);

        // イベントリスナの設定
        cancelButton.setOnClickListener(this);

        // 一覧の表示を行う
        InvitationAdapter adapter = new InvitationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Result設定
        getActivity().setResult((null!=accepted && accepted) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if(listView != null) {
            // released is set before the cursor is dropped, so a query still running closes its
            // own cursor in onResult instead of installing it on a dead list.
            ListAdapter adapter = listView.getAdapter();
            if(adapter instanceof InvitationAdapter) {
                ((InvitationAdapter) adapter).released = true;
            }
            // changeCursor(null) closes the cursor now held by the adapter, which only happens
            // when the adapter is a CursorAdapter.
            if(adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).changeCursor(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDialogClick(int requestCode, Bundle args, DialogInterface dialog, int which) {

    }

    @Override
    public void onDialogCancelled(int requestCode, Bundle args, DialogInterface dialog) {

    }

    @Override
    public void onDialogDismissed(int requestCode, Bundle args, DialogInterface dialog) {
    }

    /**
     * 招待一覧のCursorAdapter。
     */
    private static class InvitationAdapter extends WeakContextCursorAdapter {

        /**
         * Field initializers run after super(context) returns and before loadInvitations, so all
         * three flags are false when the first load starts.
         */
        public InvitationAdapter(Context context) {
            super(context);
            loadInvitations();
        }

        /**
         * loading is true while a query task is outstanding. reloadRequested records that another
         * load was asked for during that time. released is set by the fragment in onDestroyView.
         */
        private boolean loading = false;
        private boolean reloadRequested = false;
        private boolean released = false;

        /** リロードを要求します。 */
        private void requestReload() {
            reloadRequested = true;
        }
        /** {@link #requestReload()}で要求されているかを判断します。 */
        private boolean isReloadRequested() {
            return reloadRequested;
        }

        /** ローディング中とします。 */
        private void markLoading() {
            loading = true;
        }
        /** ローディング中かを判断します。 */
        private boolean isLoading() {
            return loading;
        }

        /** ローディング中をクリアします。 */
        private void clearLoading() {
            loading = false;
        }

        /** リロード要求をクリアします。 */
        private void clearReloadRequest() {
            reloadRequested = false;
        }

        /** アイテムをロードします。 */
        public void loadInvitations() {
            // Requests made during a load are merged: two responses arriving mid-load set
            // reloadRequested once, and exactly one more load runs after the current one ends.
            if(isLoading()) {
                requestReload();
                return;
            }
            markLoading();

            // Weak references keep the task from holding the activity or adapter alive. If the
            // context is gone, doInBackground returns null and no query is made.
            final WeakReference<Context> contextRef = getContextRef();
            final WeakReference<InvitationAdapter> adapterRef = new WeakReference<InvitationAdapter>(this);
            new ParallelAsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... voids) {
                    Context context = contextRef.get();
                    if(context == null) return null;
                    CalendarInvitationDao dao = (CalendarInvitationDao) DaoManager.getDao(CalendarInvitation.class);
                    // Selects rows whose acceptance column equals SharingStatus.NONE's value,
                    // ordered by _id descending, so the highest id comes first.
                    return dao.queryTypedContext(context, dao.defaultUri(), "acceptance=?", new String[]{ SharingStatus.NONE.value() }, "_id DESC");
                }

                @Override
                protected void onCancelled() {
                    // Clearing loading here keeps a cancelled task from blocking every later load,
                    // and a queued reload is still run.
                    super.onCancelled();
                    InvitationAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        adapter.clearLoading();
                        if(adapter.isReloadRequested()) {
                            adapter.clearReloadRequest();
                            adapter.loadInvitations();
                        }
                    }
                }

                @Override
                protected void onResult(Cursor cursor) {
                    super.onResult(cursor);
                    InvitationAdapter adapter = adapterRef.get();
                    // With the adapter collected or released, no list will show the cursor, so it
                    // is closed here to avoid leaking it.
                    if(adapter == null || adapter.released) {
                        // The list's view is gone, so the cursor is closed instead of being shown.
                        if(cursor != null) cursor.close();
                        return;
                    }
                    // changeCursor swaps in the new rows and closes the previous cursor. The flags
                    // are cleared only afterwards, so a reload queued meanwhile starts against the
                    // updated adapter.
                    adapter.changeCursor(cursor);
                    adapter.notifyDataSetChanged();
                    adapter.clearLoading();
                    if(adapter.isReloadRequested()) {
                        adapter.clearReloadRequest();
                        adapter.loadInvitations();
                    }
                }
            }.execute();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Object obj = null;
            if(cursor instanceof TypedCursor) {
                obj = ((TypedCursor) cursor).readEntity();
            }
            if(!(obj instanceof CalendarInvitation)) {
                return;
            }
            CalendarInvitation item = (CalendarInvitation) obj;

            UniversalImageView icon = (UniversalImageView) view.findViewById(R.id.icon);
            if(icon != null) {
                // With no avatar, the image is cleared and hidden, so a recycled row does not keep
                // the previous host's icon.
                if(!TextUtils.isEmpty(item.hostAvatar)) {
                    icon.setImageURI(Uri.parse(item.hostAvatar));
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.clearImage();
                    icon.setVisibility(View.GONE);
                }
            }
            TextView name = (JTextView) view.findViewById(R.id.user_name);
            if(name != null) {
                if(TextUtils.isEmpty(item.hostAccount) && TextUtils.isEmpty(item.hostName)) {
                    name.setText("");
                } else {
                    // Shows the name followed by the account in parentheses: hostName "A" with
                    // account "b" gives "A(b)", an account alone gives "(b)".
                    name.setText((TextUtils.isEmpty(item.hostName) ? "" : item.hostName) + (TextUtils.isEmpty(item.hostAccount) ? "" : "(" + item.hostAccount + ")"));
                }
            }
            TextView cal = (JTextView) view.findViewById(R.id.calendar_name);
            if(cal != null) {
                Calendar2 calendar = null;
                // The calendar field holds JSON parsed into Calendar2. An empty field, a null
                // parse result or an empty name all leave the calendar text blank.
                if(!TextUtils.isEmpty(item.calendar)) {
                    calendar = StringUtils.fromJson(item.calendar, Calendar2.class);
                }
                if(calendar == null || TextUtils.isEmpty(calendar.name)) {
                    cal.setText("");
                } else {
                    cal.setText(calendar.name);
                }
            }

            ContentViewBinder.scaleView(view);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row is inflated with no parent, so the inflater does not apply the layout
            // parameters of the row layout's root.
            return getInflater(context).inflate(R.layout.item_invitation_list, null, false);
        }
    }
}
