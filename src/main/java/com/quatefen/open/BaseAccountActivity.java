/*
 * Declares an abstract type with no members that joins the account presentation component with
 * Hilt's activity component and entry-point interfaces.
 */
package com.quatefen.open;

import com.quatefen.open.account.presentation.AccountPresentationComponent;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

public abstract class BaseAccountActivity implements AccountPresentationComponent, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, GeneratedComponent {
}
