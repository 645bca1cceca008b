package access.permission;

/**
 * What the current user may do with a calendar, its events and its tags.
 */
public interface CalendarPermission {
    boolean isOwner();

    boolean isShared();

    boolean containsTag(String tagName);

    boolean canCreate();

    boolean canManage();

    boolean canEdit();

    boolean canDelete();

    boolean canConfigure();

    /** Whether items may be handled when they carry the given tag (null or empty: any). */
    boolean canHandleTag(String exceptTagName);

    /**
     * Whether the user may change who the calendar is shared with. Denied unless the permission
     * says otherwise.
     */
    default boolean canShare() {
        return false;
    }

    /**
     * Whether the user may change every member's access, managers' included. Denied unless the
     * permission says otherwise.
     */
    default boolean canEditAll() {
        return false;
    }

    /** Whether the user may add comments to the events. Denied unless the permission says otherwise. */
    default boolean canComment() {
        return false;
    }

    /** Whether the user may edit a comment written by the given account. Denied by default. */
    default boolean canEditComment(String authorAccount) {
        return false;
    }

    /** Whether the user may delete a comment written by the given account. Denied by default. */
    default boolean canDeleteComment(String authorAccount) {
        return false;
    }

    /**
     * Stops what the permission is still loading. The checks load what they need on the caller's
     * thread when first asked, so by default nothing is left to stop.
     */
    default void cancel() {
    }

    /** Forgets what the permission loaded, so the next check loads it afresh. Nothing by default. */
    default void clear() {
    }
}
