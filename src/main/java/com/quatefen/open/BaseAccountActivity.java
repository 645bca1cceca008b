package com.quatefen.open;

import com.quatefen.open.account.presentation.AccountPresentationComponent;

/**
 * Declares no members; only combines the listed interfaces for subclasses.
 */
public abstract class BaseAccountActivity implements AccountPresentationComponent, yc.a_2, bd.a_2.a_3, dd.a_2 {
}
