package com.quatefen.open;

import com.quatefen.agenda.R;

/**
 * The attribute sets this package's custom views read.
 */
public final class StyleableAttrs {
    /** SquareView: index 0 is "adjust" (which side the square follows). */
    public static final int[] attrSetAlt8 = R.styleable.SquareView;

    private StyleableAttrs() {
    }
}
