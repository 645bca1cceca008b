/*
 * Maps content provider codes such as "weather" to constants; valueOfSelf compares ignoring case
 * and returns null when no code matches, including for a null argument.
 */
package db;

public enum ContentProviderType {
	/** 国民の祝日 */
	NATIONAL_HOLIDAY("nationalholiday"),
	
	/** 天気 */
	WEATHER("weather"),
	
	PROFILE_PASSPORT("profilepassport"),
	
	/** ローカルプリセット */
	LOCAL_PRESET("local_preset"),
	;
	
	private final String code;
	
	private ContentProviderType(String code) {
		this.code = code;
	}
	
	public static ContentProviderType valueOfSelf(String v) {
		for (ContentProviderType self : ContentProviderType.values()) {
			if (self.code.equalsIgnoreCase(v)) {
				return self;
			}
		}
		return null;
	}
	
	public String value() {
		return this.code;
	}
	
}
