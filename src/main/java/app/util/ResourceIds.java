package app.util;

/**
 * A fixed resource id that must match the id in the app's generated R class.
 */
public final class ResourceIds {

    // Android resource id
    public static final int resourceId = 2131690064;
}
