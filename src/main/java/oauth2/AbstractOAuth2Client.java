package oauth2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import p3.t_2;

import s3.d_2;

public abstract class AbstractOAuth2Client implements OAuth2Client {

	/**
	 * Static, so one session store is shared by every client instance.
	 */
	protected static final d_2 sessionStore = t3.a_2.k();
	protected t_2 transport;
	protected m3.a_2 service;
	protected OAuth2Params params;
	protected String serviceName;

	public AbstractOAuth2Client(Context context,
	                            t_2 transport, OAuth2Params params) {
		this.transport = transport;
		this.params = params;
		// Runs inside the superclass constructor, before subclass field initializers.
		// Implementations must rely only on their arguments.
		this.service = this.createService(context, params);
	}

	/**
	 * コンテキストや認証パラメータに応じたサービスインスタンスを生成します.
	 * @param context コンテキスト
	 * @param params 認証パラメータ
	 *
	 * @return サービスインスタンス
	 */
	protected abstract m3.a_2 createService(Context context, OAuth2Params params);

	/**
	 * コンテキストや認証パラメータを{@link m3.b_2}へ適用します.
	 *
	 * @param request {@link m3.b_2}
	 *
	 * @return パラメータが適用された{@link m3.b_2}
	 */
	protected abstract m3.b_2 applyParams(m3.b_2 request);

	@Override
	public String getAuthorizationUrl() {
		m3.b_2 request = service.g()
			.Y(params.getRederictUri()).b0(splitScopes(params.getScope()));
		// applyParams runs last, so it sees the redirect URI and scopes already set.
		return applyParams(request).o();
	}

	/**
	 * カンマ区切りのscope文字列を分解します.
	 * @param scope scope文字列
	 * @return 分解したscope
	 */
	protected Collection<String> splitScopes(String scope) {
		// No trimming is done: "a, b" gives "a" and " b". A null scope throws
		// NullPointerException.
		final String separator = ",";
		String[] scopes = scope.split(separator);
		ArrayList<String> list = new ArrayList<>();
		Collections.addAll(list, scopes);
		return list;
	}
}
