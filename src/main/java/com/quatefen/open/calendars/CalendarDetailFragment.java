/*
 * Shows one calendar's details and lets the user edit it, delete it, refuse its invitation,
 * unsubscribe from it or share it. onCreateView takes the calendar id from saved state or from the
 * arguments. onViewCreated then either binds a calendar restored from saved state or loads it in
 * the background through loadCalendar, which caches it and calls bindCalendar. Each button opens a
 * confirmation dialog with its own request code, and onDialogClick routes a positive answer to
 * deleteCalendar, rescindInvitation or unsubscribe. Those run off the main thread, and on success
 * they finish the host activity with RESULT_FIRST_USER + 5; otherwise they show an error dialog.
 */
package com.quatefen.open.calendars;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import app.dao.provider.DaoException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.market.MarketProductDetailActivity;
import com.quatefen.open.share.ShareMemberListActivity;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.BorderView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;

import agreement.AppUtils;
import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;

import app.base.BaseFragment2;

import app.files.CalendarApiClient;
import app.files.TokenStoreContext;

import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;

import app.dao.TypedCursor;

import app.dao.provider.DaoManager;

import db.CalendarStoreType;
import db.ContentProviderType;

import http.HttpTransportFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

import json.JsonConverter;

import api.model.Calendar2;

import access.permission.AccessRole;
import access.permission.CalendarPermission;

import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarResourceManager;

import app.db.args.SqlUtils;

import app.dialog.TagEditFragment;

import app.astro.DialogHelper;

import com.google.common.base.Function;
import util.ObjectUtils;

/**
 * カレンダー詳細画面Fragment。<br>
 * <br>
 * <p>引数（A:必須　B:任意）</p>
 * <table>
 *     <thead>
 *         <tr>
 *             <th>キー</th>
 *             <th>値</th>
 *             <th>必須</th>
 *             <th>説明</th>
 *         </tr>
 *     </thead>
 *     <tbody>
 *         <tr>
 *             <td><code>id</code></td>
 *             <td>{@link Long} カレンダーID</td>
 *             <td>A</td>
 *             <td>対象カレンダーのID。これが無ければカレンダー情報を読み込まない。</td>
 *         </tr>
 *         <tr>
 *             <td><code>title</code></td>
 *             <td>{@link Integer} タイトルテキストのリソースID</td>
 *             <td>B</td>
 *             <td>タイトルのリソースID。</td>
 *         </tr>
 *     </tbody>
 * </table>
 */
public class CalendarDetailFragment extends BaseFragment2 implements View.OnClickListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener, TagEditFragment.TagEditListener {

    /**
     * Tag for log output; every Log call in this class is wrapped in a BuildConfigReader.debug
     * check.
     */
    private static final String LOG_TAG = CalendarDetailFragment.class.getSimpleName();

    /** 種類ビュー */
    private TableRow kindRow;
    /** 公開状態ビュー */
    private TableRow publishingRow;
    /** 権限ビュー */
    private TableRow permissionRow;
    /** タイムゾーンビュー */
    private TableRow timezoneRow;
    /** ロゴアイコンビュー */
    private UniversalImageView iconView;
    /** タイトルビュー */
    private JTextView titleView;
    /** 種類ビュー */
    private JTextView kindView;
    /** 公開状態ビュー */
    private JTextView publishingView;
    /** 権限ビュー */
    private JTextView permissionView;
    /** 説明ビュー */
    private JTextView descriptionView;
    /** タイムゾーンビュー */
    private JTextView timezoneView;
    /** 編集ボタン */
    private JButton editButton;
    /** 削除ボタン */
    private JButton deleteButton;
    /** マーケットボタン */
    private JButton marketButton;
    /**
     * Tag edit button; onCreateView hides it and every bindCalendar call hides it again.
     */
    private JButton tagEditButton;
    /** キャンセルボタン */
    private JButton cancelButton;
    /** 招待拒否ボタン */
    private JButton rescissionButton;
    /** 購読解除ボタン */
    private JButton unsubscribeButton;
    /** タイトルビューラッパー */
    private LinearLayout titleContainer;
    /** タイトルビューボーダー */
    private BorderView titleBorder;
    /** 説明ビューボーダー */
    private BorderView descriptionBorder;
    /** リストビュー */
    private JListView listView;

    /** カレンダーID */
    private Long calendarId;
    /** カレンダー */
    private ViewCalendar calendar;

