package app.astro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Shows and dismisses dialog fragments, and posts events to an activity's event dispatcher
 * (the BaseLoader of a ConfigProvider activity).
 */
public final class DialogHelper {

    /** Tag of a dialog shown by showDialog; dismissDialog looks it up by this tag. */
    public static final String DIALOG_TAG = "dialog";

    private DialogHelper() {
    }

    /**
     * Shows the dialog in the activity that context stands for. Nothing happens when context is
     * no FragmentActivity or the activity is finishing. The transaction allows state loss, so a
     * dialog opened after onSaveInstanceState (e.g. from a background task) does not throw.
     */
    public static void showDialog(Context context, DialogFragment dialog) {
        FragmentActivity activity = findActivity(context);
        if (activity == null || dialog == null || activity.isFinishing()) {
            return;
        }
        show(activity.getSupportFragmentManager(), dialog, DIALOG_TAG);
    }

    /** Same as showDialog. */
    public static void show(Context context, DialogFragment dialog) {
        showDialog(context, dialog);
    }

    /**
     * Shows the dialog with target as its target fragment (results go back to target's
     * onActivityResult with requestCode), in target's fragment manager. A null tag uses the
     * default dialog tag.
     */
    @SuppressWarnings("deprecation")
    public static void showDialogWithTarget(Fragment target, DialogFragment dialog, String tag, int requestCode) {
        if (target == null || dialog == null || !target.isAdded()) {
            return;
        }
        dialog.setTargetFragment(target, requestCode);
        show(target.getParentFragmentManager(), dialog, tag == null ? DIALOG_TAG : tag);
    }

    /** Dismisses the dialog that showDialog opened in the activity, if it is still shown. */
    public static void dismissDialog(Context context) {
        FragmentActivity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Posts event to the activity's event dispatcher, which hands it to the listeners registered
     * there. Nothing happens when the activity has no dispatcher.
     */
    public static void postEvent(Context context, Object event) {
        Context c = context;
        while (!(c instanceof ConfigProvider) && c instanceof ContextWrapper
                && ((ContextWrapper) c).getBaseContext() != c) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof ConfigProvider) {
            BaseLoader config = ((ConfigProvider) c).getConfig();
            if (config != null) {
                config.update(event);
            }
        }
    }

    /**
     * Posts event to the activity's listeners, then finishes the activity unless a listener
     * already did.
     */
    public static void finishWithEvent(Activity activity, Object event) {
        if (activity == null) {
            return;
        }
        postEvent(activity, event);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    private static void show(FragmentManager manager, DialogFragment dialog, String tag) {
        if (manager.isDestroyed()) {
            return;
        }
        manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    private static FragmentActivity findActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof FragmentActivity) {
                return (FragmentActivity) c;
            }
            if (!(c instanceof ContextWrapper) || ((ContextWrapper) c).getBaseContext() == c) {
                return null;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
