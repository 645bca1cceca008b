package base;

/**
 * Base of fragments that may be shown as dialogs; same as app.base.BaseFragment.
 */
public abstract class BaseFragment extends app.base.BaseFragment {
}
