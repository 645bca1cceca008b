package app.dao.provider;

/**
 * Util for resource
 */
public final class ResourceIds {

    /**
     * Resource id
     */
    public static final int resourceId;

    static {
        // Assigned once in the static initializer; being final, it never changes afterwards.
        resourceId = 2131690066;
    }

}
