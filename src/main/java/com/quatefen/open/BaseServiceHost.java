package com.quatefen.open;

/**
 * Declares no members; combines ApplicationInitializer with the other listed interfaces.
 */
public abstract class BaseServiceHost implements ApplicationInitializer, dagger.hilt.android.internal.managers.b_2.b_3, dd.a_2 {
}
