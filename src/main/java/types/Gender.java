/*
 * Gender values with short string keys, looked up case-insensitively or converted from
 * TargetGender.
 */
package types;

import types2.TargetGender;

public enum Gender {
    MALE("m0"),
    FEMALE("f0"),
    UNKNOWN("na"),
    ALL("all"),
    ;

    private final String key;

    Gender(String key) {
        this.key = key;
    }

    public static Gender valueOfSelf(String key) {
        for (Gender type : Gender.values()) {
            // A null key never matches, so it yields null.
            if (type.key.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }

    public static Gender valueOfSelf(TargetGender targetGender) {
        if (targetGender == null) return null;
        switch (targetGender) {
            case MALE:
                return MALE;
            case FEMALE:
                return FEMALE;
            case BOTH:
                // BOTH has no constant of its own here and maps to UNKNOWN ("na").
                return UNKNOWN;
            case ALL:
                return ALL;
        }
        // Null input, or any TargetGender constant not listed above, yields null.
        return null;
    }

    public String value() {
        return this.key;
    }
}
