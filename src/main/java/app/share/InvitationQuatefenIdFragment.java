/*
 * Collects an account ID and an invitation message in a dialog and checks the ID against the
 * current ACL list and the calendar owner. If the checks pass, a background task resolves the ID
 * through the calendar API and writes a new ACL entry on the server. The calendar, current ACLs
 * and message come from the arguments bundle on first creation and from saved state afterwards,
 * under the same three keys. On success the resolved person is recorded in the share-member
 * history, the new ACL goes to the first InvitationListener found, and the dialog closes. A second
 * task fills the history list from the local database, newest first, and tapping a row copies its
 * email into the ID field.
 */
package app.share;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import api.model.Person;
import app.astro.DialogHelper;
import app.base.BaseFragment;
import app.calendar.query.CalendarQuery;
import app.calendar.query.HistoryRepository;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.files.CalendarApiClient;
import app.files.ErrorMessage;
import app.files.TokenStoreContext;
import access.permission.CalendarPermission;
import agreement.AppUtils;
import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.account.AccountStore;
import http.HttpTransportFactory;
import json.JsonConverter;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.ShareMemberHistoryDao;
import com.quatefen.open.share.InvitationSender;
import com.quatefen.open.share.ViewAcl;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Dialog fragment that takes a Quatefen ID and a message and checks the ID locally. A background task
 * then looks the ID up, adds it to the calendar's ACL and hands the new ACL to the first
 * InvitationListener it finds.
 */
