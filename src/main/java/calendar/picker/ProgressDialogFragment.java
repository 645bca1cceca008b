/*
 * Shows a ProgressDialog that the user cannot cancel, with an optional title and message taken
 * from the fragment arguments, and reports cancel and dismiss with a request code to either the
 * target fragment or the activity. The factory methods write request_code, title and message into
 * the arguments, either as strings or as int resource ids, and set the target fragment.
 * onCreateDialog reads them back and tells the two kinds apart by stored type. The request code
 * comes from the arguments at first and from saved instance state after recreation.
 */
package calendar.picker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.BuildConfigReader;
import calendar2.CalendarStringIds;

public class ProgressDialogFragment extends DialogFragment {
    private static final String TAG = ProgressDialogFragment.class.getSimpleName();

    public interface CancelListener {
        public void onProgressDialogCancel(int requestCode, DialogInterface dialog);
    }
    public interface DismissListener {
        public void onProgressDialogDismiss(int requestCode, DialogInterface dialog);
    }

    /**
     * -1 means no request code; it stays -1 until onCreateDialog reads the arguments or saved
     * state.
     */
    private int requestCode = -1;
    /**
     * Set only by useCompactStyle. It is not stored in the arguments or saved state, so a fragment
     * recreated by the system starts again with false.
     */
    private boolean compactStyle = false;

    /**
     * Passes -1 as the request code and null texts, so neither title nor message is set.
     */
    public static ProgressDialogFragment newInstanceWithoutText(Fragment target){
        return newInstance(target, -1, null, null);
    }
    /**
     * A null message adds no message key.
     */
    public static ProgressDialogFragment newInstanceWithMessageResource(Fragment target, Integer message){
        return newInstanceForResources(target, -1, null, message);
    }
    public static ProgressDialogFragment newInstanceWithMessage(Fragment target, String message){
        return newInstance(target, -1, null, message);
    }
    /**
     * Title and message are stored as int resource IDs under the same keys that newInstance uses
     * for strings. onCreateDialog tells the two apart by the stored type.
     */
    public static ProgressDialogFragment newInstanceForResources(Fragment target, int requestCode, Integer title, Integer message){
        final Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        // Only non-null ids are stored; an absent key leaves the dialog without that text.
        if(title != null){
            args.putInt("title", title.intValue());
        }
        if(message != null){
            args.putInt("message", message.intValue());
        }
        final ProgressDialogFragment toInstantiate = new ProgressDialogFragment();
        toInstantiate.setTargetFragment(target, requestCode);
        toInstantiate.setArguments(args);
        return toInstantiate;
    }
    public static ProgressDialogFragment newInstance(Fragment target, int requestCode, String title, String message){
        final Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        // Null and empty strings are both skipped, so an empty title adds no key.
        if(!TextUtils.isEmpty(title)){
            args.putString("title", title);
        }
        if(!TextUtils.isEmpty(message)){
            args.putString("message", message);
        }

        final ProgressDialogFragment toInstantiate = new ProgressDialogFragment();
        toInstantiate.setTargetFragment(target, requestCode);
        toInstantiate.setArguments(args);
        return toInstantiate;
    }

    /**
     * Returns this for chaining, and has effect only if called before onCreateDialog runs.
     */
    public ProgressDialogFragment useCompactStyle(){
        this.compactStyle = true;
        return this;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes requestCode under the same key that onCreateDialog reads from savedInstanceState.
        super.onSaveInstanceState(outState);
        outState.putInt("request_code", requestCode);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog;
        // Compact style uses the activity's default dialog theme; otherwise the second constructor
        // argument is passed as the theme id.
        if(this.compactStyle){
            dialog = new ProgressDialog(this.getActivity());
        }else{
            dialog = new ProgressDialog(this.getActivity(), CalendarStringIds.calendar_header_week_label);
        }

        Bundle args = getArguments();
        if(args != null){
            if(args.containsKey("title")){
                Object data = args.get("title");
                if(data instanceof CharSequence){
                    dialog.setTitle((CharSequence)data);
                }else if(data instanceof Integer){
                    // Integer data is a resource id, which setTitle(int) resolves.
                    dialog.setTitle((int)data);
                }
            }

            if(args.containsKey("message")){
                Object data = args.get("message");
                if(data instanceof CharSequence){
                    dialog.setMessage((CharSequence)data);
                }else if(data instanceof Integer){
                    // ProgressDialog.setMessage takes only a CharSequence, so the id is resolved
                    // through the activity first.
                    dialog.setMessage(getActivity().getString((int)data));
                }
            }
        }

        // Saved state wins over the arguments. Example: created with requestCode 7, the arguments
        // give 7, onSaveInstanceState writes 7, and after recreation 7 comes from saved state.
        if(savedInstanceState != null){
            requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
        }else if(args != null){
            requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
        }

        // Both flags are cleared, the fragment's and the dialog's, so Back and outside touches do
        // not cancel it; cancel() called in code still reaches onCancel.
        setCancelable(false);
        dialog.setCancelable(false);

        // Routes the dialog's dismiss and cancel events to this fragment's onDismiss and onCancel.
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("onCancel(req=%d, dialog=%s)", requestCode, dialog));
        // A cancelled Dialog is also dismissed, so a listener implementing both interfaces is
        // called here and then again in onDismiss.
        super.onCancel(dialog);
        // Only the first of getTargetFragment() and getActivity() that implements CancelListener is called. The other is
        // not notified, even if it also implements the interface.
        if(getTargetFragment() instanceof CancelListener){
            ((CancelListener)getTargetFragment()).onProgressDialogCancel(requestCode, dialog);
        }else if(getActivity() instanceof CancelListener){
            ((CancelListener)getActivity()).onProgressDialogCancel(requestCode, dialog);
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        if(BuildConfigReader.DEBUG) Log.d(TAG, String.format("onDismiss(code=%d, dialog=%s)", requestCode, dialog));
        super.onDismiss(dialog);
        // Same precedence as onCancel: getTargetFragment() is checked before getActivity(), and at most one
        // DismissListener is notified.
        if(getTargetFragment() instanceof DismissListener){
            ((DismissListener)getTargetFragment()).onProgressDialogDismiss(requestCode, dialog);
        }else if(getActivity() instanceof DismissListener){
            ((DismissListener)getActivity()).onProgressDialogDismiss(requestCode, dialog);
        }
    }
}
