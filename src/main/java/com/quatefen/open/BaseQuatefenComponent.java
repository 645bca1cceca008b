/*
 * Declares a memberless abstract type that joins Hilt's view-model component with its
 * view-model-factories entry point.
 */
package com.quatefen.open;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

public abstract class BaseQuatefenComponent implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
}
