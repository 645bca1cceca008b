/*
 * Shows the members a calendar is shared with, lets the user change each member's role or remove
 * members, and writes the result back through the calendar API. onCreateView reads the local
 * calendar id from saved state or arguments, installs MemberAclAdapter and derives permissionSet
 * from the calendar; onViewCreated then loads the calendar from the local DAO, fetches its ACLs
 * from the server, or redisplays restored lists. originalAcls keeps the fetched snapshot while the
 * adapter holds the editable copies; hasChanges compares the two to swap the add and update
 * buttons. Update runs saveAcls, which diffs the edited list against a fresh server list and
 * finishes the activity on success. Invitation callbacks run sendInvitation, which creates a
 * server invitation and passes it to InvitationSender.
 */
package com.quatefen.open.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.share.InvitationSender.InvitationType;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import app.base.BaseFragment2;
import app.share.AclListener;
import app.share.CalendarHolder;
import app.share.DismissListener;
import app.share.InvitationDialogFragment;
import app.share.InvitationQuatefenIdFragment;
import app.share.InvitationListener;
import app.share.InvitationResult;
import app.share.RefreshListener;
import app.share.ReloadListener;

import access.permission.AccessRole;
import access.permission.CalendarPermission;
import access.permission.ShareType;

import api.model.AccessRule;
import api.model.Person;

import app.astro.DialogHelper;
import app.calendar.query.CalendarQuery;
import app.dao.provider.DaoManager;
import app.files.CalendarApiClient;
import app.files.ErrorMessage;
import app.files.TokenStoreContext;
import agreement.AppUtils;
import agreement.DialogAsyncTask;
import agreement.ContentViewBinder;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.account.AccountStore;
import http.HttpTransportFactory;
import json.JsonConverter;

/**
 * カレンダー共有メンバ一覧画面
 */
