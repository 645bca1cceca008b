/*
 * Keeps the zoom and pan state of one PhotoImage and applies gesture events from the EventLoop to
 * it. targetMatrix is where the view is heading, fromMatrix is where the running animation
 * started, and currentMatrix is the interpolated state. getDisplayMatrix places currentMatrix on
 * top of the fit-to-view base after keeping the image inside the view. stepAnimation must run once
 * per frame: it folds PanTracker's offsets into the target, advances the animation, and at its end
 * copies the target into currentMatrix.
 */
package com.quatefen.open.photo.view;

import android.graphics.Matrix;

public class PhotoZoomController extends BaseScene implements EventLoop.Listener {
    private PhotoImage photo;
    private PanTracker panTracker;

    /**
     * 0 at the start of an animation and 1 when it is finished; stepAnimation adds 0.1 per frame.
     */
    private float animationProgress;
    /**
     * Frames left, after a double tap, during which every gesture event is swallowed.
     */
    private int zoomSteps = 0;
    private Matrix fromMatrix = new Matrix();
    private Matrix targetMatrix = new Matrix();
    private Matrix currentMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private boolean adjusting = false;
    private int position = 0;
    private boolean needsRedraw = false;

    public PhotoZoomController(PhotoImage photoImage, Size2 size, int position) {
        this.size = size;
        this.photo = photoImage;
        this.panTracker = new PanTracker();
        animationProgress = 1;
        this.position = position;
    }

    /**
     * Maps the screen point back through the inverse of currentMatrix, scales about it, then
     * reapplies currentMatrix, so the point stays fixed on screen. It builds on currentMatrix, not
     * targetMatrix, so during an animation it starts from the in-between state.
     */
    private Matrix zoomAround(float x, float y, float zoom) {
        Matrix currentMatrix = getCurrentMatrix();
        Matrix invertCurrent = new Matrix();
        currentMatrix.invert(invertCurrent);

        float[] center = new float[] { x, y };
        invertCurrent.mapPoints(center);

        Matrix centered = new Matrix();
        centered.postTranslate(-center[0], -center[1]);
        centered.postScale(zoom, zoom);
        centered.postTranslate(center[0], center[1]);
        centered.postConcat(currentMatrix);

        return centered;
    }

    /**
     * ズーム中は領域が画像からはみ出さないように補正する。
     */
    private void clampToBounds() {
        if(animationProgress < 1f) {
            // アニメーション中は補正をかけない。
            return;
        }
        // The image corners, horizontal extent first, are mapped to screen coordinates.
        float[] displayed = new float[] {
                0, 0,
                photo.getImageHeight(), photo.getImageWidth()
        };
        Matrix matrix = getDisplayMatrix();
        matrix.mapPoints(displayed);
        float width = size.getWidth();
        float height = size.getHeight();
        float scale = getScale(matrix);

        float dx = 0, dy = 0;

        // 横方向
        if(displayed[2] - displayed[0] > width) {
            if(displayed[0] > 0) {
                dx = -displayed[0];
            }
            if(displayed[2] < width) {
                dx = width - displayed[2];
            }
        } else {
            // A narrower image is centred. For example, a view 1080 wide with the image at
            // 100..900 gives dx = 540 - 500 = 40. Shifts under 0.01 are dropped so rounding does
            // not keep triggering corrections.
            dx = (width / 2) - ((displayed[2] - displayed[0]) / 2 + displayed[0]);
            if(!(Math.abs(dx) > 0.01f)) {
                dx = 0;
            }
        }

        // 縦方向
        if(displayed[3] - displayed[1] > height) {
            if(displayed[1] > 0) {
                dy = -displayed[1];
            }
            if(displayed[3] < height) {
                dy = height - displayed[3];
            }
        } else {
            dy = (height / 2) - ((displayed[3] - displayed[1]) / 2 + displayed[1]);
            if(!(Math.abs(dy) > 0.01f)) {
                dy = 0;
            }
        }

        if(dx != 0 || dy != 0) {
            Matrix fit = new Matrix();
            fitToView(fit);
            float baseScale = getScale(fit);
            Matrix moved = new Matrix(targetMatrix);
            // scale is the fit scale times the zoom, so dx * baseScale / scale is dx divided by
            // the zoom, which targetMatrix's own scale turns back into dx screen pixels.
            moved.preTranslate(dx *baseScale / scale, dy * baseScale / scale);

            // targetとcurrent両方に新しい行列を適用する。
            targetMatrix.set(moved);
            currentMatrix.set(moved);
        }
    }

