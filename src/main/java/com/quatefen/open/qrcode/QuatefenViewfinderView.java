/*
 * Redraws the scanner overlay on each frame: everything outside the framing rectangle is masked,
 * and inside it either the last result bitmap or the candidate result points are drawn. It works
 * directly on fields inherited from ViewfinderView (framingRect, cameraPreview,
 * possibleResultPoints, lastPossibleResultPoints) and swaps the point lists on each draw, so the
 * newest points show large and bright while the previous frame's points show small and faded for
 * one more frame.
 */
package com.quatefen.open.qrcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.ResultPoint;

public class QuatefenViewfinderView extends ViewfinderView {

    public QuatefenViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        // Refresh frame sizes
        refreshSizes();

        // refreshSizes updates framingRect from the camera preview; either rectangle can still be
        // null before the preview size is known, and then nothing is drawn.
        Rect frame = framingRect;
        Rect previewFrame = frame != null ? cameraPreview.getPreviewFramingRect() : null;
        if (frame == null || previewFrame == null) {
            // Cannot draw without knowing frame sizes
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four rectangles surround the frame: above, left, right and below; the +1 offsets leave
        // the frame's right column and bottom row out of the mask.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the result bitmap over the scanning rectangle
            paint.setAlpha(160);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {

            // Points come in preview coordinates, so they are scaled into the frame; for example a
            // 600-wide frame over a 1200-wide preview gives scaleX 0.5, and a point at x=400 is
            // drawn at frame.left+200.
            float scaleX = frame.width() / (float) previewFrame.width();
            float scaleY = frame.height() / (float) previewFrame.height();

            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastPossibleResultPoints;
            int frameLeft = frame.left;
            int frameTop = frame.top;
            if (currentPossible.isEmpty()) {
                // With no new points the faded set is cleared, but currentLast, captured above, is
                // still drawn once in this frame.
                lastPossibleResultPoints = null;
            } else {
                // A fresh list replaces the shared one so points added after this swap go to the
                // next frame, and the list just drawn becomes the faded set.
                possibleResultPoints = new ArrayList<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(160);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
                            + (int) (point.getY() * scaleY), 6.0F, paint);
                }
            }
            // currentLast holds the list from the previous draw, drawn with radius 3 and alpha 80
            // against radius 6 and alpha 160 for the new points.
            if (currentLast != null) {
                paint.setAlpha(80);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
                            + (int) (point.getY() * scaleY), 3.0F, paint);
                }
            }
        }
    }
}
