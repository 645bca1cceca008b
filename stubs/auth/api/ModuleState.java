// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import java.util.Map;

/**
 * The module state that ModuleLoader found: the Play services module's status, the local module's
 * version, and the versions of single features by name.
 */
final class ModuleState {
    final int moduleStatus;
    final int moduleVersion;
    final Map<String, Integer> featureVersions;

    ModuleState(int moduleStatus, int moduleVersion, Map<String, Integer> featureVersions) {
        this.moduleStatus = moduleStatus;
        this.moduleVersion = moduleVersion;
        this.featureVersions = featureVersions;
    }
}