    private Matrix getCurrentMatrix() {
        Matrix matrix = new Matrix();
        matrix.set(currentMatrix);
        return matrix;
    }

    /**
     * Each tap doubles the zoom about the tap point until the target exceeds 3.9; the next tap
     * stops panning and animates back to identity, giving 1, 2, 4, then 1.
     */
    private void onTap(PhotoEvents.TapEvent event) {
        if (getScale(targetMatrix) > 4.0f -0.1f) {
            panTracker.reset();
            animateTo(new Matrix());
        } else {
            animateTo(zoomAround(event.event.getX(), event.event.getY(), 2.0f));
        }
    }

    /**
     * Gestures are blocked for three frames. Above 3.9 the view zooms out about its centre by 3.9
     * / zoom + 0.1, so a settled 5 becomes 4.4. Below 1 it returns to identity, and between those
     * it only blocks gestures.
     */
    private void onDoubleTap() {
        zoomSteps = 3;
        float current = getScale(targetMatrix);
        if(current > 4.0f -0.1f) {
            float zoomRatio = (4.0f - 0.1f)  /  getScale(targetMatrix) + 0.1f;
            animateTo(zoomAround(size.getWidth() / 2, size.getHeight() / 2, zoomRatio));
        } else if(current < 1.0f) {
            animateTo(new Matrix());
        }
    }

    /**
     * Sets the target directly from the pinch factor about the view centre, relative to
     * currentMatrix; 0.8 gives 0.5. No animation starts, so stepAnimation copies the target into
     * currentMatrix when none is running.
     */
    private void setZoomProgress(float ratio) {
        Matrix matrix = new Matrix();
        targetMatrix.set(savedMatrix);
        matrix.set(zoomAround(size.getWidth() / 2, size.getHeight() / 2, (ratio -1f) * 2.5f + 1.0f));
        targetMatrix.set(matrix);
    }

    /**
     * The animation restarts from the previous target, not from what is on screen, and the 0.1
     * steps reach the new target in about ten frames.
     */
    private void animateTo(Matrix newMatrix) {
        animationProgress = 0;
        fromMatrix.set(this.targetMatrix);
        this.targetMatrix.set(newMatrix);
    }

    /**
     * true consumes the event. false passes it on, as for a drag on an unzoomed image or any
     * non-gesture event, which EventLoop then executes.
     */
    @Override
    public boolean onEvent(Object event) {
        if(zoomSteps > 0 && event instanceof PhotoEvents.GestureEvent) {
            return true;
        } else if (event instanceof PhotoEvents.TapEvent) {
            onTap((PhotoEvents.TapEvent) event);
            return true;
        } else if(event instanceof PhotoEvents.DragEvent) {
            return panTracker.onDrag((PhotoEvents.DragEvent) event);
        } else if (event instanceof PhotoEvents.ScrollEvent) {
            return panTracker.onScroll((PhotoEvents.ScrollEvent) event);
        } else if(event instanceof PhotoEvents.ScaleEvent) {
            setZoomProgress(((PhotoEvents.ScaleEvent) event).scaleFactor);
            return true;
        } else if(event instanceof PhotoEvents.DoubleTapEvent) {
            onDoubleTap();
            return true;
        } else if(event instanceof PhotoEvents.SnapshotEvent) {
            saveState();
            return true;
        }
        return false;
    }

