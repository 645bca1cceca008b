package com.quatefen.open;

/**
 * Declares no members; only combines the listed interfaces for subclasses.
 */
public abstract class BaseHiltActivity implements yc.b_2, dagger.hilt.android.internal.managers.a_2.a_3,
        dagger.hilt.android.internal.managers.b_2.d_2, dd.a_2 {
}
