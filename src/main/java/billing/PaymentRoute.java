/*
 * Maps integer codes, or their decimal strings, to payment routes. DIRECT has code 0, and unknown,
 * null or unparsable codes give null.
 */
package billing;

public enum PaymentRoute {

	/**
	 * 直接課金
	 */
	DIRECT(0),

	;

	private final Integer code;

	PaymentRoute(Integer code) {
		this.code = code;
	}
	
	public static PaymentRoute valueOfSelf(Integer code) {
		for(PaymentRoute v : values()) {
			if(v.code.equals(code)) {
				return v;
			}
		}
		return null;
	}
	
	public static PaymentRoute valueOfSelf(String code) {
		try {
			return valueOfSelf(Integer.parseInt(code));
		} catch(NumberFormatException e) {
			return null;
		}
	}

	public Integer value() {
		return code;
	}
}