    /**
     * ベースとなる行列を生成する。
     */
    public void fitToView(Matrix base) {
        // Scales the image uniformly to fit inside the view and centres it. For example, a 4000 by
        // 3000 extent in a 1080 by 1920 view takes min(0.27, 0.64) = 0.27 and shows at 1080 by
        // 810.
        float imageHeight = photo.getImageHeight();
        float imageWidth = photo.getImageWidth();
        float screenWidth = size.getWidth();
        float screenHeight = size.getHeight();

        float scaleWidth = screenWidth / imageHeight;
        float scaleHeight = screenHeight / imageWidth;
        float scale = scaleWidth;
        if (scale > scaleHeight) {
            scale = scaleHeight;
        }

        base.reset();
        base.preTranslate(screenWidth / 2, screenHeight / 2);
        base.preScale(scale, scale);
        base.preTranslate(- imageHeight / 2, -imageWidth / 2);
    }

    protected void resetZoom() {
        panTracker.reset();
        targetMatrix.reset();
        // Makes the next getDisplayMatrix recompute currentMatrix from fromMatrix and targetMatrix
        // even when no animation is running.
        needsRedraw = true;
        resetPanState();
    }

    /**
     * 表示状態に必要な行列を返す。アニメーションを適用している場合はアニメーション中の状態を反映する。
     */
    public Matrix getDisplayMatrix() {
        // clampToBounds calls back into this method, so the flag stops the nested call from
        // clamping again.
        if(!adjusting) {
            adjusting = true;
            clampToBounds();
            adjusting = false;
        }
        Matrix matrix = new Matrix();
        if(animationProgress < 1f || needsRedraw) {
            needsRedraw = false;
            float[] from = new float[9];
            float[] target = new float[9];
            float[] result = new float[9];

            float t = ease(animationProgress);

            fromMatrix.getValues(from);
            targetMatrix.getValues(target);

            // Each of the nine entries is blended linearly between fromMatrix and targetMatrix by
            // the eased progress t.
            for (int i = 0; i < 9; i++) {
                result[i] = from[i] * (1.0f - t) + target[i] * t;
            }

            currentMatrix.setValues(result);
        }
        // Zoom and pan are applied after the fit, so they act in screen coordinates.
        fitToView(matrix);
        matrix.postConcat(getCurrentMatrix());
        return matrix;
    }

    protected void resetPanState() {
        panTracker.overscroll = 0;
        panTracker.edgeHit = false;
    }

    /**
     * Returns true while the animation runs or a fling is still moving. Once progress reaches 1,
     * the target is copied into currentMatrix, which is how pinch and fling changes become
     * visible.
     */
    public boolean stepAnimation() {
        boolean kept = panTracker.applyFling(targetMatrix);

        if(zoomSteps > 0) {
            zoomSteps--;
        }

        if(animationProgress < 1.0f) {
            animationProgress += 0.1f;
            return true;
        } else {
            currentMatrix.set(targetMatrix);
            return kept;
        }
    }

    /**
     * Drags accumulate in pendingMatrix, scrolls build a velocity, and applyFling folds both into
     * the target once per frame. Offsets are divided by the zoom because they are pre-concatenated
     * before the target's scale.
     */
    private class PanTracker {
        private float velocityX;
        private float velocityY;
        private Matrix pendingMatrix = new Matrix();
        private float overscroll = 0;
        private boolean edgeHit = false;

        public boolean onScroll(PhotoEvents.ScrollEvent event) {
            if (!isZoomed()) {
                return false;
            }
            float[] delta = new float[] { event.distanceX, event.distanceY };
            float scale = getScale(targetMatrix);
            delta[0] = delta[0] / scale;
            delta[1] = delta[1] / scale;
            velocityX += delta[0];
            velocityY += delta[1];
            return true;
        }

