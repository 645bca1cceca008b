/*
 * Screen fragment that shows version update notes. It has a header with the app name and version
 * name, the text of the raw update resource with contact details auto-linked, and an OK button.
 * Tapping OK sets RESULT_OK on the host activity and finishes it, so a caller that started that
 * activity for a result receives RESULT_OK.
 */
package versionup;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

import agreement.AppUtils;
import app.base.BaseFragment2;

public class VersionUpInfoFragment extends BaseFragment2 implements View.OnClickListener {

    /**
     * Constants
     */
    private static final String TAG = VersionUpInfoFragment.class.getSimpleName();
    /**
     * Views
     */
    private JTextView titleView;
    private JButton okButton;
    private JTextView messageView;
    /* ------------------------------------------------------------------------------------------------
     *
     * static methods
     *
     * ------------------------------------------------------------------------------------------------
     */
    public static VersionUpInfoFragment newInstance() {
        // The arguments carry nothing; all shown content comes from resources in onCreateView.
        Bundle bundle = new Bundle();
        VersionUpInfoFragment fragment = new VersionUpInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /* ------------------------------------------------------------------------------------------------
     *
     * methods
     *
     * ------------------------------------------------------------------------------------------------
     */
    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which falls to the default branch and is ignored.
        switch(v != null ? v.getId() : -1) {
            case R.id.ok:
                Activity activity = getActivity();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            default:
                ;;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_versionup_info, container, false);

        getContext();

        // TitleView
        titleView = (JTextView)view.findViewById(R.id.header_title);
        String ver = AppUtils.getVersionName(getActivity().getApplicationContext(), null);
        // With version name 2.3, the title reads "<app_name> version 2.3".
        String title = getResources().getString(R.string.app_name) + " version " + ver;
        titleView.setText(title);

        // Ok
        okButton = (JButton)view.findViewById(R.id.ok);
        // OK clicks route to onClick above, which finishes the activity.
        okButton.setOnClickListener(this);

        // Message
        messageView = (JTextView)view.findViewById(R.id.message);
        // Email addresses, phone numbers and map addresses in the notes become tappable links.
        messageView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        String data = AppUtils.readRawResourceText(getActivity().getBaseContext(), R.raw.update);
        messageView.setText(data);

        return view;
    }
}
