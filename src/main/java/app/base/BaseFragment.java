package app.base;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's fragments that can also be shown as a dialog (DialogHelper.showDialog).
 */
public abstract class BaseFragment extends DialogFragment {
}
