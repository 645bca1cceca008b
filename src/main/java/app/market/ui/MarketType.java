package app.market.ui;

/**
 * マーケット種別
 */
public enum MarketType {
	/** Google Play */
	GOOGLE_PLAY,
	/** キャリア */
	QUATEFEN,
}
