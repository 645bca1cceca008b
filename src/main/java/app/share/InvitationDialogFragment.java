/*
 * Builds a dialog-style fragment with five buttons. Four of them pass a click to a listener
 * callback and then dismiss, while cancel only dismisses. The same instanceof checks decide which
 * buttons onCreateView shows and which object onClick calls, so a shown button has a listener to
 * reach. newInstance stores the title string resource and the target fragment that those checks
 * read.
 */
package app.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;

import com.quatefen.agenda.R;
import com.quatefen.open.share.InvitationSender;
import com.quatefen.sdk_ui.widget.JButton;

/**
 * Offers invitation channels as buttons. Each button reports to a listener implemented by either
 * the getTargetFragment() fragment or the getActivity() parent, and the fragment is checked first.
 */
public class InvitationDialogFragment extends BaseFragment implements View.OnClickListener {
    
    private JButton mailButton;
    private JButton smsButton;
    private JButton lineButton;
    private JButton quatefenIdButton;
    private JButton cancelButton;
    
    /**
     * The title is stored as a string resource id under the "title" key, and parent becomes the
     * target fragment with request code 0; onCreateView and onClick test that target for the
     * listener interfaces.
     */
    public static InvitationDialogFragment newInstance(Fragment parent) {
        Bundle args = new Bundle();

        args.putInt("title", R.string.invitations__title);
        InvitationDialogFragment fragment = new InvitationDialogFragment();
        fragment.setTargetFragment(parent, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        switch (v == null ? -1 : v.getId()) {
            case R.id.mail:
                // The mail button calls DismissListener.onDismissed, preferring the target
                // fragment; the exception is thrown only if neither object implements it, a case
                // in which onCreateView hides the button.
                FragmentActivity parent = getActivity();
                Fragment frag = getTargetFragment();
                if (frag instanceof DismissListener) {
                    ((DismissListener) frag).onDismissed();
                } else if (parent instanceof DismissListener) {
                    ((DismissListener) parent).onDismissed();
                } else {
                    throw new IllegalStateException("ShareEventDefine.InvitationMailListener is not implemented in fragment or activity.");
                }
                // Dismissal comes after the listener returns, so if the listener throws or none is
                // found, the dialog stays open.
                onDismiss(getDialog());
                break;
            case R.id.sms:
                // parent and frag were declared in the mail case and are reassigned here because
                // all cases share one switch scope; SMS maps to
                // RefreshListener.onRefreshRequested.
                parent = getActivity();
                frag = getTargetFragment();
                if (frag instanceof RefreshListener) {
                    ((RefreshListener) frag).onRefreshRequested();
                } else if (parent instanceof RefreshListener) {
                    ((RefreshListener) parent).onRefreshRequested();
                } else {
                    throw new IllegalStateException("ShareEventDefine.InvitationSmsListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            case R.id.line:
                // The line button maps to ReloadListener.onFinished.
                parent = getActivity();
                frag = getTargetFragment();
                if (frag instanceof ReloadListener) {
                    ((ReloadListener) frag).onFinished();
                } else if (parent instanceof ReloadListener) {
                    ((ReloadListener) parent).onFinished();
                } else {
                    throw new IllegalStateException("ShareEventDefine.InvitationLineListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            case R.id.quatefen_id:
                // The quatefen_id button maps to InvitationListener.onInvitationCancelled.
                parent = getActivity();
                frag = getTargetFragment();
                if (frag instanceof InvitationListener) {
                    ((InvitationListener) frag).onInvitationCancelled();
                } else if (parent instanceof InvitationListener) {
                    ((InvitationListener) parent).onInvitationCancelled();
                } else {
                    throw new IllegalStateException("ShareEventDefine.InvitationQuatefenIdListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            case R.id.cancel:
                // Cancel skips every listener and only dismisses.
                onDismiss(getDialog());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invitation, container, false);

        mailButton = (JButton)v.findViewById(R.id.mail);
        smsButton = (JButton)v.findViewById(R.id.sms);
        lineButton = (JButton)v.findViewById(R.id.line);
        quatefenIdButton = (JButton)v.findViewById(R.id.quatefen_id);
        cancelButton = (JButton)v.findViewById(R.id.cancel);

        // All buttons share this fragment as their click handler and are told apart by view id in
        // onClick.
        mailButton.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        lineButton.setOnClickListener(this);
        quatefenIdButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Only show the buttons whose listener is implemented by the activity or target fragment
        FragmentActivity parent = getActivity();
        Fragment frag = getTargetFragment();
        // Each button uses the same interface that onClick calls for it; either the activity or
        // the target fragment implementing it is enough.
        mailButton.setVisibility(
                        parent instanceof DismissListener || frag instanceof DismissListener
                        ? View.VISIBLE : View.GONE);
        smsButton.setVisibility(
                        parent instanceof RefreshListener || frag instanceof RefreshListener
                        ? View.VISIBLE : View.GONE);
        lineButton.setVisibility(
                        parent instanceof ReloadListener || frag instanceof ReloadListener
                        ? View.VISIBLE : View.GONE);
        quatefenIdButton.setVisibility(
                        parent instanceof InvitationListener || frag instanceof InvitationListener
                        ? View.VISIBLE : View.GONE);

        // Runs after the listener checks, so it can hide the line button even when a
        // ReloadListener exists, but it never shows a hidden one.
        if(!InvitationSender.isLineAvailable(this)) {
            lineButton.setVisibility(View.GONE);
        }
        // The SMS button is always hidden
        smsButton.setVisibility(View.GONE);
        return v;
    }
}
