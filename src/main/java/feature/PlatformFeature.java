/*
 * Gates creation of a feature object behind a platform-support check and an agreement milestone:
 * callers configure a Builder, then call build with the Application, which returns either a new
 * instance or null.
 */
package feature;

import android.app.Application;
import android.content.Context;

import agreement.AgreementMilestone;

public final class PlatformFeature {

    public static class Builder {

        public boolean enabled = false;

        public Builder() {
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Returns null unless isSupported holds and milestone 6 exists and reports itself
         * available, so callers must check the result for null.
         */
        public PlatformFeature build(Application app) {
            boolean supported = isSupported(app);
            AgreementMilestone milestone = AgreementMilestone.versionAt(6);
            if(supported && milestone != null && milestone.available(app)) {
                return new PlatformFeature(app, this);
            } else {
                return null;
            }
        }

        public static boolean isSupported(Context context) {
            return false;
        }
    }

    private PlatformFeature(Application app, Builder builder) {
    }

}
