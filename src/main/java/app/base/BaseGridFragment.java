package app.base;

/**
 * Base of grid pickers shown as dialogs (photo picker); a BaseFragment.
 */
public abstract class BaseGridFragment extends BaseFragment {
}
