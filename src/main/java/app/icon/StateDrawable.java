/*
 * Adds helpers that test the drawable's current state array for Android's checked, enabled,
 * focused, pressed and selected flags. It also makes every state change redraw the drawable, so
 * drawing code can read these flags directly.
 */
package app.icon;

import android.graphics.drawable.Drawable;

/**
 * ステート付きDrawable
 */
public abstract class StateDrawable extends Drawable {
    /**
     * 状態が含まれるか
     */
    protected boolean containsState(int[] states, int targetState) {
        // Linear scan over the array. An empty array yields false, so a drawable given no state
        // counts as disabled as well as unchecked.
        for(int s : states) {
            if(targetState == s) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked状態か
     */
    protected boolean isChecked() {
        return isCheckedState(getState());
    }

    /**
     * Checked状態か
     */
    protected boolean isCheckedState(int[] states) {
        return containsState(states, android.R.attr.state_checked);
    }

    /**
     * Enabled状態か
     */
    protected boolean isEnabled() {
        return isEnabledState(getState());
    }

    /**
     * Enabled状態か
     */
    protected boolean isEnabledState(int[] states) {
        return containsState(states, android.R.attr.state_enabled);
    }

    /**
     * Focused状態か
     */
    protected boolean isFocused() {
        return isFocusedState(getState());
    }

    /**
     * Focused状態か
     */
    protected boolean isFocusedState(int[] states) {
        return containsState(states, android.R.attr.state_focused);
    }

    /**
     * 押下状態か
     */
    protected boolean isPressed() {
        return isPressedState(getState());
    }

    /**
     * 押下状態か
     */
    protected boolean isPressedState(int[] states) {
        return containsState(states, android.R.attr.state_pressed);
    }

    /**
     * 選択状態か
     */
    protected boolean isSelected() {
        return isSelectedState(getState());
    }

    /**
     * 選択状態か
     */
    protected boolean isSelectedState(int[] states) {
        return containsState(states, android.R.attr.state_selected);
    }

    @Override
    public boolean setState(final int[] stateSet) {
        return super.setState(stateSet);
    }

    /** Drawn from its state, so the wrappers that hold it pass each state change on. */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Requests a redraw and always reports a change, so the framework treats every state
        // update as visible even when the flags read here are unchanged.
        invalidateSelf();
        return true;
    }

}
