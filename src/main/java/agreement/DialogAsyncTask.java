/*
 * Runs background work while a progress dialog is on screen: onPreExecute() builds and shows a
 * ProgressDialogFragment, and onPostExecute() or onCancelled() dismisses it. The activity and
 * fragment are held weakly and read back through getActivity() and getFragment(), so subclasses
 * must allow for null. The dialog text comes from the tag string if it is non-empty, else from the
 * resource in styleRes, else there is none.
 */
package agreement;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.astro.DialogHelper;
import calendar.picker.ProgressDialogFragment;

import java.lang.ref.WeakReference;
import androidx.fragment.app.FragmentActivity;

/**
 * ＜処理概要＞＜br>
 * プログレスダイアログを表示しながら非同期処理を実行するAsyncTaskクラス
 */
public abstract class  DialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	/**
	 * Weak references keep the task from holding a finished activity or fragment in memory while
	 * the work runs.
	 */
	private final WeakReference<FragmentActivity> activityRef;
	private final WeakReference<Fragment> fragmentRef;
    /**
     * Stays null when the activity was gone at start, which is why both dismissal paths check it
     * first.
     */
    private ProgressDialogFragment dialog = null;
    private Integer styleRes = null;
    private String tag = null;
    private boolean showImmediately = false;
    /**
     * @param activity activity
     * @param fragment fragment
     */
    public DialogAsyncTask(FragmentActivity activity, Fragment fragment) {
        this.activityRef = new WeakReference<>(activity);
        this.fragmentRef = new WeakReference<>(fragment);
    }
    /**
     * タスクのキャンセル。
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(dialog != null) {
            dialog.onDismiss(dialog.getDialog());
        }
    }
    /**
     * タスク完了時。
     */
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if(dialog != null) {
        	dialog.onDismiss(dialog.getDialog());
        }
    }

    /**
     * タスクの開始時。
     */
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
        final FragmentActivity activity = activityRef.get();
        final Fragment fragment = fragmentRef.get();
        if (activity != null) {
            if (!TextUtils.isEmpty(tag) ) {
	            dialog = ProgressDialogFragment.newInstanceWithMessage(fragment, tag);
            } else {
            	if (styleRes != null) {
		            dialog = ProgressDialogFragment.newInstanceWithMessageResource(fragment, styleRes);
	            } else {
	            	dialog = ProgressDialogFragment.newInstanceWithoutText(fragment);
	            }
            }
            if (showImmediately) {
	            dialog.useCompactStyle();
            }
            // The dialog is shown with the fragment as target only when the fragment is alive and
            // getParentFragment() is non-null. Otherwise it is shown through the activity.
            if (fragment != null && fragment.getParentFragment() != null) {
	            DialogHelper.showDialogWithTarget(fragment, dialog, null, 0);
            } else {
            	DialogHelper.showDialog(activity, dialog);
            }
        }
    }

    /**
     * Called first in doInBackground: the work runs at background thread priority.
     */
    protected void beginBackgroundWork() {
        // setThreadPriority acts on the calling thread, so this must run on the worker thread, not
        // in onPreExecute.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Returns null once the activity has been collected.
     */
    protected FragmentActivity getActivity() {
       return activityRef.get();
    }
    protected Fragment getFragment() {
        return fragmentRef.get();
    }
}
