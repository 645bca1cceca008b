/*
 * Declares a memberless abstract type that joins ApplicationInitializer with Hilt's entry point
 * for building activity-retained components.
 */
package com.quatefen.open;

import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

public abstract class BaseServiceHost implements ApplicationInitializer, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent {
}
