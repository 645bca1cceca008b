package base;

import app.base.BaseFragment2;

/**
 * Base of the comment edit screen's fragment; a BaseFragment2.
 */
public abstract class BaseCommentFragment extends BaseFragment2 {
}
