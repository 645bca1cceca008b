package app.base;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quatefen.sdk_ui.model.AbstractViewValue;

/**
 * Base of the app's fragments that can also be shown as a dialog (DialogHelper.showDialog).
 */
public abstract class BaseFragment extends DialogFragment {

    /** Told when a fragment it opened has finished (its dialog was dismissed). */
    public interface ActivityListener {
        void onFragmentFinished(BaseFragment fragment);
    }

    private ActivityListener activityListener;

    /** Shown as a dialog, a fragment brings its own header (header_title), so the window has no title. */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    /** Sets the listener told when this fragment finishes, if the target fragment is not one. */
    public void setActivityListener(ActivityListener activityListener) {
        this.activityListener = activityListener;
    }

    /** Whether this fragment is shown as a dialog rather than embedded in a layout. */
    public boolean isShownAsDialog() {
        return getShowsDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment target = getTargetFragment();
        if (target instanceof ActivityListener) {
            ((ActivityListener) target).onFragmentFinished(this);
        } else if (activityListener != null) {
            activityListener.onFragmentFinished(this);
        }
    }

    /** The fragment's input as a view value; null for fragments that keep none. */
    protected AbstractViewValue createViewValue() {
        return null;
    }

    /** Builds the view value once the view is inflated and logs it in debug builds. */
    protected void prepareView() {
        AbstractViewValue value = createViewValue();
        if (value != null) {
            value.logDebug();
        }
    }
}
