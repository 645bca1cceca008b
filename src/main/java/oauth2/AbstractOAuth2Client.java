/*
 * Builds the OAuth2 authorization start URL from an AuthorizationCodeFlow that a subclass creates
 * and from the per-service values in OAuth2Params. The constructor stores the transport and
 * params, then asks the subclass for the flow. getAuthorizationUrl later puts the redirect URI and
 * comma-split scopes on a new request, lets the subclass add to it, and builds it.
 */
package oauth2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import com.google.api.client.http.HttpTransport;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

public abstract class AbstractOAuth2Client implements OAuth2Client {

	protected static final JsonFactory sessionStore = GsonFactory.getDefaultInstance();
	protected HttpTransport transport;
	protected AuthorizationCodeFlow service;
	protected OAuth2Params params;
	protected String serviceName;

	public AbstractOAuth2Client(Context context,
	                            HttpTransport transport, OAuth2Params params) {
		this.transport = transport;
		this.params = params;
		// createService runs inside this constructor, after transport and params are set but
		// before any subclass constructor body, so an override should work only from its arguments
		// and these two fields.
		this.service = this.createService(context, params);
	}

	/**
	 * コンテキストや認証パラメータに応じたサービスインスタンスを生成します.
	 * @param context コンテキスト
	 * @param params 認証パラメータ
	 *
	 * @return サービスインスタンス
	 */
	protected abstract AuthorizationCodeFlow createService(Context context, OAuth2Params params);

	/**
	 * コンテキストや認証パラメータを{@link AuthorizationCodeRequestUrl}へ適用します.
	 *
	 * @param request {@link AuthorizationCodeRequestUrl}
	 *
	 * @return パラメータが適用された{@link AuthorizationCodeRequestUrl}
	 */
	protected abstract AuthorizationCodeRequestUrl applyParams(AuthorizationCodeRequestUrl request);

	@Override
	public String getAuthorizationUrl() {
		AuthorizationCodeRequestUrl request = service.newAuthorizationUrl()
			.setRedirectUri(params.getRederictUri()).setScopes(splitScopes(params.getScope()));
		return applyParams(request).build();
	}

	/**
	 * カンマ区切りのscope文字列を分解します.
	 * @param scope scope文字列
	 * @return 分解したscope
	 */
	protected Collection<String> splitScopes(String scope) {
		final String separator = ",";
		// Example: "quatefen" gives [quatefen] and "a,b" gives [a, b]. Parts are not trimmed,
		// split drops trailing empty parts, and a null scope throws NullPointerException.
		String[] scopes = scope.split(separator);
		ArrayList<String> list = new ArrayList<>();
		Collections.addAll(list, scopes);
		return list;
	}
}