    /** 処理中フラグ */
    private boolean pending = false;

    /**
     * Caches the loaded calendar; onSaveInstanceState parcels this value, and the click handlers
     * do nothing when it is still null.
     */
    private void setCalendar(ViewCalendar calendar) {
        this.calendar = calendar;
    }

    /**
     * True while a rescindInvitation task is in flight, so a second confirmation cannot start a
     * second refusal.
     */
    private boolean isPending() {
        return pending;
    }

    /**
     * Set by rescindInvitation before its task is created.
     */
    private void setPending() {
        pending = true;
    }

    /**
     * Cleared from the task's onPostExecute or onCancelled so a later attempt can run.
     */
    private void clearPending() {
        pending = false;
    }

    /**
     * Outcome of the refusal work in rescindInvitation; onPostExecute only tells SUCCESS apart,
     * and every other value leads to the same error dialog.
     */
    private enum ResultCode {
        SUCCESS,
        NOINVITATION,
        NOACCOUNT,
        EXCEPTION,
        UNKNOWN,
    }
    /**
     * Refuses the invitation to the shown calendar on the server; returns at once while an earlier
     * call is still pending.
     */
    private void rescindInvitation() {
        if (isPending()) {
            return;
        }
        // Marked before the task is built, so a repeated call returns early until the task
        // finishes or is cancelled.
        setPending();

        // One converter per call, shared by every filter invocation below.
        final JsonConverter converter = new JsonConverter();
        // Matches an invitation when its calendar JSON parses to a calendar whose id equals this
        // calendar's sync id. Unparseable calendar JSON counts as no match, so a broken entry never stops
        // the search.
        final Function<QuatefenContract.CalendarInvitation, Boolean> filter = new Function<QuatefenContract.CalendarInvitation, Boolean>() {
            @Override
            public Boolean apply(QuatefenContract.CalendarInvitation t) {
                try {
                    Calendar2 c = converter.fromJson(t.calendar, Calendar2.class);
                    return ObjectUtils.equalsNullSafe(c.id, calendar.syncId);
                } catch (IOException e) {
                    if (BuildConfigReader.debug) {
                        Log.w(LOG_TAG, "Failed to parse invitation calendar: " + calendar.syncId, e);
                    }
                    return false;
                }
            }
        };

        new DialogAsyncTask<Void, Void, ResultCode>(getActivity(), this) {
            @Override
            protected ResultCode doInBackground(Void... voids) {
                // With no activity the work is skipped and UNKNOWN is returned, which
                // onPostExecute handles like any other failure.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return ResultCode.UNKNOWN;
                }
                // Without an account the invitation id is read from a stored calendar extended
                // property; with an account it is found among the calendar invitations by the
                // sync-id filter.
                if (!QuatefenApplication.getInstance().hasAccount()) {
                    return acceptStoredInvitation(activity);
                } else {
                    return acceptInvitation(activity);
                }
            }

            @Override
            protected void onCancelled(ResultCode result) {
                super.onCancelled(result);
                clearPending();
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                // If the activity or fragment is gone, this returns before super.onPostExecute and
                // before the pending flag is cleared.
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                if (activity == null || fragment == null) {
                    return;
                }
                super.onPostExecute(result);
                switch (result) {
                    case SUCCESS:
                        // On success the calendar state is reset and the activity is finished with
                        // RESULT_FIRST_USER + 5, the same result code that deleteCalendar and
                        // unsubscribe set.
                        QuatefenApplication.getInstance().applyCalendarState(null);
                        activity.setResult(Activity.RESULT_FIRST_USER + 5);
                        activity.finish();
                        break;
                    default:
                        // The error dialog uses request code -1, which matches no case in
                        // onDialogClick, so pressing OK only closes it.
                        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_rescission_explanation)
                                .setPositiveButton(R.string.ok)
                        ));
                        break;
                }
                // Cleared after both branches so that a later refusal attempt is accepted.
                clearPending();
            }

            /**
             * 招待を辞退。
             * @param activity
             */
            protected ResultCode acceptInvitation(final FragmentActivity activity) {
                // Collects only the invitations whose embedded calendar has this calendar's sync
                // id.
                Collection<QuatefenContract.CalendarInvitation> invitations = CalendarQuery.findCalendarInvitations(activity, filter);
                // A null or empty result both mean there is nothing to refuse.
                if (invitations== null || invitations.size() == 0) {
                    return ResultCode.NOINVITATION;
                }
                // Every path through this loop body returns, so only the first matching invitation
                // is ever refused; an empty sync account ends the attempt with NOACCOUNT before
                // any server call.
                for (QuatefenContract.CalendarInvitation ci : invitations) {
                    if (TextUtils.isEmpty(ci.syncAccount)) {
                        return ResultCode.NOACCOUNT;
                    }
                    // Declared outside the try so the finally block can clear the session even
                    // when the server call throws.
                    CalendarApiClient client = null;
                    try {
                        TokenStoreContext context = new TokenStoreContext(activity, new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter()));
                        client = new CalendarApiClient(context, ci.syncAccount);
                        // Sends the refusal with the invitation's own sync id and sync account,
                        // then refreshes the invitation list and schedules a full sync.
                        client.respondToInvitation(ci.syncId, CalendarApiClient.InvitationAction.REFUSE);

                        QuatefenSyncLauncher.downloadInvitations(activity, BuildConfigReader.cloudServiceDefaultReadTimeout);
                        QuatefenSyncLauncher.syncAllSoon(getActivity());
                        return ResultCode.SUCCESS;
                    } catch (TimeoutException e) {
                        if (BuildConfigReader.debug) {
                            Log.d(LOG_TAG, "Failed to put acceptance", e);
                        }
                        return ResultCode.EXCEPTION;
                    } catch (IOException e) {
                        if (BuildConfigReader.debug) {
                            Log.d(LOG_TAG, "Failed to put acceptance", e);
                        }
                        return ResultCode.EXCEPTION;
                    } finally {
                        // Errors while clearing the session are swallowed so they cannot replace
                        // the result already being returned.
                        if (client != null) {
                            try {
                                client.clearSession();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                // Reached only if the collection is non-empty yet yields no element; Java requires
                // a return after the loop.
                return ResultCode.NOINVITATION;
            }

            /**
             * 招待を辞退。
             * @param activity
             */
            protected ResultCode acceptStoredInvitation(final FragmentActivity activity) {
                // Declared outside the outer try so the outer finally can close it on every return
                // path.
                TypedCursor<QuatefenContract.CalendarExtendedProperty> cursor = null;
                try {
                    // Looks up this calendar's extended property that holds the invitation id,
                    // ordered by _id, so the lowest row is used when several exist.
                    cursor = DaoManager.getDao(QuatefenContract.CalendarExtendedProperty.class).queryTypedDefault(activity,
                            "calendar_id=? AND key=?",
                            SqlUtils.toStringArgs(calendar.calendarId, "info:quatefen/calendars#invitation/id"), "_id"
                    );
                    // The entity is allocated before the cursor check and stays unused when no row
                    // is found.
                    QuatefenContract.CalendarExtendedProperty extendedProperty = new QuatefenContract.CalendarExtendedProperty();
                    if (cursor == null || !cursor.moveToNext()) {
                        return ResultCode.NOINVITATION;
                    }
                    // Copies the first row's columns into the entity; propertyValue then holds the
                    // invitation id and calendarId holds the local calendar.
                    cursor.bindEntity(extendedProperty);

                    // 拒否
                    CalendarApiClient client = null;
                    try {
                        TokenStoreContext context = new TokenStoreContext(activity, new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter()));
                        // Uses the application's signed-in account name, because this path has no
                        // invitation record carrying a sync account.
                        client = new CalendarApiClient(context, QuatefenApplication.getInstance().getAccountName());
                        // After the server accepts the refusal, the local calendar is deleted so
                        // the list no longer shows it.
                        client.respondToInvitation(extendedProperty.propertyValue, CalendarApiClient.InvitationAction.REFUSE);

                        // ローカルのカレンダーにも反映
                        CalendarQuery.deleteCalendar(activity, extendedProperty.calendarId);
                        return ResultCode.SUCCESS;
                    } catch (DaoException e) {
                        if (BuildConfigReader.debug) {
                            Log.d(LOG_TAG, "Failed to put acceptance", e);
                        }
                        return ResultCode.EXCEPTION;
                    } catch (IOException e) {
                        if (BuildConfigReader.debug) {
                            Log.d(LOG_TAG, "Failed to put acceptance", e);
                        }
                        return ResultCode.EXCEPTION;
                    } finally {
                        if (client != null) {
                            try {
                                client.clearSession();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                } finally {
                    // Closes the cursor only if no earlier step has closed it already.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }.execute();
    }

    /**
     * カレンダー情報をロードする。
     * @param calendarId
     */
    private void loadCalendar(final long calendarId) {
        // Held weakly so the background load does not keep a finished activity alive; both
        // background and result steps give up when it has been cleared.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, ViewCalendar>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ViewCalendar doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                // Reads the calendar row by id; a missing row yields a null result instead of a
                // ViewCalendar.
                QuatefenContract.Calendar cal = ((CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class)).findById(activity, calendarId);
                return cal != null ? ViewCalendar.fromQuatefenCalendar(cal) : null;
            }

            @Override
            protected void onPostExecute(ViewCalendar result) {
                super.onPostExecute(result);
                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                // A null result, meaning a missing calendar or a cleared activity during loading,
                // closes the screen.
                if (result == null) {
                    activity.finish();
                } else {
                    // The calendar is cached before binding so that state saving and click
                    // handlers see the same object that was shown.
                    setCalendar(result);
                    bindCalendar(result);
                }
            }
        }.execute();
    }

    /**
     * インスタンスを返す。
     * @param calendarId カレンダーID
     * @return インスタンス
     */
    public static CalendarDetailFragment newInstance(long calendarId) {
        // Only the "id" key is read back in this class (by onCreateView); the title resource id is
        // stored for other readers.
        Bundle args = new Bundle();
        args.putLong("id", calendarId);
        args.putInt("title", R.string.calendar_information);
        CalendarDetailFragment fragment = new CalendarDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 表示中カレンダーに対応する未登録カレンダーを返す。
     * @return 未登録カレンダー
     */
    private QuatefenContract.StrayCalendar findStrayCalendar() {
        // Uses the cached calendar's sync id; with no calendar or an empty sync id, no query is
        // made and null is returned.
        String appId = null;
        ViewCalendar calendar = this.calendar;
        if (calendar != null) {
            appId = calendar.syncId;
        }
        TypedCursor<QuatefenContract.StrayCalendar> cur = null;
        try {
            if (!TextUtils.isEmpty(appId)) {
                cur = CalendarQuery.queryStrayCalendarsBySyncId(getContext(), appId);
            }
            // An empty result returns null; otherwise only the first matching row is read.
            if (cur == null || !cur.moveToFirst()) {
                return null;
            } else {
                return cur.readEntity();
            }
        } finally {
            // Closed in finally so every return path releases the cursor.
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * ビューにカレンダー情報をセットする。
     * @param calendar カレンダー
     */
    private void bindCalendar(ViewCalendar calendar) {
        // Binding needs an activity for resources and lookups, so nothing is changed after
        // detachment.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The icon comes from the calendar's style extension first and falls back to the icon
        // calendar resource's email field; with neither, the image is cleared and the view is
        // removed from layout.
        if (iconView != null) {
            ViewQuatefenCalendarExt extension = calendar == null ? null : calendar.quatefenExtension;
            ViewQuatefenCalendarExt.Style style = extension == null ? null : extension.style;
            String icon = style == null ? null : style.icon;
            if (TextUtils.isEmpty(icon)) {
                InternalContract.CalendarResource res = CalendarResourceManager.getIconResource(activity, calendar.calendarId);
                if (res != null) {
                    icon = res.resourceEmail;
                }
            }
            if (!TextUtils.isEmpty(icon)) {
                iconView.setImageURI(Uri.parse(icon));
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.clearImage();
                iconView.setVisibility(View.GONE);
            }
        }
        if (titleView != null) {
            // An empty title makes the view INVISIBLE, so it keeps its space, and its text is set
            // to an empty string.
            String title = calendar == null ? null : calendar.getDisplayName(activity, true);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.INVISIBLE : View.VISIBLE);
            titleView.setText(TextUtils.isEmpty(title) ? "" : title);
        }
        // Depends on the icon and title blocks above having run first: the container and its
        // border show if either of them ended up visible, otherwise both are GONE.
        if (titleContainer != null || titleBorder != null) {
            boolean visible = 
                    (iconView != null && iconView.getVisibility() == View.VISIBLE)
                 || (titleView != null && titleView.getVisibility() == View.VISIBLE);
            if (titleContainer != null) {
                titleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (titleBorder != null) {
                titleBorder.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        if (kindView != null) {
            kindView.setVisibility(View.VISIBLE);
            // CALENDARS and UNKNOWN share the default label and both Quatefen types share one label;
            // a type outside these cases leaves the previous text.
            switch (CalendarStoreType.valueOfSelf(calendar == null ? null : calendar.type)) {
                case CALENDARS:
                case UNKNOWN:
                    kindView.setText(R.string.calendar_default);
                    break;
                case QUATEFEN_HOLIDAY:
                    kindView.setText(R.string.calendar_quatefen);
                    break;
                case QUATEFEN_CALENDARS:
                    kindView.setText(R.string.calendar_quatefen);
                    break;
                case NATIONAL_HOLIDAY: // お国休日
                    kindView.setText(R.string.calendar_nationalholiday);
                    break;
            }
        }
        // Tests run in order, so the first match wins. A calendar that is mine, open and has no
        // product fails the first test because it is open, fails the second unless it is shared,
        // and is labelled open by the third. A calendar with a product id that is not invited and
        // not mine+shared is hidden.
        if (publishingView != null) {
            // Made visible first so that every branch setting a label leaves it shown; only the
            // null and unmatched branches hide it.
            publishingView.setVisibility(View.VISIBLE);
            if (calendar == null) {
                publishingView.setVisibility(View.GONE);
            } else if (calendar.isMine && !calendar.isShared && !calendar.isOpen && TextUtils.isEmpty(calendar.productId)) {
                publishingView.setText(R.string.calendar_mine);
            } else if (Boolean.TRUE.equals(calendar.invited) || (calendar.isMine && calendar.isShared)) {
                publishingView.setText(R.string.calendar_shared);
            } else if (calendar.isOpen && TextUtils.isEmpty(calendar.productId)) {
                publishingView.setText(R.string.calendar_open);
            } else { // 要件外
                publishingView.setVisibility(View.GONE);
            }
        }
        if (permissionView != null) {
            permissionView.setVisibility(View.VISIBLE);
            // A permission value that AccessRole does not recognise gives a null role, which shows
            // empty text while the view stays visible.
            AccessRole role = calendar == null ? null : AccessRole.valueOfSelf(calendar.permission);
            if (calendar == null || role == null) {
                permissionView.setText("");
            } else {
                switch (role) {
                    case NONE:
                        permissionView.setText(R.string.permission_none);
                        break;
                    case READER:
                        permissionView.setText(R.string.permission_reader);
                        break;
                    case WRITER:
                        permissionView.setText(R.string.permission_writer);
                        break;
                    case MANAGER:
                        permissionView.setText(R.string.permission_manager);
                        break;
                    case OWNER:
                        permissionView.setText(R.string.permission_owner);
                        break;
                }
            }
        }
        // Computed once so that the visibility and the text of the description always agree.
        final boolean hasDescription = calendar != null && !TextUtils.isEmpty(calendar.summary);
        if (descriptionView != null) {
            descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
            descriptionView.setText(hasDescription ? calendar.summary : "");
        }
        // Follows the description view's visibility, so it must run after the block above.
        if (descriptionBorder != null) {
            boolean visible = descriptionView != null && descriptionView.getVisibility() == View.VISIBLE;
            descriptionBorder.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (timezoneView != null) {
            String timezone = null;
            // Shown only when a begin timezone is set and differs from the device default. For
            // "Asia/Tokyo" the text is the display name, a newline, then "[ <offset> (Asia/Tokyo)
            // ]".
            if (calendar != null && !TextUtils.isEmpty(calendar.beginTimezone)) {
                // 現在のタイムゾーンと異なっている場合のみ表示する
                if (!CompareUtils.equalsOrBothEmpty(calendar.beginTimezone, AuthManager.getInstance().getDefaultTimeZoneId())) {
                    timezone = AuthManager.getInstance().getDisplayName(calendar.beginTimezone);
                    timezone += "\n[ " + AuthManager.getInstance().getOffsetText(calendar.beginTimezone)
                            + " (" + calendar.beginTimezone
                            + ") ]";
                }
            }
            // Null when not shown, which also makes the visibility test below hide the view.
            timezoneView.setText(timezone);
            timezoneView.setVisibility(!TextUtils.isEmpty(timezone) ? View.VISIBLE : View.GONE);
        }
        // The row follows the timezone view, so a matching timezone hides the whole row.
        if (timezoneRow != null) {
            boolean visible = timezoneView != null && timezoneView.getVisibility() == View.VISIBLE;
            timezoneRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // Decides edit, delete and share visibility from the calendar's permissions.
        CalendarPermission task = AppUtils.createViewCalendarOnlyTask(activity, calendar);
        if (editButton != null) {
            editButton.setVisibility(task.canEdit() ? View.VISIBLE : View.GONE);
        }
        if (deleteButton != null) {
            if (calendar == null) {
                deleteButton.setVisibility(View.GONE);
            } else {
                // Delete needs canDelete, and it stays hidden for a calendar that is both main and
                // mine. A main calendar that belongs to someone else can still show it.
                deleteButton.setVisibility(
                        task.canDelete() && (!calendar.isMain || !calendar.isMine)
                        ? View.VISIBLE : View.GONE
                );
            }
        }
        if (rescissionButton != null) {
            // invited is a Boolean that may be null; null is treated as not invited.
            if (calendar != null && calendar.invited != null && calendar.invited) {
                // 招待されているカレンダーの場合のみ表示
                rescissionButton.setVisibility(View.VISIBLE);
            } else {
                rescissionButton.setVisibility(View.GONE);
            }
        }
        if (unsubscribeButton != null) {
            // Same condition as the "open" publishing label, restricted to calendars that are not
            // mine.
            if (calendar != null && !calendar.isMine && calendar.isOpen && TextUtils.isEmpty(calendar.productId)) {
                // 他人カレンダーは公開カレンダーかつ、無料なら購読中表示
                unsubscribeButton.setVisibility(View.VISIBLE);
            } else {
                unsubscribeButton.setVisibility(View.GONE);
            }
        }
        // The tag header and tag body, the market button and the tag edit button are hidden on
        // every bind, whatever the calendar.
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.header_tag).setVisibility(View.GONE);
            view.findViewById(R.id.tag_body).setVisibility(View.GONE);
        }
        if (marketButton != null) {
            marketButton.setVisibility(View.GONE);
        }
        if (tagEditButton != null) {
            tagEditButton.setVisibility(View.GONE);
        }
        // View fetched again for the share control, whose visibility follows canShare.
        view = getView();
        if (view != null) {
            view.findViewById(R.id.share).setVisibility(task.canShare() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unsubscribes from the shown calendar by marking its stray calendar entry interrupted and
     * then downloading that entry again from the server.
     */
    private void unsubscribe() {
        // 購読解除
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on the background thread and reads the fragment's cached calendar to find
                // the matching stray calendar row.
                QuatefenContract.StrayCalendar strayCal = findStrayCalendar();
                if (strayCal == null) {
                    return false;
                }

                // A stray kind that ContentProviderType does not recognise reports failure without
                // changing anything.
                ContentProviderType contentProviderType = ContentProviderType.valueOfSelf(strayCal.strayKind);
                if (contentProviderType == null) {
                    return false;
                }
                // The interrupted mark is written before the download; a download timeout returns
                // false without undoing it.
                CalendarQuery.markStrayInterrupted(getContext(), contentProviderType, strayCal.syncCalendarId);

                // サーバー同期
                try {
                    QuatefenSyncLauncher.downloadStrayCalendar(getContext(), strayCal.rowId, 10000);
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                FragmentActivity activity = activityRef.get();
                // Success finishes the activity even if the fragment is gone, while the failure
                // dialog needs both the activity and the fragment.
                if (result != null && result) {
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_FIRST_USER + 5);
                        activity.finish();
                    }
                    return;
                }

                Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null) {
                    return;
                }

                // 失敗
                DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                        .setTitle(R.string.error)
                        .setMessage(R.string.error_delete_explanation)
                        .setPositiveButton(R.string.ok)
                ));
            }
        }.execute();
    }

    /**
     * カレンダーIDとカレンダーを状態に保存する。
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore both values and onViewCreated can bind without
        // reloading.
        if (calendarId != null) {
            outState.putLong("id", calendarId);
        }
        if (calendar != null) {
            outState.putParcelable("calendar", calendar);
        }
    }

    /**
     * カレンダーがあれば表示し、無ければ読み込む。
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a calendar id nothing is loaded, and the views stay in their initial hidden
        // state.
        if (calendarId != null) {
            if (calendar != null) {
                bindCalendar(calendar);
            } else {
                loadCalendar(calendarId);
            }
        }
    }

    /**
     * 指定のカレンダーを削除する。
     */
    public void deleteCalendar() {
        // Snapshot of the id taken on the main thread for use by the background deletion.
        final Long calendarId = this.calendarId;
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return false;
                }
                try {
                    // Uses the application context once the activity check has passed; any
                    // exception, not only checked ones, is turned into a false result.
                    CalendarQuery.deleteCalendar(activity.getApplicationContext(), calendarId);
                    return true;
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.e(LOG_TAG, "Failed to delete.", e);
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                FragmentActivity activity = activityRef.get();
                if (result != null && result) {
                    // The state reset and sync run through the application instance, so they
                    // happen even when the activity has already been cleared.
                    QuatefenApplication.getInstance().applyCalendarState(null);
                    QuatefenSyncLauncher.syncAllSoon(QuatefenApplication.getInstance());
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_FIRST_USER + 5);
                        activity.finish();
                    }
                    return;
                }

                Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null) {
                    return;
                }

                // 失敗
                DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                        .setTitle(R.string.error)
                        .setMessage(R.string.error_delete_explanation)
                        .setPositiveButton(R.string.ok)
                ));
            }
        }.execute();
    }

    /**
     * 編集画面から戻った場合はカレンダー情報を読み込み直す。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 8 comes from the edit screen opened in onClick; the calendar is reloaded
        // whatever result code came back. Other request codes go straight to super.
        switch (requestCode) {
            case 8:
                loadCalendar(calendarId);
                View view = getView();
                if (view != null) {
                    // Scaling is applied again to the root view after returning from the edit
                    // screen.
                    ContentViewBinder.scaleViewWithSpec(view, null);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        int id = v == null ? -1 : v.getId();
        switch (id) {
            case R.id.edit:
                if (calendar == null) {
                    return;
                } else {
                    FragmentActivity activity = getActivity();
                    Intent intent = new Intent(activity, CalendarEditActivity.class);
                    // Request code 8 ties the edit screen's return to the reload in
                    // onActivityResult.
                    intent.putExtra("id", calendar.calendarId.longValue());
                    this.startActivityForResult(intent, 8);
                }
                break;

            case R.id.cancel:
                // Finishes the host activity without any result code.
                getActivity().finish();
                break;
            case R.id.delete:
                if (calendar == null) {
                    return;
                } else {
                    // Request code 257 is routed by onDialogClick to deleteCalendar when the user
                    // picks yes.
                    JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 257, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_delete)
                            .setMessage(getString(R.string.confirm_delete_explanation))
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no)
                    );
                    DialogHelper.showDialog(getActivity(), fragment);

                }
                break;
            case R.id.market:
                // Opens the product screen only for calendars with a product id; onActivityResult
                // has no case for request code 3.
                if (calendar != null && !TextUtils.isEmpty(calendar.productId)) {
                    FragmentActivity activity = getActivity();
                    Intent intent = new Intent(activity, MarketProductDetailActivity.class);
                    intent.putExtra("product_id", calendar.productId);
                    startActivityForResult(intent, 3);
                }
                break;
            case R.id.tag_edit:
                // The fragment is passed as the listener, so a tag update triggers onTagsUpdated,
                // which reloads the calendar.
                TagEditFragment tagEditFragment = TagEditFragment.newInstance(this, calendarId);
                DialogHelper.showDialog(getActivity(), tagEditFragment);
                break;
            case R.id.rescission:
                if (calendar == null) {
                    return;
                } else {
                    // Request code 258 is routed by onDialogClick to rescindInvitation.
                    JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 258, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_rescission)
                            .setMessage(getString(R.string.confirm_rescission_explanation))
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no)
                    );
                    DialogHelper.showDialog(getActivity(), fragment);
                }
                break;
            case R.id.unsubscribe:
                if (calendar == null) {
                    return;
                } else {
                    // Request code 259 leads to unsubscribe; it reuses the rescission title and
                    // message strings.
                    JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 259, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm_rescission)
                            .setMessage(getString(R.string.confirm_rescission_explanation))
                            .setPositiveButton(R.string.yes)
                            .setNegativeButton(R.string.no)
                    );
                    DialogHelper.showDialog(getActivity(), fragment);
                }
                break;
            case R.id.share:
                // Without an account the user is sent to cloud settings (request code 11) instead
                // of the share screen.
                if (!QuatefenApplication.getInstance().hasAccount()) {
                    Intent intent = new Intent(getActivity(), CloudSettingActivity.class);
                    startActivityForResult(intent, 11);
                    return;
                }
                final Long calendarId = this.calendarId;
                if (calendarId == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), ShareMemberListActivity.class);
                intent.putExtra("id", calendarId.longValue());
                startActivity(intent);
                break;
        }
    }

    /**
     * ビューを生成し、保存状態または引数からカレンダーIDを取得する。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields are bound here; bindCalendar checks each one for null before use.
        View children = inflater.inflate(R.layout.fragment_calendar_detail, container, false);
        final Bundle arguments = getArguments();

        // ビジュアルアイテム設定
        kindRow = (TableRow) children.findViewById(R.id.tr_kind);
        publishingRow = (TableRow) children.findViewById(R.id.tr_publishing);
        permissionRow = (TableRow) children.findViewById(R.id.tr_permission);
        timezoneRow = (TableRow) children.findViewById(R.id.tr_timezone);
        iconView = (UniversalImageView) children.findViewById(R.id.icon);
        titleView = (JTextView) children.findViewById(R.id.title);
        kindView = (JTextView) children.findViewById(R.id.kind);
        publishingView = (JTextView) children.findViewById(R.id.publishing);
        permissionView = (JTextView) children.findViewById(R.id.permission);
        descriptionView = (JTextView) children.findViewById(R.id.description);
        timezoneView = (JTextView) children.findViewById(R.id.timezone);
        editButton = (JButton) children.findViewById(R.id.edit);
        deleteButton = (JButton) children.findViewById(R.id.delete);
        marketButton = (JButton) children.findViewById(R.id.market);
        tagEditButton = (JButton) children.findViewById(R.id.tag_edit);
        cancelButton = (JButton) children.findViewById(R.id.cancel);
        rescissionButton = (JButton) children.findViewById(R.id.rescission);
        unsubscribeButton = (JButton) children.findViewById(R.id.unsubscribe);
        titleContainer = (LinearLayout) children.findViewById(R.id.title_container);
        titleBorder = (BorderView) children.findViewById(R.id.title_border);
        descriptionBorder = (BorderView) children.findViewById(R.id.description_border);
        listView = (JListView) children.findViewById(R.id.list);

        // Cleared first so a reused fragment instance never keeps the previous calendar.
        calendarId = null;
        calendar = null;
        // Saved state takes precedence; the arguments are read only when there is no saved state.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("id")) {
                calendarId = savedInstanceState.getLong("id");
            }
            if (savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
        } else if (arguments != null) {
            if (arguments.containsKey("id")) {
                calendarId = arguments.getLong("id");
            }
        }

        // Listeners are set without null checks, so the layout must contain every one of these
        // buttons.
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        marketButton.setOnClickListener(this);
        tagEditButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        rescissionButton.setOnClickListener(this);
        unsubscribeButton.setOnClickListener(this);
        // 初期状態では表示しない
        editButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        tagEditButton.setVisibility(View.GONE);
        marketButton.setVisibility(View.GONE);
        rescissionButton.setVisibility(View.GONE);
        unsubscribeButton.setVisibility(View.GONE);

        // The share control is a plain view, not a JButton field, so it is looked up again here
        // and in bindCalendar.
        children.findViewById(R.id.share).setOnClickListener(this);
        return children;
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.dialog.JAlertDialogFragment.ClickListener#onDialogClick(int, android.os.Bundle, android.content.DialogInterface, int)
     */
    @Override
    public void onDialogClick(int requestCode, Bundle arguments, DialogInterface dialog, int which) {
        // Only the positive button acts. Error dialogs use request code -1, which falls through
        // without any action.
        switch (requestCode) {
            case 257:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    deleteCalendar();
                }
                break;
            case 258:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    rescindInvitation();
                }
                break;
            case 259:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // 購読解除
                    unsubscribe();
                }
                break;
        }
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.dialog.JAlertDialogFragment.DismissListener#onDialogDismissed(int, android.os.Bundle, android.content.DialogInterface)
     */
    @Override
    public void onDialogDismissed(int requestCode, Bundle arguments, DialogInterface dialog) {
    }

    /* (非 Javadoc)
     * @see com.quatefen.sdk_ui.dialog.JAlertDialogFragment.CancelListener#onDialogCancelled(int, android.os.Bundle, android.content.DialogInterface)
     */
    @Override
    public void onDialogCancelled(int requestCode, Bundle arguments, DialogInterface dialog) {
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onTagsUpdated() {
        // Reloads the calendar so the screen reflects the edited tags.
        loadCalendar(calendarId);
    }

}
