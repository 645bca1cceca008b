package db;

/**
 * Each value is opacity in percent, the reverse of the transparency in its comment: _70 holds 70,
 * which is transparency 30.
 */
public enum BackgroundAlpha {
	/** 透明度0 */
	OPAQUE(100),
	/** 透明度5 */
	_95(95),
	/** 透明度10 */
	_90(90),
	/** 透明度15 */
	_85(85),
	/** 透明度20 */
	_80(80),
	/** 透明度25 */
	_75(75),
	/** 透明度30 */
	_70(70),
	/** 透明度35 */
	_65(65),
	/** 透明度40 */
	_60(60),
	/** 透明度45 */
	_55(55),
	/** 透明度50 */
	_50(50),
	/** 透明度55 */
	_45(45),
	/** 透明度60 */
	_40(40),
	/** 透明度65 */
	_35(35),
	/** 透明度70 */
	_30(30),
	/** 透明度75 */
	_25(25),
	/** 透明度80 */
	_20(20),
	/** 透明度85 */
	_15(15),
	/** 透明度90 */
	_10(10),
	/** 透明度95 */
	_5(5),
	/** 透明度100 */
	TRANSPARENT(0),
	;
	
	private final Integer alpha;
	private BackgroundAlpha(Integer aAlpha) {
		alpha = aAlpha;
	}

	/**
	 * Only the 21 multiples of 5 from 0 to 100 match; 42 or null gives null.
	 */
	public static BackgroundAlpha valueOfSelf(Integer v) {
		for (BackgroundAlpha self : BackgroundAlpha.values()) {
			if (self.alpha.equals(v)) {
				return self;
			}
		}
		return null;
	}
	
	public Integer value() {
		return this.alpha;
	}
}