        /**
         * true means the drag should not pan, and onDrag then leaves it unconsumed. Images
         * narrower than the view never pan. At an edge, movement builds overscroll instead;
         * dragging back past zero rewrites distanceX to the leftover, so overscroll -30 and
         * distanceX 50 send the event on with 20.
         */
        private boolean handleEdgeDrag(PhotoEvents.DragEvent event) {
            float[] displayed = new float[] {
                    0, 0,
                    photo.getImageHeight(), photo.getImageWidth()
            };
            Matrix matrix = getDisplayMatrix();
            matrix.mapPoints(displayed);
            float actualWidth = displayed[2] - displayed[0];
            if(actualWidth < size.width) {
                // Dragのイベントは消費しない
                return true;
            }

            if(event.distanceX > 0) {
                if(displayed[2] == size.width) {
                    overscroll += event.distanceX;
                    edgeHit = true;
                    return true;
                } else if(edgeHit && overscroll < 0) {
                    overscroll += event.distanceX;
                    if(overscroll > 0) {
                        event.distanceX += overscroll - event.distanceX;
                        overscroll = 0;
                        edgeHit = false;
                    }
                    return true;
                }
            } else if (event.distanceX < 0) {
                // The left edge counts as overscroll only when position is non-zero.
                if(position != 0 && displayed[0] == 0) {
                    overscroll += event.distanceX;
                    edgeHit = true;
                    return true;
                } else if(edgeHit && overscroll > 0) {
                    overscroll += event.distanceX;
                    if(overscroll < 0) {
                        event.distanceX += overscroll - event.distanceX;
                        overscroll = 0;
                        edgeHit = false;
                    }
                    return true;
                }
            }
            return false;
        }

        public boolean onDrag(PhotoEvents.DragEvent event) {
            if (!isZoomed()) {
                // Leaving zoom clears the edge state, so the next zoomed drag starts fresh.
                overscroll = 0;
                edgeHit = false;
                return false;
            }
            if(handleEdgeDrag(event)) {
                return false;
            }
            // Distances are negated, divided by the zoom, and held until applyFling folds them
            // into the target.
            float[] delta = new float[] { -event.distanceX, -event.distanceY };
            float scale = getScale(targetMatrix);
            delta[0] = delta[0] / scale;
            delta[1] = delta[1] / scale;

            pendingMatrix.preTranslate(delta[0], delta[1]);
            return true;
        }

        public boolean applyFling(Matrix targetMatrix) {
            // The fling stops once both velocities are below 5 in magnitude or an edge was hit;
            // pending drag offsets are then applied once.
            if (Math.abs(velocityX) < 5f && Math.abs(velocityY) < 5f || edgeHit) {
                targetMatrix.preConcat(pendingMatrix);
                reset();
                return false;
            }

            // Velocity decays by 15% per frame and moves by a thirtieth of itself: 100 becomes 85
            // and moves 2.83. Starting from 100, it takes 19 frames to fall below 5.
            velocityX -= velocityX * 0.15f;
            velocityY -= velocityY * 0.15f;
            float dx = velocityX / 30f;
            float dy = velocityY / 30f;

            pendingMatrix.preTranslate(dx, dy);
            targetMatrix.preConcat(pendingMatrix);
            pendingMatrix.reset();
            return true;
        }

        /**
         * Leaves overscroll and edgeHit alone; resetPanState clears those.
         */
        public void reset() {
            pendingMatrix.reset();
            velocityX = 0;
            velocityY = 0;
        }
    }

    /**
     * Reads only the x scale, which equals the zoom as long as the matrix holds no rotation.
     */
    private float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Stores currentMatrix, mid-animation or not, into savedMatrix, which setZoomProgress loads
     * into targetMatrix.
     */
    private void saveState() {
        savedMatrix.set(getCurrentMatrix());
    }

    /**
     * Exact comparison: only a target scale of exactly 1, as after a reset to identity, counts as
     * unzoomed, and drags and scrolls are then passed on.
     */
    public boolean isZoomed() {
        return getScale(this.targetMatrix) != 1;
    }
}
