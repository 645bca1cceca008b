package app.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import agreement.ContentViewBinder;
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

    /** Shows the "title" argument, a string id or text, in the layout's header_title. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Object title = getArguments() == null ? null : getArguments().get("title");
        if (title instanceof Integer) {
            ContentViewBinder.setHeaderTitle(view, getString((Integer) title));
        } else if (title instanceof String) {
            ContentViewBinder.setHeaderTitle(view, (String) title);
        }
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
