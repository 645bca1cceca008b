// Stands in for Firebase Auth's reader of an account's second factors (an internal of an outside
// sign-in SDK that no registry serves): the factors that the service returned, as the user keeps them.
package parcel;

import com.google.firebase.auth.PhoneMultiFactorInfo;

import java.util.ArrayList;
import java.util.List;

public final class SecondFactors {
    private SecondFactors() {
    }

    // An account without second factors gets an empty list.
    public static List<PhoneMultiFactorInfo> from(List<PhoneMultiFactorInfo> factors) {
        return factors == null ? new ArrayList<>() : new ArrayList<>(factors);
    }
}
