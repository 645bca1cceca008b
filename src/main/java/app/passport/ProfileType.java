/*
 * Maps extended-profile kinds to their string keys. valueOfSelf matches a key case-insensitively
 * and returns null for no match or a null key.
 */
package app.passport;

/**
 * 拡張プロフィール種別
 */
public enum ProfileType {

	/**
	 * パスポート
	 */
    @Deprecated
	PROFILE_PASSPORT("profilepassport"),
	;

	private final String key;

	private ProfileType(String key) {
		this.key = key;
	}

	/**
	 * キーから種別を返す（大文字小文字は区別しない）
	 * @param key 種別キー
	 * @return 種別、該当なしの場合はnull
	 */
	public static ProfileType valueOfSelf(String key) {
		for (ProfileType profileType : ProfileType.values()) {
			if (profileType.key.equalsIgnoreCase(key)) {
				return profileType;
			}
		}
		return null;
	}

	/**
	 * この種別のキーを返す
	 * @return 種別キー
	 */
	public String value() {
		return key;
	}
}
