/*
 * Watches an activity's layout to tell whether the soft keyboard is showing. attach keeps a weak
 * reference to the first child of the view found by a fixed id and registers this object for
 * global layout callbacks; detach unregisters it and drops the reference. On each layout pass
 * onGlobalLayout measures how much of the root view the window's visible frame leaves out, and it
 * notifies the added listeners only when the open or closed result flips. isKeyboardOpen runs the
 * same test on demand.
 */
package app.listing;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private boolean keyboardOpen;
    private final Rect visibleFrame = new Rect();
    private WeakReference<View> viewRef;

    public boolean isKeyboardOpen() {
        View rootView = getRootView();
        if (rootView != null) {
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            int height = rootView.getRootView().getHeight();
            // Example: a root height of 2000 and a visible frame of 1500 leave 500 hidden, which
            // is above 300 (15% of 2000), so the result is true.
            return ((float) (height - rect.height())) > ((float) height) * 0.15f;
        }
        throw new IllegalStateException("Root view was null");
    }

    public void attach(Activity activity) {
        // Attaches only when no live view is held, so repeated calls don't register this object
        // twice.
        if (getRootView() == null) {
            View childAt = ((ViewGroup) activity.findViewById(16908290)).getChildAt(0);
            this.viewRef = new WeakReference<>(childAt);
            childAt.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public void detach() {
        View rootView = getRootView();
        if (rootView == null) {
            return;
        }
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.viewRef = null;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        boolean open;
        View rootView = getRootView();
        if (rootView == null) {
            return;
        }
        rootView.getWindowVisibleDisplayFrame(this.visibleFrame);
        int height = rootView.getRootView().getHeight();
        // The keyboard counts as open when it hides more than 15% of the root view
        if (height - this.visibleFrame.height() > height * 0.15f) {
            open = true;
        } else {
            open = false;
        }
        // keyboardOpen starts false, so a keyboard found closed on the first pass notifies nobody.
        if (open == this.keyboardOpen) {
            return;
        }
        this.keyboardOpen = open;
        synchronized (this.listeners) {
            // Listeners are called from the last added to the first, while holding the list's
            // lock.
            for (int size = this.listeners.size() - 1; size >= 0; size--) {
                this.listeners.get(size).onKeyboardVisibilityChanged(this.keyboardOpen);
            }
        }
    }

    public void addListener(Listener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public View getRootView() {
        WeakReference<View> weakReference = this.viewRef;
        if (weakReference == null) {
            return null;
        }
        return weakReference.get();
    }

    /**
     * Told when the keyboard opens or closes.
     */
    public interface Listener {
        void onKeyboardVisibilityChanged(boolean open);
    }
}
