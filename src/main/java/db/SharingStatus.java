/*
 * Maps sharing states to their codes; valueOfSelf compares ignoring case and returns null when the
 * code is unknown or null.
 */
package db;

public enum SharingStatus {
	/** 無効 */
	NONE("none"),
	/** シェア中 */
	SHARING("sharing"),
	/** シェア拒否 */
	REFUSED("refused"),
	;
	
	private final String code;
	private SharingStatus(String aCode) {
		code = aCode;
	}
	
	public static SharingStatus valueOfSelf(String v) {
		for (SharingStatus status : values()) {
			if (status.code.equalsIgnoreCase(v)) {
				return status;
			}
		}
		return null;
	}
	
	public String value() {
		return code;
	}
}
