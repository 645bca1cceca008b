/*
 * Shows one invitation in a view with accept and refuse buttons, and sends the chosen answer to
 * the cloud service in a background task. The invitation comes in as a parcelable argument.
 * onCreateView reads it back, preferring saved state, into a field that the click handler, state
 * saving and the view check all share. A click starts respondToInvitation, which answers the
 * invitation, downloads the invitations again, downloads the calendar on acceptance and schedules
 * a full sync. The result then goes to the first listener found, or an error dialog is shown
 * instead. Cancelling or clicking also tells the activity to dismiss, if it implements the dismiss
 * interface.
 */
package com.quatefen.open.share;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.astro.DialogHelper;
import app.base.BaseFragment;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;

import api.model.Calendar2;

import agreement.DialogAsyncTask;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import app.util.BuildConfigReader;
import app.util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeoutException;

import http.HttpTransportFactory;
import json.JsonConverter;

/**
 * 招待通知ダイアログを表示します。
 *
 * 返答の結果は、このダイアログを呼び出したFragment、
 * setTargetFragmentに指定したFragment、Activityの順に
 * {@link InvitationResponseListener} を実装したものへ通知されます。
 */
public class InvitationDialogFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag; the two error logs in the background task are written only when the debug flag is
     * set, while onCancel logs every time.
     */
    private static final String TAG = InvitationDialogFragment.class.getSimpleName();

    /**
     * Key for the invitation in both the fragment arguments and the saved instance state, so
     * onCreateView reads either bundle with the same key.
     */
    private static final String ARG_INVITATION = "arg_invitation";


    /** 招待通知への返答が完了した際のイベントを受け取るインターフェース */
    public interface InvitationResponseListener {

        /**
         * Called with the invitation once the answer and the follow-up sync calls have finished
         * without a timeout or I/O error; any answer other than ACCEPT is reported through
         * onInvitationRefused.
         */
        void onInvitationRefused(ViewInvitation invitation);
        void onInvitationAccepted(ViewInvitation invitation);
    }

    /** 招待通知ダイアログを閉じる際のイベントを受け取るインターフェース */
    public interface InvitationDismissListener {

        /**
         * Called on the hosting activity when the dialog is cancelled, and right after either
         * button is clicked, before the background answer has finished.
         */
        void dismiss();
    }

    private UniversalImageView iconView;
    private JTextView textView;
    private JTextView messageView;
    private JButton acceptButton;
    private JButton refuseButton;

    /**
     * Invitation shown by this dialog. It is set in onCreateView and is null when neither bundle
     * held one; in that case the buttons send nothing and the view closes itself.
     */
    private ViewInvitation invitation;

    /**
     * 招待通知に対する返答をCloudサービスに通知します。
     *
     * @param invitation 招待通知
     * @param response 返答の種類
     */
    private void respondToInvitation(final ViewInvitation invitation, final CalendarApiClient.InvitationAction response) {

        // Captured before the task starts and held weakly, so a target fragment that is gone when
        // the task ends gives null from get(), and the result falls through to the activity.
        final WeakReference<Fragment> weakFragment = new WeakReference<Fragment>(getTargetFragment());
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {

            @Override
            protected Boolean doInBackground(Void... paths) {

                // Without an activity there is no context for the credential store or the sync
                // calls, so the task reports failure.
                FragmentActivity activity = getActivity();
                if(activity == null) {
                    return false;
                }
                // This checks the parameter, not the field; a null invitation also counts as
                // failure.
                if(invitation == null) {
                    return false;
                }

                // Declared outside the try so the finally block can clear its session even when
                // the answer or a sync step throws.
                CalendarApiClient client = null;
                try {
                    // Credentials come from a store built on a fresh HTTP transport and JSON
                    // converter; the client is bound to the invitation's sync account and answers
                    // by its sync id.
                    CooperationCredentialStore tokenStore = new CooperationCredentialStore(
                                activity,
                                HttpTransportFactory.create(),
                                new JsonConverter()
                            );
                    client = new CalendarApiClient(new TokenStoreContext(activity, tokenStore), invitation.syncAccount);
                    client.respondToInvitation(invitation.syncId, response);

                    // 招待の同期
                    int connectTimeout = BuildConfigReader.cloudServiceDefaultReadTimeout;
                    // Reloads the invitation list so the answered invitation shows locally, with
                    // the configured read timeout as the limit.
                    QuatefenSyncLauncher.downloadInvitations(activity, connectTimeout);

                    // [Action:受諾][Cloud:受諾]のカレンダーは同期対象
                    if(CalendarApiClient.InvitationAction.ACCEPT.equals(response)) {
                        // The invitation keeps its calendar as a JSON string; it is parsed here
                        // only for the id of the calendar to download.
                        Calendar2 calendar = StringUtils.fromJson(invitation.calendar, Calendar2.class);
                        QuatefenSyncLauncher.downloadCalendar(getActivity(), calendar.id, connectTimeout);
                    }

                    // イベントの同期
                    QuatefenSyncLauncher.syncAllSoon(getActivity());
                    // Returns true only when every call above has completed; a TimeoutException or
                    // IOException falls through to the false at the end.
                    return true;
                } catch (TimeoutException e) {
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to acceptances.", e);
                    }
                } catch (IOException e) {
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to acceptances.", e);
                    }
                } finally {
                    // Runs whether the calls succeeded or threw, so the session is cleared after
                    // every attempt that got as far as creating the client.
                    if(client != null) {
                        try {
                            client.clearSession();
                        } catch (IOException e) {
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                FragmentActivity activity = getActivity();
                // When the activity or the fragment from getFragment is unavailable, the result is
                // dropped: no listener is called and no error dialog is shown.
                Fragment fragment = getFragment();
                if(activity == null || fragment == null) {
                    return;
                }
                if(success != null && success) {
                    Fragment targetFragment = weakFragment.get();
                    // Listeners are tried in a fixed order and only the first one that implements
                    // the interface is notified; when none does, an IllegalStateException is
                    // thrown while the result is handled.
                    if(fragment instanceof InvitationResponseListener) {
                        if(CalendarApiClient.InvitationAction.ACCEPT.equals(response)) {
                            ((InvitationResponseListener)fragment).onInvitationAccepted(invitation);
                        } else {
                            ((InvitationResponseListener)fragment).onInvitationRefused(invitation);
                        }
                    } else if(targetFragment instanceof InvitationResponseListener) {
                        if(CalendarApiClient.InvitationAction.ACCEPT.equals(response)) {
                            ((InvitationResponseListener)targetFragment).onInvitationAccepted(invitation);
                        } else {
                            ((InvitationResponseListener)targetFragment).onInvitationRefused(invitation);
                        }
                    } else if(activity instanceof InvitationResponseListener) {
                        if(CalendarApiClient.InvitationAction.ACCEPT.equals(response)) {
                            ((InvitationResponseListener)activity).onInvitationAccepted(invitation);
                        } else {
                            ((InvitationResponseListener)activity).onInvitationRefused(invitation);
                        }
                    } else {
                        throw new IllegalStateException("OnInvitationAcceptListener is not implemented in fragment or activity.");
                    }
                    // The dialog closes only after a successful answer; on failure it stays open
                    // while the error alert is shown.
                    InvitationDialogFragment.this.onDismiss(getDialog());
                } else {
                    // On failure an error alert with a single OK button is shown, attached to the
                    // fragment from getFragment.
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(
                            fragment,
                            -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.invitations__error_update_invitation)
                                    .setPositiveButton(R.string.ok)));
                }
            }
        }.execute();
    }

    /**
     * インスタンスを生成します。
     *
     * @param target ダイアログの返答を受けるFragment
     * @param invitation 招待通知情報
     *
     * @return インスタンス
     */
    public static InvitationDialogFragment newInstance(Fragment target, ViewInvitation invitation) {

        // The title string resource goes under its own key next to the invitation; the target set
        // here is the second listener candidate once the answer succeeds.
        Bundle args = new Bundle();
        args.putInt("title", R.string.invitations__calendar_invitation);
        args.putParcelable(ARG_INVITATION, invitation);

        InvitationDialogFragment instance = new InvitationDialogFragment();
        instance.setTargetFragment(target, 0);
        instance.setArguments(args);
        return instance;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-null invitation is saved; otherwise onCreateView after recreation finds no
        // key and leaves the field null.
        if(invitation != null) {
            outState.putParcelable(ARG_INVITATION, invitation);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle args) {
        super.onViewCreated(v, args);

        // onCreateView has already run and filled the field, so null here means neither bundle
        // carried an invitation.
        if(invitation == null) {
            // 表示情報不足の場合はダイアログを閉じる
            onDismiss(getDialog());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancelling only notifies the activity; no answer is sent to the server.
        Log.d(TAG, "onCancel called");
        FragmentActivity activity = getActivity();
        if(activity instanceof InvitationDismissListener) {
            ((InvitationDismissListener) activity).dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches neither button id, so the click is ignored.
        int viewId = view == null ? -1 : view.getId();
        if(viewId == R.id.accept) {
            // The answer is sent in the background while the activity is told to dismiss straight
            // away, without waiting for the result.
            if (invitation != null) {
                respondToInvitation(invitation, CalendarApiClient.InvitationAction.ACCEPT);
            }
            FragmentActivity activity = getActivity();
            if (activity instanceof InvitationDismissListener) {
                ((InvitationDismissListener) activity).dismiss();
            }
        } else if(viewId == R.id.refuse) {
            // Same flow as accepting, with REFUSE as the answer.
            if (invitation != null) {
                respondToInvitation(invitation, CalendarApiClient.InvitationAction.REFUSE);
            }
            FragmentActivity activity = getActivity();
            if (activity instanceof InvitationDismissListener) {
                ((InvitationDismissListener) activity).dismiss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_invitation_accept, container, false);
        
        Bundle args = getArguments();
        
        iconView = (UniversalImageView) rootView.findViewById(R.id.invitation_icon);
        textView = (JTextView) rootView.findViewById(R.id.invitation_text);
        messageView = (JTextView) rootView.findViewById(R.id.invitation_message);
        acceptButton = (JButton) rootView.findViewById(R.id.accept);
        refuseButton = (JButton) rootView.findViewById(R.id.refuse);

        invitation = null;
        // Saved state wins over the arguments: if a saved bundle exists but lacks the key, the
        // arguments are not read and the invitation stays null.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(ARG_INVITATION)) {
                invitation = savedInstanceState.getParcelable(ARG_INVITATION);
            }
        } else if(args != null) {
            if(args.containsKey(ARG_INVITATION)) {
                invitation = args.getParcelable(ARG_INVITATION);
            }
        }

        // The listeners are attached even without an invitation; clicks then skip the server call
        // and only notify the activity.
        acceptButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        if(invitation != null) {
            // The avatar shows only when there is a host with a non-empty avatar URL; otherwise
            // the image is cleared and the view is removed from the layout.
            if (invitation.host != null && !TextUtils.isEmpty(invitation.host.avatar)) {
                iconView.setImageURI(Uri.parse(invitation.host.avatar));
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.clearImage();
                iconView.setVisibility(View.GONE);
            }
            // The main text joins the host line, a fixed line and the calendar line built by
            // ViewInvitation.buildMessage.
            textView.setText(invitation.buildMessage(rootView.getContext()));
            // An empty host message hides its view, so no blank line is left in the layout.
            if(!TextUtils.isEmpty(invitation.message)) {
                messageView.setText(invitation.message);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }

        FragmentActivity activity = getActivity();
        // The activity is registered as this fragment's activity listener only if it implements
        // ActivityListener.
        if(activity instanceof ActivityListener) {
            setActivityListener((ActivityListener)activity);
        }
        return rootView;
    }
}
