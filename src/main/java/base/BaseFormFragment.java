package base;

import app.base.BaseFragment2;

/**
 * Base of form fragments (calendar edit); a BaseFragment2.
 */
public abstract class BaseFormFragment extends BaseFragment2 {
}
