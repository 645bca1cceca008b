package app.base;

import android.widget.GridView;

/**
 * Base of grid pickers shown as dialogs (photo picker); a BaseFragment.
 */
public abstract class BaseGridFragment extends BaseFragment {

    /** The grid that shows the pictures. */
    protected abstract GridView getGridView();
}
