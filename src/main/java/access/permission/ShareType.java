/*
 * Lists the kinds of sharing, each tied to a lowercase string; valueOfSelf maps such a string back
 * to its kind ignoring case, or to null when none matches.
 */
package access.permission;

/**
 * 共有の種類の列挙型クラスです。
 *
 */
public enum ShareType {
	PUBLIC("public"), //$NON-NLS-1$
	ACCOUNT("account"), //$NON-NLS-1$
	QUICKSHARE("quickshare"), //$NON-NLS-1$
	PURCHASER("purchaser"); //$NON-NLS-1$

	private final String value;

	ShareType(String value) {
		this.value = value;
	}

	public static ShareType valueOfSelf(String searchValue) {
		for (ShareType e : values()) {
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
