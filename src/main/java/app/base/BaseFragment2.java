package app.base;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.prefs.GeneralPreferences;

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

    /** Runs the task later on the main thread, after the current callback returns. */
    protected void postRunnable(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Locks the activity to portrait when the display setting asks for it (default on). */
    protected void applyOrientationLock() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean lockPortrait = GeneralPreferences.getInstance().getBooleanDefault("display_setting_orientation_lock_portrait", true);
        activity.setRequestedOrientation(lockPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Called once the view is inflated; these fragments keep no view value to build or log. */
    protected void prepareView() {
    }
}
