package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Null-safe comparisons of values, strings and lists.
 */
public final class CompareUtils {

    /** Letters, digits and - . = + _ only. */
    private static final Pattern SAFE_IDENTIFIER_PATTERN = Pattern.compile("^[a-zA-Z0-9\\-.=+_]+$");

    private CompareUtils() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Same as objectsEqual. */
    public static boolean isEqual(Object a, Object b) {
        return objectsEqual(a, b);
    }

    /** True when both are null or hold the same number. */
    public static boolean intsEqual(Integer a, Integer b) {
        return objectsEqual(a, b);
    }

    /** True when both are empty (null or "") or equal. */
    public static boolean equalsOrBothEmpty(CharSequence a, CharSequence b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b);
        }
        return !TextUtils.isEmpty(b) && a.toString().equals(b.toString());
    }

    /** True when value equals one of values (null matches null). */
    @SafeVarargs
    public static <T> boolean containsValue(T value, T... values) {
        if (values == null) {
            return false;
        }
        for (T v : values) {
            if (objectsEqual(value, v)) {
                return true;
            }
        }
        return false;
    }

    /** True when both lists hold equal items in the same order; null counts as empty. */
    public static boolean listsEqual(List<?> a, List<?> b) {
        int sizeA = a == null ? 0 : a.size();
        int sizeB = b == null ? 0 : b.size();
        if (sizeA != sizeB) {
            return false;
        }
        for (int i = 0; i < sizeA; i++) {
            if (!objectsEqual(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both hold the same items, each as often, in any order; null counts as empty. */
    public static boolean isSameItems(Collection<?> a, Collection<?> b) {
        int sizeA = a == null ? 0 : a.size();
        int sizeB = b == null ? 0 : b.size();
        if (sizeA != sizeB) {
            return false;
        }
        if (sizeA == 0) {
            return true;
        }
        List<Object> rest = new ArrayList<Object>(b);
        for (Object item : a) {
            int i = rest.indexOf(item);
            if (i < 0) {
                return false;
            }
            rest.remove(i);
        }
        return rest.isEmpty();
    }

    /** True when id is not empty and holds only letters, digits and - . = + _. */
    public static boolean isSafeIdentifier(String id) {
        return !TextUtils.isEmpty(id) && SAFE_IDENTIFIER_PATTERN.matcher(id).matches();
    }

    /** Compares a and b; null is smaller than any value, and two nulls are equal. */
    public static <T extends Comparable<? super T>> int compareNullSafe(T a, T b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
