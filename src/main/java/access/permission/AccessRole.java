/*
 * Lists the access roles a user can hold, each tied to a lowercase string; valueOfSelf maps such a
 * string back to its role ignoring case, or to null when none matches.
 */
package access.permission;

/**
 * アクセス権の列挙型クラスです。
 *
 */
public enum AccessRole {
	NONE("none"), //$NON-NLS-1$
	READER("reader"), //$NON-NLS-1$
	WRITER("writer"), //$NON-NLS-1$
	MANAGER("manager"), //$NON-NLS-1$
	OWNER("owner"); //$NON-NLS-1$

	private final String value;

	AccessRole(String value) {
		this.value = value;
	}

	public static AccessRole valueOfSelf(String searchValue) {
		for (AccessRole e : values()) {
			if (e.value().equalsIgnoreCase(searchValue)) {
				return e;
			}
		}
		return null;
	}

	public String value() {
		return value;
	}
}
