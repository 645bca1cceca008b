package app.base;

import androidx.fragment.app.Fragment;

import app.theme.ThemeController;
import app.theme.ThemeManager;
import com.quatefen.open.info.RefreshInfo;

/**
 * Base of the app's screen fragments.
 */
public abstract class BaseFragment2 extends Fragment {

    /** Asks the fragment to refresh its content under the current theme. */
    public void refresh(RefreshInfo refreshInfo) {
        onRefresh(refreshInfo, ThemeManager.getInstance().getController());
    }

    /** Called by refresh; subclasses reload their views here. */
    public void onRefresh(RefreshInfo refreshInfo, ThemeController theme) {
    }
}
