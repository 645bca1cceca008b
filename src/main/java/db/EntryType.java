/*
 * Maps entry kinds (calendar, task, diary) to their codes; valueOfSelf ignores case and yields
 * null for any code not listed.
 */
package db;

public enum EntryType {
	/** カレンダーアイテム */
	CALENDAR("calendar"),
	/** タスクアイテム */
	TASK("task"),
	/** 日記アイテム */
	DIARY("diary"),
	;
	
	private final String code;

	private EntryType(String aCode) {
		code = aCode;
	}
	
	public static EntryType valueOfSelf(String v) {
		for (EntryType self : EntryType.values()) {
			if (self.code.equalsIgnoreCase(v)) {
				return self;
			}
		}
		return null;
	}
	
	public String value() {
		return code;
	}

}
