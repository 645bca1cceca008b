package app.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.prefs.GeneralPreferences;
import com.quatefen.agenda.R;

import app.theme.ThemeController;
import app.theme.ThemeManager;
import com.quatefen.open.info.RefreshInfo;

/**
 * Base of the app's screen fragments.
 */
public abstract class BaseFragment2 extends Fragment {

    /** A screen that is its activity's content (R.id.container) shows its "title" argument, a string id or text, in the activity's bar. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean ownScreen = getParentFragment() == null && getId() == R.id.container;
        Object title = getArguments() == null || !ownScreen ? null : getArguments().get("title");
        if (title instanceof Integer) {
            getActivity().setTitle((Integer) title);
        } else if (title instanceof String) {
            getActivity().setTitle((String) title);
        }
    }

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
