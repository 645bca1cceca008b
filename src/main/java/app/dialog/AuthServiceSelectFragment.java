/*
 * Builds a login dialog whose three carrier buttons report the user's pick to a caller-supplied
 * listener. newInstance records the target fragment and a title resource under the "title"
 * argument key. onCreateView inflates the layout and registers this fragment as the click listener
 * of the three JFixedColorButton views. onClick then maps the clicked view's ID to one listener
 * method. A missing listener shows up as an IllegalStateException at click time, not when the
 * dialog is created.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JFixedColorButton;

/**
 * Shows three buttons. Each calls its own OnAuthServiceSelectListener method and then dismisses
 * the dialog. The listener is looked up on the fragment from getTargetFragment() first, then on the context from
 * getActivity().
 */
public class AuthServiceSelectFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The target passed here is the first place onClick looks for the listener; the activity is
     * only a fallback.
     */
    public static AuthServiceSelectFragment newInstance(Fragment target) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.login);

        AuthServiceSelectFragment fragment = new AuthServiceSelectFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    public AuthServiceSelectFragment() {}

    /** ボタンクリック時に呼び出します */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the call does nothing; an unknown ID
        // is likewise ignored without dismissing.
        switch (v == null ? -1 : v.getId()) {
            case R.id.au: {
                final Context context = getActivity();
                final Fragment fragment = getTargetFragment();

                // The target fragment wins over the activity even when both implement the
                // listener. If neither does, the exception is thrown before onDismiss, so the
                // dialog stays open.
                if (fragment instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)fragment).onAuSelected();
                } else  if (context instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)context).onAuSelected();
                } else {
                    throw new IllegalStateException(OnAuthServiceSelectListener.class.getSimpleName() + " is not implemented in fragment or activity.");
                }
                // Dismissal happens only after the listener returns, so an exception thrown inside
                // the callback skips it.
                onDismiss(getDialog());
                break;
            }
            case R.id.docomo: {
                final Context context = getActivity();
                final Fragment fragment = getTargetFragment();

                // Same lookup order as the au case, calling onDocomoSelected instead.
                if (fragment instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)fragment).onDocomoSelected();
                } else  if (context instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)context).onDocomoSelected();
                } else {
                    throw new IllegalStateException(OnAuthServiceSelectListener.class.getSimpleName() + " is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            }
            case R.id.softbank: {
            final Context context = getActivity();
            final Fragment fragment = getTargetFragment();

            // Same lookup order again, calling onSoftbankSelected.
            if (fragment instanceof OnAuthServiceSelectListener) {
                ((OnAuthServiceSelectListener)fragment).onSoftbankSelected();
            } else  if (context instanceof OnAuthServiceSelectListener) {
                ((OnAuthServiceSelectListener)context).onSoftbankSelected();
            } else {
                throw new IllegalStateException(OnAuthServiceSelectListener.class.getSimpleName() + " is not implemented in fragment or activity.");
            }
            onDismiss(getDialog());
                break;
            }
        }
    }

    /** このダイアログのビューを作成します */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_service_select, container, false);
        getArguments();

        final JFixedColorButton auButton = (JFixedColorButton) view.findViewById(R.id.au);
        final JFixedColorButton docomoButton = (JFixedColorButton) view.findViewById(R.id.docomo);
        final JFixedColorButton softbankButton = (JFixedColorButton) view.findViewById(R.id.softbank);

        this.auButton = auButton;
        this.docomoButton = docomoButton;
        this.softbankButton = softbankButton;

        // All three buttons share this fragment as their listener, and onClick tells them apart by
        // view ID, so the layout IDs au, docomo and softbank must match its cases.
        auButton.setOnClickListener(this);
        docomoButton.setOnClickListener(this);
        softbankButton.setOnClickListener(this);

        return view;
    }

    //--------------------------------
    // メンバ変数
    //--------------------------------

    private JFixedColorButton auButton;
    private JFixedColorButton docomoButton;
    private JFixedColorButton softbankButton;

    //--------------------------------
    // コールバック I/F
    //--------------------------------

    public interface OnAuthServiceSelectListener {
        /**
         * Each method matches one button: onAuSelected for au, onDocomoSelected for docomo and
         * onSoftbankSelected for softbank; each is called just before the dialog is dismissed.
         */
        void onAuSelected();
        void onSoftbankSelected();

        void onDocomoSelected();
    }

}