public class InvitationQuatefenIdFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Log tag; the logging below runs only when the build's debug flag is set.
     */
    private static final String TAG = InvitationQuatefenIdFragment.class.getSimpleName();

    /** View: QuatefenId入力 */
    private JEditText quatefenIdField;
    /** View: メッセージ入力 */
    private JEditText messageField;
    /** View: 共有済みメンバー一覧タイトル */
    private JTextView historyTitle;
    /** View: 共有済みメンバー一覧枠線 */
    private BorderView historyBorder;
    /** View: 共有済みメンバー一覧 */
    private JListView historyList;
    /** View: 追加ボタン */
    private JButton addButton;
    /** View: キャンセルボタン */
    private JButton cancelButton;

    /** 実行対象カレンダー */
    private ViewCalendar calendar;
    /** 現在のACL一覧 */
    private ArrayList<ViewAcl> currentAcls;
    /** 現在のメッセージ */
    private String currentMessage;
    /** 処理中セッション */
    private CalendarPermission pendingSession = null;

    /**
     * Packs the arguments under the keys onCreateView reads back. A null calendar, null ACLs or an
     * empty message are left out, so the matching field stays null there. The parent becomes the
     * target fragment, which the add task later holds weakly as the second listener candidate.
     */
    public static InvitationQuatefenIdFragment newInstance(Fragment parent, ViewCalendar calendar, ArrayList<ViewAcl> currentAcls, String message) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.invitations__title_quatefen_id);
        if(calendar != null) {
            args.putParcelable("calendar", calendar);
        }
        if(currentAcls != null) {
            args.putParcelableArrayList("arg_current_acls", currentAcls);
        }
        if(!TextUtils.isEmpty(message)) {
            args.putString("arg_current_message", message);
        }
        InvitationQuatefenIdFragment fragment = new InvitationQuatefenIdFragment();
        fragment.setTargetFragment(parent, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys as newInstance so onCreateView can restore from either bundle. It
        // saves currentMessage, the message given at creation, not the text currently typed in the
        // message field.
        super.onSaveInstanceState(outState);
        if(calendar != null) {
            outState.putParcelable("calendar", calendar);
        }
        if(currentAcls != null) {
            outState.putParcelableArrayList("arg_current_acls", currentAcls);
        }
        if(!TextUtils.isEmpty(currentMessage)) {
            outState.putString("arg_current_message", currentMessage);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The history load starts once the view exists; the task closes its cursor if the view is
        // gone when the query ends.
        loadShareHistory();
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither button, so the click is ignored.
        int vid = (v == null ? -1 : v.getId());
        if(vid == R.id.add) {
            // A missing field gives a null ID, which validateAccount rejects as empty.
            String quatefenId = quatefenIdField == null ? null : quatefenIdField.getText().toString();
            String message = messageField == null ? null : messageField.getText().toString();
            // Any non-empty error string stops the request and is shown in an alert; only a null
            // result leads to the network call.
            String error = validateAccount(quatefenId, calendar, currentAcls);
            if(!TextUtils.isEmpty(error)) {
                // エラー発生
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1,
                        new JAlertDialogFragment.Builder()
                                .setTitle(R.string.error)
                                .setMessage(error)
                                .setPositiveButton(R.string.ok));
                DialogHelper.showDialog(getActivity(), dialog);
            } else {
                // QuatefenIdの追加
                addQuatefenIdAcl(calendar, quatefenId, message);
            }
        } else if(vid == R.id.cancel) {
            // Cancel closes through the same onDismiss path used after a successful add, but no
            // listener is notified.
            onDismiss(getDialog());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        // Only history rows are handled. The item is the adapter's cursor moved to the tapped
        // position, and a row that does not read as a history entity clears the ID field.
        if(adapter instanceof MemberHistoryAdapter) {
            Cursor item = (Cursor) adapter.getItem(position);
            InternalContract.ShareMemberHistory history = ((MemberHistoryAdapter) adapter).getHistory(item);
            if(quatefenIdField != null) {
                quatefenIdField.setText(history == null ? "" : history.memberEmail);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invitation_jorteid, container, false);
        Bundle args = getArguments();

        quatefenIdField = (JEditText) view.findViewById(R.id.quatefen_id);
        messageField = (JEditText) view.findViewById(R.id.message);
        historyTitle = (JTextView) view.findViewById(R.id.history_title);
        historyBorder = (BorderView) view.findViewById(R.id.history_border);
        historyList = (JListView) view.findViewById(R.id.list);
        addButton = (JButton) view.findViewById(R.id.add);
        cancelButton = (JButton) view.findViewById(R.id.cancel);

        // The fields are reset first so no earlier values survive. Saved state wins over the
        // arguments, and the two bundles are never mixed.
        calendar = null;
        currentAcls = null;
        currentMessage = null;
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
            if(savedInstanceState.containsKey("arg_current_acls")) {
                ArrayList<ViewAcl> acls = savedInstanceState.getParcelableArrayList("arg_current_acls");
                if(acls != null) {
                    // The list itself is copied into a new ArrayList, but the ViewAcl objects in
                    // it are shared with the bundle.
                    currentAcls = new ArrayList<>();
                    currentAcls.addAll(acls);
                }
            }
            // A missing key yields null; an empty message was never written, so it also comes back
            // as null.
            currentMessage = !savedInstanceState.containsKey("arg_current_message") ?
                    null : savedInstanceState.getString("arg_current_message");
        } else if(args != null) {
            if(args.containsKey("calendar")) {
                calendar = args.getParcelable("calendar");
            }
            if(args.containsKey("arg_current_acls")) {
                ArrayList<ViewAcl> acls = args.getParcelableArrayList("arg_current_acls");
                if(acls != null) {
                    currentAcls = new ArrayList<>();
                    currentAcls.addAll(acls);
                }
            }
            currentMessage = !args.containsKey("arg_current_message") ?
                    null : args.getString("arg_current_message");
        }

        // A session exists only when a calendar is known. addQuatefenIdAcl cancels and clears it
        // before each request.
        if(calendar == null) {
            this.pendingSession = null;
        } else {
            this.pendingSession = AppUtils.createViewCalendarOnlyTask(getActivity(), calendar);
        }

        this.addButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // The adapter starts without a cursor. setHistoryCursor fills it later and shows the title
        // and border only when rows exist, so both start hidden.
        MemberHistoryAdapter adapter = new MemberHistoryAdapter(getActivity());
        this.historyList.setAdapter(adapter);
        this.historyList.setOnItemClickListener(this);
        this.historyTitle.setVisibility(View.GONE);
        this.historyBorder.setVisibility(View.GONE);

        // The message field is prefilled from the saved or passed message, with empty text when
        // there is none.
        this.messageField.setText(TextUtils.isEmpty(currentMessage) ? "" : currentMessage);

        quatefenIdField.requestFocus();

        return view;
    }

    @Override
    public void onDestroyView() {
        if(historyList != null) {
            Adapter adapter = historyList.getAdapter();
            // Swapping in a null cursor makes CursorAdapter close the old one, so the history
            // query is released along with the view.
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).changeCursor(null);
            }
        }
        super.onDestroyView();
    }

    /**
     * QuatefenIdの入力内容をチェックする.
     * @param quatefenId QuatefenId
     * @param calendar カレンダー(null:未指定)
     * @param acls 既存のacl一覧
     * @return null以外：エラー
     */
    private String validateAccount(String quatefenId, ViewCalendar calendar, List<ViewAcl> acls) {
        // Checks run in order and the first failure wins: empty ID, then identifier format, then
        // an ID already in the ACL list, then the owner's own account. For example, an ID that
        // equals calendar.ownerAccount and is also already in acls reports the duplicate, not the
        // self-invite.
        if(TextUtils.isEmpty(quatefenId)) {
            return getString(R.string.invitations__error_none_account);
        }
        if(!CompareUtils.isSafeIdentifier(quatefenId)) {
            return getString(R.string.invitations__error_invalid_account, quatefenId);
        }
        if(InvitationSender.containsAccount(acls, quatefenId)) {
            return getString(R.string.invitations__error_exist_account, quatefenId);
        }
        // The owner check needs a calendar with a non-empty owner; with a null calendar it is
        // skipped.
        if(calendar != null && !TextUtils.isEmpty(calendar.ownerAccount) && calendar.ownerAccount.equals(quatefenId)) {
            return getString(R.string.invitations__error_mine_account, quatefenId);
        }
        return null;
    }

    /**
     * QuatefenIdを追加する.
     * @param calendar 対象カレンダー
     * @param quatefenId QuatefenId
     * @param message メッセージ
     */
    private void addQuatefenIdAcl(final ViewCalendar calendar, final String quatefenId, final String message) {

        // The field is not replaced here, so a later add cancels and clears the same session
        // again.
        if(pendingSession != null) {
            pendingSession.cancel();
        }
        if(pendingSession != null) {
            pendingSession.clear();
        }
        // The target fragment is held weakly so the task does not keep the parent alive. If the
        // parent is gone by onPostExecute, it is skipped as a listener.
        final WeakReference<Fragment> parentRef = new WeakReference<Fragment>(this.getTargetFragment());
        // currentMessage is captured now and compared after the request with the message that was
        // sent; a difference triggers onQuatefenIdSelected.
        final String lastMessage = this.currentMessage;

        // The task's result drives onPostExecute: SUCCESS notifies a listener and closes the
        // dialog, while NON_ACCOUNT and FAILURE show an alert.
        new DialogAsyncTask<Void, Void, InvitationResult>(getActivity(), this) {
            // person is set in doInBackground and read in onPostExecute, which runs after it, so
            // the SUCCESS branch sees the resolved account.
            private Person person = null;
            @Override
            protected InvitationResult doInBackground(Void... params) {
                // API接続
                FragmentActivity activity = getActivity();
                // A missing activity or calendar fails before any network work starts.
                if(activity == null) {
                    return InvitationResult.FAILURE;
                }
                if(calendar == null) {
                    return InvitationResult.FAILURE;
                }
                CalendarApiClient client = null;
                try {
                    // Credential認証
                    AccountStore credential = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext context = new TokenStoreContext(activity, credential);
                    String quatefenAccount = QuatefenApplication.getInstance().getAccountName();
                    // The calendar owner's account is used when the credential store finds a
                    // service for it. Otherwise, including when the owner is empty, the app's
                    // current account name is used.
                    String account = !TextUtils.isEmpty(calendar.ownerAccount) && credential.findServiceByAccount(calendar.ownerAccount) != null
                            ? calendar.ownerAccount : quatefenAccount;
                    client = new CalendarApiClient(context, account);

                    // 対象カレンダーの同期ID(未設定なら同期を実行)
                    String calendarId = calendar.syncId;
                    // Without a sync ID the calendar is synced first and re-read from the local
                    // database. An ID that is still empty ends the task with FAILURE.
                    if (TextUtils.isEmpty(calendarId)) {
                        // 同期実行
                        QuatefenSyncLauncher.syncCalendar(context, calendar.calendarId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                        QuatefenContract.Calendar quatefenCalendar = CalendarQuery.getCalendarById(context, calendar.calendarId);
                        if (quatefenCalendar != null) {
                            calendarId = quatefenCalendar.syncId;
                        }
                    }
                    if (TextUtils.isEmpty(calendarId)) {
                        if (BuildConfigReader.debug) Log.d(TAG, "calendarId is null.");
                        return InvitationResult.FAILURE;
                    }

                    // QuatefenIdがアカウントとして有効かチェック
                    try {
                        // A lookup that throws ErrorMessage or returns null counts as NON_ACCOUNT,
                        // which the alert reports as an invalid ID rather than an update failure.
                        person = client.getUserByServiceId(quatefenId);
                    } catch (ErrorMessage e) {
                        // アカウントがチェックに引っかかった.
                        return InvitationResult.NON_ACCOUNT;
                    }
                    if (person == null) {
                        return InvitationResult.NON_ACCOUNT;
                    }

                    // ACLに追加
                    ViewAcl acl = new ViewAcl();
                    // The ACL entry is built from the resolved person, not from the typed ID, and
                    // carries the message.
                    acl.initFromAccount(person);
                    acl.message = message;
                    client.updateAcl(calendarId, acl.toDto());
                    return InvitationResult.SUCCESS;
                } catch (TimeoutException e) {
                    if(BuildConfigReader.debug) Log.e(TAG, "Failed to add quatefenId.", e);
                    return InvitationResult.FAILURE;
                } catch (IOException e) {
                    if(BuildConfigReader.debug) Log.e(TAG, "Failed to add quatefenId.", e);
                    return InvitationResult.FAILURE;
                } finally {
                    // API終了
                    if (client != null) {
                        try {
                            // The finally block clears the session whatever the outcome, including
                            // the early returns inside the try. An error while clearing is ignored
                            // so it cannot replace the result.
                            client.clearSession();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(InvitationResult result) {
                super.onPostExecute(result);
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                // If the activity or fragment is gone, the result is dropped with no alert and no
                // listener call.
                if (activity == null || fragment == null) {
                    return;
                }
                if (!InvitationResult.SUCCESS.equals(result)) {
                    // エラー
                    String error;
                    if(InvitationResult.NON_ACCOUNT.equals(result)) {
                        error = InvitationQuatefenIdFragment.this.getString(R.string.invitations__error_invalid_account, quatefenId);
                    } else {
                        error = InvitationQuatefenIdFragment.this.getString(R.string.invitations__error_update_acl);
                    }
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(error)
                                    .setPositiveButton(R.string.ok));
                    DialogHelper.showDialog(activity, dialog);
                } else {
                    // A fresh ACL is built from person; unlike the one sent to the server, it
                    // carries no message.
                    ViewAcl acl = new ViewAcl();
                    acl.initFromAccount(person);

                    // 履歴に追加
                    HistoryRepository.saveShareMemberHistory(activity, person.account, person.name, person.avatar, person.authnId);

                    Fragment parent = parentRef.get();
                    // Listeners are tried in this order: this fragment, the parent, the activity,
                    // and only the first match is called. onQuatefenIdSelected is called only when
                    // the message changed (two empty values count as equal), and always before
                    // onAclReady.
                    if (fragment instanceof InvitationListener) {
                        if(!CompareUtils.equalsOrBothEmpty(lastMessage, message)) {
                            ((InvitationListener) fragment).onQuatefenIdSelected(message);
                        }
                        ((InvitationListener) fragment).onAclReady(acl);
                    } else if (parent instanceof InvitationListener) {
                        if(!CompareUtils.equalsOrBothEmpty(lastMessage, message)) {
                            ((InvitationListener) parent).onQuatefenIdSelected(message);
                        }
                        ((InvitationListener) parent).onAclReady(acl);
                    } else if (activity instanceof InvitationListener) {
                        if(!CompareUtils.equalsOrBothEmpty(lastMessage, message)) {
                            ((InvitationListener) activity).onQuatefenIdSelected(message);
                        }
                        ((InvitationListener) activity).onAclReady(acl);
                    } else {
                        // When no listener is found, it throws instead of dismissing.
                        throw new IllegalStateException("ShareEventDefine.InvitationQuatefenIdListener is not implemented in fragment or activity.");
                    }
                    // Dismissal happens only on success and after the listener call; after an
                    // error the dialog stays open for another try.
                    InvitationQuatefenIdFragment.this.onDismiss(InvitationQuatefenIdFragment.this.getDialog());
                }
            }
        }.execute();
    }


    /**
     * 共有済みメンバー一覧読み込み.
     */
    private void loadShareHistory() {
        // The activity is held weakly. If it is gone, the task yields null, which setHistoryCursor
        // gives to the adapter as an empty list and which hides the title and border.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Cursor doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }
                ShareMemberHistoryDao dao = (ShareMemberHistoryDao) DaoManager.getDao(InternalContract.ShareMemberHistory.class);
                // Has no selection, so every history row is returned, most recently referenced
                // first.
                return dao.queryTypedContext(activity, dao.defaultUri(), null, null, "reference_time DESC");
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                super.onPostExecute(cursor);
                // With the view gone, no adapter will take over the cursor, so it is closed here.
                if (getView() == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                setHistoryCursor(cursor);
            }
        }.execute();
    }

    /**
     * カレンダー共有済みメンバー一覧Cursorのセット.
     *
     * @param cursor 共有済みメンバー一覧Cursor
     */
    private void setHistoryCursor(Cursor cursor) {
        Adapter adapter = historyList == null ? null : historyList.getAdapter();
        // Returns early when the list is missing or holds a different adapter type.
        if (!(adapter instanceof MemberHistoryAdapter)) {
            return;
        }
        ((MemberHistoryAdapter) adapter).changeCursor(cursor);
        // The title and border follow the row count, so an empty history leaves no empty frame on
        // screen.
        if (adapter.getCount() > 0) {
            this.historyTitle.setVisibility(View.VISIBLE);
            this.historyBorder.setVisibility(View.VISIBLE);
        } else {
            this.historyTitle.setVisibility(View.GONE);
            this.historyBorder.setVisibility(View.GONE);
        }
    }

    /**
     * 共有済みメンバーアダプタ
     */
    private static class MemberHistoryAdapter extends WeakContextCursorAdapter {
        /**
         * Holds a row's child views under the tag vtag_view_holder so a recycled row looks them up
         * only once.
         */
        private static class ViewHolder {
            public UniversalImageView icon;
            public JTextView nameView;
            public JOptionButton permissionButton;
            public JTextView permissionLabel;
            public JSignButton removeButton;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are inflated without a parent and scaled later in bindView by
            // ContentViewBinder.
            return getInflater(context).inflate(R.layout.item_share_member_list, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = null;
            // A view without a holder is new, so the holder is built and the permission and remove
            // controls, which history rows do not use, are hidden once.
            if (!(view.getTag(R.id.vtag_view_holder) instanceof ViewHolder)) {
                holder = new ViewHolder();
                holder.icon = (UniversalImageView) view.findViewById(R.id.icon);
                holder.nameView = (JTextView) view.findViewById(R.id.name);
                holder.permissionButton = (JOptionButton) view.findViewById(R.id.permission);
                holder.permissionLabel = (JTextView) view.findViewById(R.id.permission_label);
                holder.removeButton = (JSignButton) view.findViewById(R.id.remove);
                holder.permissionButton.setVisibility(View.GONE);
                holder.permissionLabel.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.GONE);
                view.setTag(R.id.vtag_view_holder, holder);
            } else {
                holder = (ViewHolder) view.getTag(R.id.vtag_view_holder);
            }

            InternalContract.ShareMemberHistory history = getHistory(cursor);

            // An empty name or unreadable row hides the icon and clears any image left from a
            // recycled row.
            if (history != null && !TextUtils.isEmpty(history.memberName)) {
                holder.icon.setImageURI(Uri.parse(history.memberName));
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.clearImage();
                holder.icon.setVisibility(View.GONE);
            }

            // The text is memberId followed by the email in parentheses, and each part is dropped
            // when empty. For example, id X with email Y gives X(Y), and an email alone gives (Y).
            if (history != null && (!TextUtils.isEmpty(history.memberEmail) || !TextUtils.isEmpty(history.memberId))) {
                String name = TextUtils.isEmpty(history.memberId) ? "" : history.memberId;
                String email = TextUtils.isEmpty(history.memberEmail) ? "" : "(" + history.memberEmail + ")";
                holder.nameView.setText(name + email);
            } else {
                holder.nameView.setText("");
            }

            ContentViewBinder.scaleView(view);
        }

        /**
         * Returns null unless the cursor is a TypedCursor whose current row reads as a
         * ShareMemberHistory; callers treat null as an empty row.
         */
        public InternalContract.ShareMemberHistory getHistory(Cursor cursor) {
            if (!(cursor instanceof TypedCursor)) {
                return null;
            }
            Object entity = ((TypedCursor) cursor).readEntity();
            if (!(entity instanceof InternalContract.ShareMemberHistory)) {
                return null;
            }
            return (InternalContract.ShareMemberHistory) entity;
        }

        private MemberHistoryAdapter(Context context) {
            super(context);
        }
    }
}
