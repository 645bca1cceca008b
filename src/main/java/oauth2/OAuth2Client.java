package oauth2;

import java.io.IOException;

/**
 * OAuth2の認可フローを提供します.
 */
public interface OAuth2Client {

	/**
	 * リダイレクトURLコールバックで呼びだします
	 *
	 * @return Tokenキー文字列
	 */
	String requestToken(String oAuth2Code) throws IOException;

	/**
	 * 認証処理を開始する際のURLを取得します
	 *
	 * @return 開始URL
	 */
	String getAuthorizationUrl();
}
