/*
 * Contract for search condition items: parcelable values with a display label.
 */
package com.quatefen.open.kobe;

import android.os.Parcelable;

public interface KobeSearchConditionItem extends Parcelable {

    CharSequence getLabel();

}
