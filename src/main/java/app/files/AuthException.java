package app.files;

import java.io.IOException;

/**
 * 認証エラー: the server refused the account's credentials and the token cannot be refreshed.
 * An IOException, so it passes out of the HTTP response handlers unchanged.
 */
public class AuthException extends IOException {

	public AuthException(String message) {
		super(message);
	}
}