public class ShareMemberListFragment extends BaseFragment2 implements View.OnClickListener, View.OnKeyListener,
        JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener,
        CalendarHolder, AclListener, DismissListener, RefreshListener, InvitationListener, ReloadListener {
    /**
     * Used only for logging, and every log call here is gated by BuildConfigReader.DEBUG.
     */
    private static final String TAG = ShareMemberListFragment.class.getSimpleName();

    /**
     * These views are looked up in onCreateView; updateButtons uses them without null checks, so
     * it must only run after onCreateView.
     */
    private JTextView headerTitle;
    private JButton addMemberButton;
    private JButton updateButton;
    private JButton cancelButton;
    private JListView memberList;

    /** カレンダーID */
    private Long calendarId;
    /** カレンダー */
    private ViewCalendar calendar;
    /** 元ACLリスト */
    private ArrayList<ViewAcl> originalAcls;
    /** 現在ACLリスト */
    private ArrayList<ViewAcl> acls;
    /** 招待リクエスト メッセージ */
    private String invitationMessage;
    /** 権限(セッション) */
    private CalendarPermission permissionSet = null;

    /**
     * カレンダーをロードします。
     * @param calendarId カレンダーID
     */
    private void loadCalendar(long calendarId) {
        // The task holds the activity weakly so a finished activity can be collected; when it is
        // gone the background step returns null.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, ViewCalendar>() {
            @Override
            protected ViewCalendar doInBackground(Void... values) {
                Activity context = activityRef.get();
                if (context == null) {
                    return null;
                }
                // Looks the calendar up by its local id; a missing row yields null, which
                // onPostExecute treats as a reason to close the screen.
                CalendarDao calDao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
                QuatefenContract.Calendar quatefenCal = calDao.findById(context, calendarId);
                if (quatefenCal != null) {
                    return ViewCalendar.fromQuatefenCalendar(quatefenCal);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ViewCalendar calendar) {
                super.onPostExecute(calendar);
                // With no calendar the activity is finished and nothing more is loaded.
                if (calendar == null) {
                    Activity context = activityRef.get();
                    if (context != null) {
                        context.finish();
                        return;
                    }
                }
                // setCalendar must run first because updateHeader reads the permissionSet it
                // derives; loadAcls then fetches the member list for the same calendar.
                setCalendar(calendar);
                updateHeader();
                loadAcls(calendar);
            }

            // Adds nothing to the base behaviour.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute((Void[]) null);
    }

    /**
     * onCreateView reads this argument only when there is no saved state, so saved state wins
     * after recreation.
     */
    public static ShareMemberListFragment newInstance(long calendarId) {
        Bundle args = new Bundle();
        // The key "id" is the same one onSaveInstanceState saves, so onCreateView reads it the same way from arguments and
        // from saved state.
        args.putLong("id", calendarId);
        ShareMemberListFragment fragment = new ShareMemberListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * カレンダーに設定されている共有ACLを取得します。
     * @param calendar カレンダー
     */
    private void loadAcls(final ViewCalendar calendar) {
        // Fetches the server ACL list off the main thread. A null result, caused by a missing
        // activity, a missing calendar or any caught failure, makes onPostExecute show the load
        // error dialog.
        new DialogAsyncTask<Void, Void, List<AccessRule>>(getActivity(), this) {
            @Override
            protected List<AccessRule> doInBackground(Void... values) {
                FragmentActivity context = getActivity();
                if (context == null) {
                    return null;
                }
                if (calendar == null) {
                    return null;
                }
                CalendarApiClient apiClient = null;
                try {
                    // A credential store and token context are built for each request; the token
                    // context is shared by the API client, the sync call and the calendar query
                    // below.
                    final AccountStore httpClient = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
                    final TokenStoreContext tokenStore = new TokenStoreContext(context, httpClient);
                    // The app's account is the default; the calendar's own account replaces it
                    // only when the store finds a service registered for that account.
                    String accountName = QuatefenApplication.getInstance().getAccountName();
                    if (!TextUtils.isEmpty(calendar.accountName)) {
                        if (httpClient.findServiceByAccount(calendar.accountName) != null) {
                            // [WEB連携]
                            // 外部ストアアカウント情報オブジェクトで取得できれば
                            // カレンダーの外部ストアのアカウント名をAPIアクセス時に使用するアカウントとする。
                            accountName = calendar.accountName;
                        }
                    }

                    apiClient = new CalendarApiClient(tokenStore, accountName);
                    // syncId is the server-side calendar id; the local calendar.calendarId is only
                    // used to sync and to reread the row.
                    String calendarId = calendar.syncId;

                    // With no server id yet, this calendar is synced and its row is read again to
                    // pick up the syncId the sync assigned.
                    if (TextUtils.isEmpty(calendarId)) {
                        // [WEB連携]
                        // カレンダーAPIキーの設定がない場合は
                        // 同期して取得済み情報を取得する。.
                        QuatefenSyncLauncher.syncCalendar(tokenStore, calendar.calendarId, BuildConfigReader.SYNC_OPTION);

                        QuatefenContract.Calendar quatefenCal = CalendarQuery.getCalendarById(tokenStore, calendar.calendarId);
                        if (quatefenCal != null) {
                            // [WEB連携]
                            // カレンダーAPIキーを設定する
                            calendarId = quatefenCal.syncId;
                        }
                    }
                    // Still no server id after syncing, so an IOException is thrown to reach the
                    // same catch path as network failures and return null.
                    if (TextUtils.isEmpty(calendarId)) {
                        if (BuildConfigReader.DEBUG) {
                            Log.d(TAG, "calendarId is null.");
                        }
                        throw new IOException();
                    }
                    // The finally block below clears the API session on every exit, including this
                    // successful return.
                    return apiClient.listAcls(calendarId);
                } catch (TimeoutException e) {
                    if (BuildConfigReader.DEBUG) {
                        Log.e(TAG, "Failed to query acl.", e);
                    }
                } catch (IOException e) {
                    if (BuildConfigReader.DEBUG) {
                        Log.e(TAG, "Failed to query acl.", e);
                    }
                } finally {
                    if (apiClient != null) {
                        try {
                            apiClient.clearSession();
                        } catch (IOException e) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<AccessRule> acls) {
                super.onPostExecute(acls);
                FragmentActivity context = getActivity();
                Fragment fragment = getFragment();
                if (context != null && fragment != null) {
                    // DIALOG_ERROR_GET_ACL is handled in onDialogDismissed, so closing this error
                    // dialog in any way finishes the activity.
                    if (acls == null) {
                        DialogHelper.showDialog(context, JAlertDialogFragment.newInstance(fragment,
                                DIALOG_ERROR_GET_ACL,
                                new JAlertDialogFragment.Builder()
                                        .setTitle(R.string.error)
                                        .setMessage(R.string.invitations__error_get_acl)
                                        .setPositiveButton(R.string.ok)));
                    } else {
                        // Each server rule is wrapped in a ViewAcl so the list can edit and clone
                        // it.
                        List<ViewAcl> acllist = new ArrayList<ViewAcl>();
                        for (AccessRule acl : acls) {
                            ViewAcl viewAcl = new ViewAcl();
                            viewAcl.copyFrom(acl);
                            acllist.add(viewAcl);
                        }
                        // setAcls keeps these objects as originals and stores clones as the
                        // current list, so edits made in the rows never alter the snapshot
                        // hasChanges compares against.
                        setAcls(acllist);
                        refreshAclList();
                        updateButtons();
                    }
                }
            }
        }.execute((Void[])null);
    }

    /**
     * Roles offered to a user who may edit everything; a spinner position is an index into this
     * array.
     */
    private static final AccessRole[] ALL_PERMISSIONS = new AccessRole[] {
        AccessRole.READER,
        AccessRole.WRITER,
        AccessRole.MANAGER
    };

    /**
     * Roles offered to a user who may only manage; MANAGER is left out so such a user cannot grant
     * it.
     */
    private static final AccessRole[] LIMITED_PERMISSIONS = new AccessRole[] {
        AccessRole.READER,
        AccessRole.WRITER
    };

    /**
     * Base of both role dropdown adapters; each item is shown through permissionLabel.
     */
    private abstract static class PermissionSpinnerAdapter extends TextArrayAdapter<AccessRole> {
        private PermissionSpinnerAdapter(Context context, AccessRole[] objects) {
            super(context, objects);
        }

        @Override
        public String formatItem(int position, AccessRole item) {
            return permissionLabel(getContext(), item);
        }
    }

    private static class FullPermissionAdapter extends PermissionSpinnerAdapter {
        private FullPermissionAdapter(Context context) {
            super(context, ALL_PERMISSIONS);
        }
    }

    private static class LimitedPermissionAdapter extends PermissionSpinnerAdapter {
        private LimitedPermissionAdapter(Context context) {
            super(context, LIMITED_PERMISSIONS);
        }
    }

    /**
     * Maps a role to its label resource; null, or a role outside the five cases, gives an empty
     * label.
     */
    private static String permissionLabel(Context context, AccessRole permission) {
        if (permission != null) {
            switch (permission) {
            case NONE:
                return context.getString(R.string.permission_none);
            case READER:
                return context.getString(R.string.permission_reader);
            case WRITER:
                return context.getString(R.string.permission_writer);
            case MANAGER:
                return context.getString(R.string.permission_manager);
            case OWNER:
                return context.getString(R.string.permission_owner);
            }
        }
        return "";
    }

    /**
     * Binds one row per ACL and decides per row, from the fragment's current permission, whether
     * the role is a dropdown, a label, or a read-only label.
     */
    private static class MemberAclAdapter extends ListBaseAdapter<ViewAcl> {
        /**
         * Caches the row's views; each show method sets visibility and detaches the old listeners
         * so a recycled row's previous listener cannot fire while getView sets the new selection.
         */
        private static class MemberViewHolder {
            public UniversalImageView icon;
            public JTextView nameView;
            public JOptionButton permissionSpinner;
            public JTextView permissionLabelView;
            public JSignButton removeButton;

            /**
             * Editable row: dropdown and remove button visible, fixed label hidden.
             */
            protected void showSpinner() {
                if (permissionSpinner != null) {
                    permissionSpinner.setVisibility(View.VISIBLE);
                    permissionSpinner.setOnItemSelectedListener(null);
                }
                if (permissionLabelView != null) {
                    permissionLabelView.setVisibility(View.GONE);
                }
                if (removeButton != null) {
                    removeButton.setVisibility(View.VISIBLE);
                    removeButton.setOnClickListener(null);
                }
            }
            /**
             * Label instead of dropdown, but the remove button stays visible, used for quick share
             * rows the user may still delete.
             */
            protected void showLabel() {
                if (permissionSpinner != null) {
                    permissionSpinner.setVisibility(View.GONE);
                    permissionSpinner.setOnItemSelectedListener(null);
                }
                if (permissionLabelView != null) {
                    permissionLabelView.setVisibility(View.VISIBLE);
                }
                if (removeButton != null) {
                    removeButton.setVisibility(View.VISIBLE);
                    removeButton.setOnClickListener(null);
                }
            }
            /**
             * Read-only row; the remove button is INVISIBLE rather than GONE so it keeps its space
             * and rows stay aligned.
             */
            protected void showReadonlyLabel() {
                if (permissionSpinner != null) {
                    permissionSpinner.setVisibility(View.GONE);
                    permissionSpinner.setOnItemSelectedListener(null);
                }
                if (permissionLabelView != null) {
                    permissionLabelView.setVisibility(View.VISIBLE);
                }
                if (removeButton != null) {
                    removeButton.setVisibility(View.INVISIBLE);
                    removeButton.setOnClickListener(null);
                }
            }

        }

        /**
         * Set to the fragment; getSession is asked again on each row bind, so rows follow the
         * current permissionSet.
         */
        private CalendarHolder permissionProvider = null;
        private AclListener changeListener = null;

        public MemberAclAdapter(Context context) {
            super(context);
        }

        /**
         * 共有ACLの変更を行っても良いか否かを返します。
         * @return 変更する場合true
         */
        private boolean canManageAcls() {
            // Needs both manage and share rights; a missing provider or permission means no
            // management.
            CalendarPermission permission = permissionProvider == null ? null : permissionProvider.getSession();
            return permission != null && permission.canManage() && permission.canShare();
        }

        /**
         * ACLオブジェクトの変更を行っても良いか否かを返します。
         * @return 変更する場合true
         */
        private boolean canEditAcls() {
            // Needs both edit-all and share rights; this check decides the full three-role
            // dropdown.
            CalendarPermission permission = permissionProvider == null ? null : permissionProvider.getSession();
            return permission != null && permission.canEditAll() && permission.canShare();
        }

        /**
         * Reports a dropdown change through the listener's onAclRemoved callback; in this fragment
         * both listener callbacks only refresh the buttons.
         */
        private void notifyPermissionChanged(final ViewAcl acl) {
            if (changeListener != null) {
                changeListener.onAclRemoved(acl);
            }
        }

        /**
         * Reports a removal through the listener's onAclAdded callback, which in this fragment
         * refreshes the buttons.
         */
        private void notifyMemberRemoved(final ViewAcl acl) {
            if (changeListener != null) {
                changeListener.onAclAdded(acl);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MemberViewHolder holder;

            // Reuses a recycled row only when it carries this adapter's holder under the
            // vtag_view_holder key; otherwise a new row is inflated without a parent.
            if (convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof MemberViewHolder) {
                holder = (MemberViewHolder) convertView.getTag(R.id.vtag_view_holder);
            } else {
                convertView = getInflater().inflate(R.layout.item_share_member_list, null, false);
                holder = new MemberViewHolder();
                holder.icon = (UniversalImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (JTextView) convertView.findViewById(R.id.name);
                holder.permissionSpinner = (JOptionButton) convertView.findViewById(R.id.permission);
                holder.permissionLabelView = (JTextView) convertView.findViewById(R.id.permission_label);
                holder.removeButton = (JSignButton) convertView.findViewById(R.id.remove);
                convertView.setTag(R.id.vtag_view_holder, holder);
            }

            final ViewAcl item = getItem(position);
            // item may be null, so the user, scope and role are each derived defensively; a null
            // role string goes to valueOfSelf.
            ViewAcl.User user = item == null ? null : item.person;
            ShareType scope = item == null || item.scope == null ? null : ShareType.valueOfSelf(item.scope.type);
            AccessRole permission = AccessRole.valueOfSelf(item == null ? null : item.permission);

            // canEditAcls is checked first. A user with full edit rights gets all three roles on
            // every row that is not a quick share, including MANAGER rows. The owner's row is
            // never changed (the save skips it), so it shows its label.
            if (AccessRole.OWNER.equals(permission)) {
                holder.showReadonlyLabel();
                // Clearing the adapter makes the selection code below skip this row and forces a
                // fresh adapter if the row later becomes editable.
                holder.permissionSpinner.setAdapter(null);
            } else if (canEditAcls()) {
                // 一括編集可能の場合はドロップダウン表示
                if (ShareType.QUICKSHARE.equals(scope)) {
                    // クイックシェアの場合は変更不可（ラベル表示）
                    holder.showLabel();
                    holder.permissionSpinner.setAdapter(null);
                } else {
                    // クイックシェア以外の場合は全権限変更可能
                    holder.showSpinner();
                    // A recycled row that already has the full adapter keeps it instead of
                    // building a new one.
                    if (!(holder.permissionSpinner.getAdapter() instanceof FullPermissionAdapter)) {
                        FullPermissionAdapter permissionAdapter = new FullPermissionAdapter(getContext());
                        holder.permissionSpinner.setAdapter(permissionAdapter);
                    }
                }
            } else if (canManageAcls() && !AccessRole.MANAGER.equals(permission)) {
                // マネージャ権限を持っている場合はドロップダウン表示
                if (ShareType.QUICKSHARE.equals(scope)) {
                    // クイックシェアの場合は変更不可（ラベル表示）
                    holder.showLabel();
                    holder.permissionSpinner.setAdapter(null);
                } else {
                    // クイックシェア以外の場合は閲覧者・編集者のみ選択可能
                    holder.showSpinner();
                    // Only READER and WRITER are offered, matching what saveAcls lets a
                    // manage-only user write.
                    if (!(holder.permissionSpinner.getAdapter() instanceof LimitedPermissionAdapter)) {
                        LimitedPermissionAdapter permissionAdapter = new LimitedPermissionAdapter(getContext());
                        holder.permissionSpinner.setAdapter(permissionAdapter);
                    }
                }
            } else {
                // ラベル表示
                holder.showReadonlyLabel();
                holder.permissionSpinner.setAdapter(null);
            }

            // アイコン
            if (user != null && !TextUtils.isEmpty(user.avatar)) {
                holder.icon.setImageURI(Uri.parse(user.avatar));
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.clearImage();
                holder.icon.setVisibility(View.GONE);
            }

            // 名前
            if (user == null || (TextUtils.isEmpty(user.authnId) && TextUtils.isEmpty(user.name))) {
                holder.nameView.setText("");
            } else {
                holder.nameView.setText(
                    (TextUtils.isEmpty(user.name) ? "" : user.name) +
                    (TextUtils.isEmpty(user.authnId) ? "" : "(" + user.authnId + ")")
                );
            }

            // The listeners hold the item and adapter weakly and return early when either has been
            // collected.
            final WeakReference<ViewAcl> itemRef = new WeakReference<ViewAcl>(item);
            final WeakReference<MemberAclAdapter> adapterRef = new WeakReference<MemberAclAdapter>(this);

            // The dropdown is set to the row's role; with no item or no role it falls back to
            // READER, while the label shows the role's text or an empty string.
            if (item != null && permission != null) {
                Adapter adapter = holder.permissionSpinner.getAdapter();
                if (adapter instanceof PermissionSpinnerAdapter) {
                    int spinnerPosition = ((PermissionSpinnerAdapter) adapter).getPosition(permission);
                    holder.permissionSpinner.setSelection(spinnerPosition);
                }
                holder.permissionLabelView.setText(permissionLabel(getContext(), permission));
            } else {
                Adapter adapter = holder.permissionSpinner.getAdapter();
                if (adapter instanceof PermissionSpinnerAdapter) {
                    int spinnerPosition = ((PermissionSpinnerAdapter) adapter).getPosition(AccessRole.READER);
                    holder.permissionSpinner.setSelection(spinnerPosition);
                }
                holder.permissionLabelView.setText(permissionLabel(getContext(), permission));
            }
            // Writes the chosen role straight into the row's ViewAcl, which getCurrentAcls
            // returns, so hasChanges and saveAcls see the edit; a null choice is stored as READER.
            holder.permissionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final ViewAcl item = itemRef.get();
                    if (item == null) {
                        return;
                    }
                    Adapter adapter = parent.getAdapter();
                    if (!(adapter instanceof PermissionSpinnerAdapter)) {
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    PermissionSpinnerAdapter permissionSpinnerAdapter = (PermissionSpinnerAdapter) adapter;
                    AccessRole selected = permissionSpinnerAdapter.getItem(position);
                    item.permission = (selected == null ? AccessRole.READER : selected).value();
                    // After the spinner redraws, the fragment is told so it can recompute the
                    // buttons.
                    permissionSpinnerAdapter.notifyDataSetChanged();
                    MemberAclAdapter memberAdapter = adapterRef.get();
                    if (memberAdapter != null) {
                        memberAdapter.notifyPermissionChanged(item);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Removing the row shrinks the adapter's list, which hasChanges reports as a size
            // difference, and the fragment then shows the update button.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ViewAcl item = itemRef.get();
                    MemberAclAdapter memberAdapter = adapterRef.get();
                    if (item != null && memberAdapter != null) {
                        memberAdapter.removeItem(item);
                        memberAdapter.notifyDataSetChanged();
                        memberAdapter.notifyMemberRemoved(item);
                    }
                }
            });

            // Every row, new or recycled, is passed through the same view scaling before it is
            // returned.
            ContentViewBinder.scaleView(convertView);
            return convertView;
        }

        public void setChangeListener(AclListener changeListener) {
            this.changeListener = changeListener;
        }
        public void setPermissionProvider(CalendarHolder permissionProvider) {
            this.permissionProvider = permissionProvider;
        }

        /**
         * Ids are row positions, so an id changes whenever rows above it are removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Rebuilds the adapter from acls; quick share rows are cloned, and one without a name gets a
     * numbered one, for example the third quick share row shown as number 3, since count counts
     * all quick share rows, named or not.
     */
    private void refreshAclList() {
        Adapter adapter = memberList == null ? null : memberList.getAdapter();
        if (!(adapter instanceof MemberAclAdapter)) {
            return;
        }
        MemberAclAdapter aclAdapter = (MemberAclAdapter) adapter;
        aclAdapter.clear();
        if (acls != null) {
            int count = 0;
            for (ViewAcl acl : acls) {
                ShareType scope = acl.scope == null ? null : ShareType.valueOfSelf(acl.scope.type);
                if (ShareType.QUICKSHARE.equals(scope)) {
                    ViewAcl aclClone = acl.clone();
                    // クイックシェアの場合はユーザ名がないので、項番号を絡めて見やすくする
                    if (aclClone.person == null || TextUtils.isEmpty(aclClone.person.name)) {
                        aclClone.person = new ViewAcl.User();
                        aclClone.person.name = getString(R.string.quick_share_member_name, count + 1);
                    }
                    count++;
                    aclAdapter.addItem(aclClone);
                } else {
                    aclAdapter.addItem(acl);
                }
            }
        }
        aclAdapter.notifyDataSetChanged();
    }
    /**
     * With unsaved changes only the update button can show, and only with share rights; without
     * changes only the add button can show, under the same rule.
     */
    private void updateButtons() {
        CalendarPermission permission = this.permissionSet;
        if (hasChanges()) {
            // 変更されている場合「追加」を隠して「更新」を表示する
            addMemberButton.setVisibility(View.GONE);
            updateButton.setVisibility(permission != null && permission.canShare() ? View.VISIBLE : View.INVISIBLE);
        } else {
            // 変更されていない場合「更新」を隠して「追加」を表示する
            addMemberButton.setVisibility(permission != null && permission.canShare() ? View.VISIBLE : View.GONE);
            updateButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the add button without share rights and titles the screen with the calendar name, or a
     * generic title when the name is empty.
     */
    private void updateHeader() {
        CalendarPermission permission = this.permissionSet;
        // member add icon
        if (addMemberButton != null) {
            if (permission == null || !permission.canShare()) {
                addMemberButton.setVisibility(View.GONE);
            } else {
                addMemberButton.setVisibility(View.VISIBLE);
            }
        }
        // title
        String calendarName = calendar == null ? null : calendar.name;
        if (headerTitle != null) {
            if (TextUtils.isEmpty(calendarName)) {
                headerTitle.setText(R.string.share_member_list);
            } else {
                headerTitle.setText(calendarName);
            }
        }
    }

    /**
     * Creates a server invitation for the calendar and hands it to InvitationSender with the given
     * channel. A null result, from no activity or an IOException, sends nothing.
     */
    private void sendInvitation(final InvitationType type, final ViewCalendar calendar) {
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            String userName = null;
            String calendarName = null;
            String invitationId = null;
            @Override
            protected Boolean doInBackground(Void... values) {
                FragmentActivity context = getActivity();
                if (context == null) {
                    return null;
                }
                // An unsynced calendar still returns true, so InvitationSender.send runs with a
                // null user name, calendar name and invitation id.
                if (calendar == null || TextUtils.isEmpty(calendar.syncId)) {
                    // 未同期の場合もエラーにはしない
                    return true;
                }
                CalendarApiClient apiClient = null;
                try {
                    final AccountStore httpClient = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
                    final TokenStoreContext tokenStore = new TokenStoreContext(context, httpClient);
                    String accountName = QuatefenApplication.getInstance().getAccountName();
                    if (!TextUtils.isEmpty(calendar.accountName)) {
                        if (httpClient.findServiceByAccount(calendar.accountName) != null) {
                            // [WEB連携]
                            // 外部ストアアカウント情報オブジェクトで取得できれば
                            // カレンダーの外部ストアのアカウント名をAPIアクセス時に使用するアカウントとする。
                            accountName = calendar.accountName;
                        }
                    }

                    apiClient = new CalendarApiClient(tokenStore, accountName);
                    calendarName = calendar.name;
                    // The invitation is labelled with the calendar name, has no message and grants
                    // READER; the server returns its id.
                    api.model.CalendarPermission invitation = new api.model.CalendarPermission();
                    invitation.label = calendarName;
                    invitation.message = null;
                    invitation.permission = AccessRole.READER.value();
                    invitationId = apiClient.createInvitation(calendar.syncId, invitation);
                    // Looks up the sender's own display name for the invitation text; a missing
                    // user leaves it null.
                    Person me = apiClient.getUserByAccount(accountName);
                    userName = me == null ? null : me.name;
                    return true;
                } catch (IOException e) {
                    if (BuildConfigReader.DEBUG) {
                        Log.e(TAG, "Failed to send invitation.", e);
                    }
                } finally {
                    if (apiClient != null) {
                        try {
                            apiClient.clearSession();
                        } catch (IOException e) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                Activity context = getActivity();
                Fragment fragment = getFragment();
                // Sends only on an explicit true result and only while the fragment and activity
                // still exist.
                if (context != null && fragment != null && success != null && success) {
                    InvitationSender.send(fragment, type,
                            context.getString(R.string.invitations__subject),
                            userName,
                            calendarName,
                            invitationId
                            );
                }
            }
        }.execute((Void[])null);
    }

    /**
     * Writes the edited member list to the server. edit and manage are read from permissionSet on
     * the calling thread before the task starts.
     */
    private void saveAcls(final ViewCalendar calendar, final List<ViewAcl> acls) {
        CalendarPermission permission = this.permissionSet;
        final boolean edit = permission != null && permission.canEditAll();
        final boolean manage = permission != null && permission.canManage();
        new DialogAsyncTask<Void, Void, InvitationResult>(getActivity(), this) {
            @Override
            protected InvitationResult doInBackground(Void... values) {
                FragmentActivity context = getActivity();
                if (context == null) {
                    // Any early stop here maps to FAILURE, which shows the generic update error.
                    return InvitationResult.FAILURE;
                }
                if (calendar == null) {
                    return InvitationResult.FAILURE;
                }
                CalendarApiClient apiClient = null;
                try {
                    final AccountStore httpClient = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
                    final TokenStoreContext tokenStore = new TokenStoreContext(context, httpClient);
                    String accountName = QuatefenApplication.getInstance().getAccountName();
                    if (!TextUtils.isEmpty(calendar.accountName)) {
                        if (httpClient.findServiceByAccount(calendar.accountName) != null) {
                            // [WEB連携]
                            // 外部ストアアカウント情報オブジェクトで取得できれば
                            // カレンダーの外部ストアのアカウント名をAPIアクセス時に使用するアカウントとする。
                            accountName = calendar.accountName;
                        }
                    }

                    apiClient = new CalendarApiClient(tokenStore, accountName);
                    String calendarId = calendar.syncId;

                    if (TextUtils.isEmpty(calendarId)) {
                        // [WEB連携]
                        // カレンダーAPIキーの設定がない場合は
                        // 同期して取得済み情報を取得する。.
                        QuatefenSyncLauncher.syncCalendar(tokenStore, calendar.calendarId, BuildConfigReader.SYNC_OPTION);

                        QuatefenContract.Calendar quatefenCal = CalendarQuery.getCalendarById(tokenStore, calendar.calendarId);
                        if (quatefenCal != null) {
                            // [WEB連携]
                            // カレンダーAPIキーを設定する
                            calendarId = quatefenCal.syncId;
                        }
                    }
                    if (TextUtils.isEmpty(calendarId)) {
                        if (BuildConfigReader.DEBUG) {
                            Log.d(TAG, "calendarId is null.");
                        }
                        return InvitationResult.FAILURE;
                    }

                    // check user accounts.
                    for (ViewAcl acl : acls) {
                        if (acl.person != null && !TextUtils.isEmpty(acl.person.account)) {
                            try {
                                apiClient.getUserByAccount(acl.person.account);
                            } catch (ErrorMessage e) {
                                return InvitationResult.NON_ACCOUNT;
                            }
                        }
                    }

                    // prepare ACLs
                    List<AccessRule> orgAclList = apiClient.listAcls(calendarId);
                    // Rules are keyed by the JSON of their scope, so an edited rule and a server
                    // rule match when their scopes serialise the same; a later rule with the same
                    // scope overwrites an earlier one.
                    JsonConverter keys = new JsonConverter();
                    Map<String, AccessRule> newAclList = new HashMap<String, AccessRule>();
                    Map<String, AccessRule> delAclList = new HashMap<String, AccessRule>();
                    for (ViewAcl acl : acls) {
                        AccessRole aclAccess = AccessRole.valueOfSelf(acl.permission);
                        // An edit-all user skips only OWNER rules; a manage-only user skips OWNER
                        // and MANAGER; anyone else skips every rule, so nothing is sent. For
                        // example, a manage-only user's WRITER row is written, while a MANAGER row
                        // is neither updated nor deleted.
                        if (edit ? AccessRole.OWNER.equals(aclAccess) :
                            manage ? (AccessRole.OWNER.equals(aclAccess) || AccessRole.MANAGER.equals(aclAccess)) : true) {
                            // 変更権限がない場合は編集しない
                            continue;
                        }
                        AccessRule accessRule = acl.toDto();
                        String key = keys.toJson(accessRule.scope);
                        newAclList.put(key, accessRule);
                    }
                    // The same filter runs on the server rules; a matched rule gets the server id
                    // so the update targets it, and an unmatched one is queued for deletion.
                    if (orgAclList != null) {
                        for (AccessRule acl : orgAclList) {
                            AccessRole aclAccess = AccessRole.valueOfSelf(acl.permission);
                            if (edit ? AccessRole.OWNER.equals(aclAccess) :
                                manage ? (AccessRole.OWNER.equals(aclAccess) || AccessRole.MANAGER.equals(aclAccess)) : true) {
                                // 変更権限がない場合は編集しない
                                continue;
                            }
                            String key = keys.toJson(acl.scope);
                            if (newAclList.containsKey(key)) {
                                newAclList.get(key).id = acl.id;
                            } else {
                                delAclList.put(key, acl);
                            }
                        }
                    }

                    // update ACLs
                    for (AccessRule acl : newAclList.values()) {
                        ShareType scopeType = acl.scope == null ? null : ShareType.valueOfSelf(acl.scope.type);
                        if (ShareType.QUICKSHARE.equals(scopeType)) {
                            // クイックシェアは編集しない
                            continue;
                        }
                        apiClient.updateAcl(calendarId, acl);
                    }
                    for (AccessRule acl : delAclList.values()) {
                        apiClient.deleteAcl(calendarId, acl.id);
                    }
                    return InvitationResult.SUCCESS;
                } catch (TimeoutException e) {
                    if (BuildConfigReader.DEBUG) {
                        Log.e(TAG, "Failed to update acl.", e);
                    }
                } catch (IOException e) {
                    if (BuildConfigReader.DEBUG) {
                        Log.e(TAG, "Failed to update acl.", e);
                    }
                } finally {
                    if (apiClient != null) {
                        try {
                            apiClient.clearSession();
                        } catch (IOException e) {
                        }
                    }
                }
                return InvitationResult.FAILURE;
            }

            @Override
            protected void onPostExecute(InvitationResult result) {
                super.onPostExecute(result);
                FragmentActivity context = getActivity();
                Fragment fragment = getFragment();
                if (context != null && fragment != null) {
                    // Success closes the screen; failure shows an error with an account-specific
                    // message for NON_ACCOUNT, and DIALOG_ERROR has no dismiss handling, so the
                    // screen stays for another try.
                    if (InvitationResult.SUCCESS.equals(result)) {
                        // success!!
                        // 自画面は閉じる
                        context.finish();
                    } else {
                        // error!!
                        int messageRes = InvitationResult.NON_ACCOUNT.equals(result) ? R.string.invitations__error_update_account : R.string.invitations__error_update_acl;
                        DialogHelper.showDialog(context, JAlertDialogFragment.newInstance(fragment,
                                DIALOG_ERROR,
                                new JAlertDialogFragment.Builder()
                                        .setTitle(R.string.error)
                                        .setMessage(messageRes)
                                        .setPositiveButton(R.string.ok)));
                    }
                }
            }
        }.execute((Void[])null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // permissionSet is not saved here; onCreateView recomputes it from the restored calendar. Current
        // ACLs are saved only together with the originals, and they are read from the adapter so
        // unsaved edits survive.
        if (calendarId != null) {
            outState.putLong("id", calendarId);
        }
        if (calendar != null) {
            outState.putParcelable("calendar", calendar);
        }
        if (originalAcls != null) {
            outState.putParcelableArrayList("arg_original_acls", originalAcls);
            outState.putParcelableArrayList("arg_acls", getCurrentAcls());
        }
        if (!TextUtils.isEmpty(invitationMessage)) {
            outState.putString("arg_invitation_message", invitationMessage);
        }
    }

    /**
     * After the view exists it shows whatever state onCreateView restored: calendar without ACLs
     * fetches ACLs, calendar with ACLs just redisplays, and no calendar loads it from the
     * database. Nothing loads when no id was given.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // calendar
        if (calendarId != null) {
            if (calendar != null && originalAcls == null) {
                loadAcls(calendar);
            } else if (calendar != null && originalAcls != null) {
                if (acls == null) {
                    acls = new ArrayList<ViewAcl>();
                }
                refreshAclList();
                updateButtons();
            } else {
                loadCalendar(calendarId);
            }
        }
    }

    /**
     * permissionSet is always derived from the calendar here, so the two stay in step; a null
     * calendar gives a null permission and hides sharing actions.
     */
    private void setCalendar(ViewCalendar calendar) {
        this.calendar = calendar;
        this.permissionSet = calendar == null ? null : AppUtils.createViewCalendarOnlyTask(getActivity(), calendar);
    }

    /**
     * The lists are cleared and refilled rather than replaced; originals keep the given objects
     * and the current list gets clones. Null input leaves both as empty lists.
     */
    private void setAcls(List<ViewAcl> acls) {
        if (originalAcls == null) {
            originalAcls = new ArrayList<ViewAcl>();
        }
        if (this.acls == null) {
            this.acls = new ArrayList<ViewAcl>();
        }
        originalAcls.clear();
        this.acls.clear();
        if (acls != null) {
            originalAcls.addAll(acls);
            for (ViewAcl acl : acls) {
                this.acls.add(acl.clone());
            }
        }
    }

    /**
     * Reads the adapter's items in display order, so dropdown and removal edits are included;
     * without an adapter it returns an empty list, never null.
     */
    protected ArrayList<ViewAcl> getCurrentAcls() {
        ArrayList<ViewAcl> list = new ArrayList<ViewAcl>();
        Adapter adapter = memberList == null ? null : memberList.getAdapter();
        if (!(adapter instanceof MemberAclAdapter)) {
            return list;
        }
        MemberAclAdapter aclAdapter = (MemberAclAdapter) adapter;
        for (int i = 0, sz = aclAdapter.getCount(); i < sz; i++) {
            list.add(aclAdapter.getItem(i));
        }
        return list;
    }

    /**
     * Compares position by position using only account and role, so the same members in a new
     * order count as a change while name differences do not. For example, originals [A reader, B
     * writer] and current [A reader] differ in size and return true.
     */
    public boolean hasChanges() {
        List<ViewAcl> oldAcls = this.originalAcls;
        List<ViewAcl> newAcls = getCurrentAcls();
        if (oldAcls == null && newAcls == null) {
            return false;
        } else if (oldAcls == null || newAcls == null) {
            return true;
        } else if (oldAcls.size() != newAcls.size()) {
            return true;
        } else {
            for (int i = 0, sz = oldAcls.size(); i < sz; i++) {
                ViewAcl oldAcl = oldAcls.get(i);
                ViewAcl newAcl = newAcls.get(i);
                if (oldAcl == null && newAcl == null) {
                    continue;
                }
                else if (oldAcl == null || newAcl == null) {
                    return true;
                } else {
                    String oldAccount = oldAcl.person == null ? null : oldAcl.person.account;
                    String newAccount = newAcl.person == null ? null : newAcl.person.account;
                    if (!CompareUtils.isEqual(oldAccount, newAccount)) {
                        return true;
                    }
                    if (!CompareUtils.isEqual(oldAcl.permission, newAcl.permission)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_share_member_list, container, false);
        final Bundle args = getArguments();

        headerTitle = (JTextView) root.findViewById(R.id.header_title);
        addMemberButton = (JButton) root.findViewById(R.id.add_member);
        updateButton = (JButton) root.findViewById(R.id.update);
        cancelButton = (JButton) root.findViewById(R.id.cancel);
        memberList = (JListView) root.findViewById(R.id.list);

        // State is reset first so a recreated view does not keep values from an earlier view of
        // the same fragment instance.
        calendarId = null;
        calendar = null;
        originalAcls = null;
        acls = null;
        if (savedInstanceState != null) {
            // restore from outState
            calendarId = !savedInstanceState.containsKey("id") ? null : savedInstanceState.getLong("id");
            if (savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
            if (savedInstanceState.containsKey("arg_original_acls")) {
                ArrayList<ViewAcl> savedOriginalAcls = savedInstanceState.getParcelableArrayList("arg_original_acls");
                if (savedOriginalAcls != null) {
                    originalAcls = new ArrayList<ViewAcl>();
                    originalAcls.addAll(savedOriginalAcls);
                }
            }
            if (savedInstanceState.containsKey("arg_acls")) {
                ArrayList<ViewAcl> savedAcls = savedInstanceState.getParcelableArrayList("arg_acls");
                if (savedAcls != null) {
                    acls = new ArrayList<ViewAcl>();
                    acls.addAll(savedAcls);
                }
            }
            // The invitation message is restored only when it was saved, which happens only when
            // it was non-empty.
            invitationMessage = savedInstanceState.containsKey("arg_invitation_message") ? savedInstanceState.getString("arg_invitation_message") : null;
        } else if (args != null) {
            // restore from arguments
            calendarId = !args.containsKey("id") ? null : args.getLong("id");
        }
        // The fragment handles all three buttons in onClick, dispatching on the view id.
        addMemberButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // buttons
        addMemberButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.INVISIBLE);
        // member list
        MemberAclAdapter adapter = new MemberAclAdapter(getActivity());
        adapter.setPermissionProvider(this);
        adapter.setChangeListener(this);
        memberList.setAdapter(adapter);

        // This rebuilds permissionSet from the restored calendar, which onSaveInstanceState does not save. Until a
        // calendar is known it stays null and the add button stays hidden.
        setCalendar(calendar);
        updateHeader();

        return root;
    }

    @Override
    public void onDialogClick(int requestCode, Bundle extras, DialogInterface dialog, int which) {
        // Only the positive answer on the discard prompt acts; it finishes the activity and drops
        // unsaved edits.
        switch (requestCode) {
        case DIALOG_QUIT:
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // 破棄して終了
                getActivity().finish();
            }
            break;
        }
    }

    /**
     * Request codes tell the dialogs apart in the callbacks; DIALOG_ERROR is handled in neither
     * callback.
     */
    private static final int DIALOG_ERROR = -1;
    private static final int DIALOG_ERROR_GET_ACL = 257;
    private static final int DIALOG_QUIT = 258;

    @Override
    public void onDialogDismissed(int requestCode, Bundle extras, DialogInterface dialog) {
        // Dismissing the ACL load error in any way finishes the activity, since the screen has no
        // list to show.
        switch (requestCode) {
        case DIALOG_ERROR_GET_ACL:
            // 取得失敗時は終了
            getActivity().finish();
            break;
        }
    }

    @Override
    public void onDialogCancelled(int requestCode, Bundle extras,
            DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches none of the branches.
        int id = v == null ? -1 : v.getId();
        if (id == R.id.add_member) {
            // The invitation dialog opens only after the calendar is loaded.
            if (calendar != null) {
                InvitationDialogFragment invitationDialog = InvitationDialogFragment.newInstance(this);
                DialogHelper.showDialog(getActivity(), invitationDialog);
            }
        } else if (id == R.id.cancel) {
            getActivity().finish();
        } else if (id == R.id.update) {
            // Saves the adapter's current items, including edits not yet in acls.
            saveAcls(calendar, getCurrentAcls());
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is consumed only on key down with unsaved changes, to ask before discarding;
        // otherwise false lets normal back handling run.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (hasChanges()) {
                    // 変更されている場合、破棄して行っていいか聞く.
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this,
                        DIALOG_QUIT,
                        new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_destruction)
                            .setMessage(R.string.confirm_destruction_explanation)
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no));
                    DialogHelper.showDialog(getActivity(), dialog);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    @Override
    public void onDismissed() {
        // A dismissal of the invitation dialog sends the invitation by mail.
        sendInvitation(InvitationType.MAIL, calendar);
    }

    @Override
    public void onRefreshRequested() {
        // This callback sends the invitation by SMS.
        sendInvitation(InvitationType.SMS, calendar);
    }

    @Override
    public void onFinished() {
        // This callback sends the invitation through LINE.
        sendInvitation(InvitationType.LINE, calendar);
    }

    @Override
    public void onInvitationCancelled() {
        // The current rows are copied into acls and captured with the calendar and message before
        // posting, so the next dialog gets the edited list.
        acls = getCurrentAcls();
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        final ViewCalendar calendar0 = calendar;
        final ArrayList<ViewAcl> acls0 = acls;
        final String message0 = invitationMessage;
        // Posting defers showing the next dialog until the current callback has returned; the weak
        // references skip it if the fragment or activity is gone.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity context = activityRef.get();
                Fragment fragment = fragmentRef.get();
                if (context != null && fragment != null) {
                    InvitationQuatefenIdFragment f = InvitationQuatefenIdFragment.newInstance(fragment, calendar0, acls0, message0);
                    DialogHelper.showDialog(context, f);
                }
            }
        });
    }

    @Override
    public void onQuatefenIdSelected(String message) {
        // Kept for the next invitation dialog and saved across recreation when non-empty.
        this.invitationMessage = message;
    }

    @Override
    public CalendarPermission getSession() {
        // Asked by the adapter on every row bind, so a change to permissionSet shows after the
        // list redraws.
        return permissionSet;
    }

    @Override
    public void onAclAdded(ViewAcl acl) {
        // Both list callbacks only recompute the buttons from hasChanges.
        updateButtons();
    }

    @Override
    public void onAclRemoved(ViewAcl acl) {
        updateButtons();
    }

    @Override
    public void onAclReady(ViewAcl acl) {
        // Reloads from the server, and setAcls then replaces both the originals and the current
        // list, dropping unsaved edits.
        if (calendar != null) {
            loadAcls(calendar);
        }
    }

}
