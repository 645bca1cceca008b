/*
 * Maps sync states (preparation, subscribing, interrupted, finished) to codes; valueOfSelf matches
 * ignoring case and returns null when no state has the given code.
 */
package db;

public enum SyncStatus {
	/** 準備中 */
	PREPARATION("preparation"),
	
	/** 購読中 */
	SUBSCRIBING("subscribing"),
	
	/** 中断中 */
	INTERRUPTED("interrupted"),
	
	/** 終了 */
	FINISHED("finished"),
	;
	private final String code;
	
	private SyncStatus(String code) {
		this.code = code;
	}
	
	public static SyncStatus valueOfSelf(String v) {
		for (SyncStatus self : SyncStatus.values()) {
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
