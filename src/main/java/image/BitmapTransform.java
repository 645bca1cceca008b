/*
 * Single-method contract that takes a Bitmap and returns the transformed Bitmap.
 */
package image;

import android.graphics.Bitmap;

/**
 * Bitmap加工処理インターフェース。
 */
public interface BitmapTransform {
    Bitmap transform(Bitmap bitmap);
}
