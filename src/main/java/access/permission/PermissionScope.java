package access.permission;

/**
 * What a PermissionChecker answers for: the calendar itself, or one event in it.
 */
public enum PermissionScope {
	CALENDAR,
	EVENT
}
