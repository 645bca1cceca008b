/*
 * Extends the selection host with setters for each listener kind and for the view id and layout
 * params, and nests AnimatedValue. AnimatedValue is a float that moves linearly from its start
 * value at a fixed per-millisecond speed. It fixes its end time when it is built. Each valueAt
 * call recomputes the value from the given timestamp and snaps it to the target once the wall
 * clock passes that end time. The finished flag is separate from reaching the target: only
 * finish() sets it.
 */
package com.quatefen.sdk_ui.view;

import android.util.Log;
import android.view.ViewGroup;

import app.util.BuildConfigReader;

public interface SelectionView extends SelectionHost {
    void setOnCellClickedListener(CellClickListener listener);
    void setOnChangeCurrentPositionListener(CurrentPositionListener listener);
    void setOnStateChangedListener(StateChangeListener listener);
    void setOnHeaderClickedListener(HeaderClickListener listener);
    void setId(int id);
    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    class AnimatedValue {
        private float start;
        private float current;
        private float target;
        /**
         * Units per millisecond, added with its sign, so it must be negative for the value to fall
         * toward a lower target.
         */
        private float speed;
        private long startTime;
        private long endTime;
        private boolean finished;

        public AnimatedValue(float current, float target, float speed) {
            this.current = current;
            this.start = current;
            this.target = target;
            this.speed = speed;
            this.startTime = System.currentTimeMillis();
            // Duration is |target - current| / speed milliseconds, truncated to int; for example,
            // 0 to 100 at speed 0.5 ends 200 ms after construction.
            this.endTime = this.startTime + (int)Math.abs((target - current) / speed);
            this.finished = false;
        }
        /**
         * Uses exact float equality, so this is true only once valueAt has snapped to the target
         * or when the start already equals the target.
         */
        public boolean isAtTarget() {
            if (this.current == this.target) {
                if (BuildConfigReader.debug) {
                    Log.d("caldraw", "c:" + this.current + " t:" + this.target);
                }
            }
            return this.current == this.target;
        }
        public float valueAt(long moment) {
            // The elapsed time is narrowed to int before scaling, so the value is start plus
            // elapsed ms times speed; at speed 0.5, a moment 80 ms after start gives start + 40.
            int diff = (int) (moment - startTime);
            current = this.start + diff * speed;
            // The snap checks the current wall clock, not the moment passed in, so a past or
            // future moment only decides the interpolated value until the end time is reached.
            if (System.currentTimeMillis() >= this.endTime) {
                this.current = this.target;
                if (BuildConfigReader.debug) {
                    Log.d("caldraw", "finishTime c:" + this.current + " t:" + this.target);
                }
            }
            return this.current;
        }
        public boolean isFinished() {
            return this.finished;
        }
        /**
         * Starts a fresh animation from the current value, with a new start time and end time, and
         * the finished flag cleared.
         */
        public AnimatedValue copy() {
            return new AnimatedValue(this.current, this.target, this.speed);
        }
        public void finish() {
            this.finished = true;
        }
    }
}
