/*
 * Declares one method, initialize, which receives the QuatefenApplication instance.
 */
package com.quatefen.open;

public interface ApplicationInitializer {
    public void initialize(QuatefenApplication application);
}
