package billing3;

import oauth2.OAuth2Client;

/**
 *
 * リダイレクト先URIパーサインタフェース
 */
public interface RedirectParser extends OAuth2Client {

    /**
     * エラーコードを表すクエリパラメータを含むかどうか取得します。
     * @param uri
     * @return エラーあり:true, エラーなし:false
     */
    boolean hasErrorCode(String uri);

    /**
     * 指定されたuriよりエラーコードを表すクエリパラメータを取得します。
     * @param uri
     * @return
     */
    String getErrorCode(String uri);

    /**
     * 指定されたトークンから決済画面へ遷移させるためのuriを構築します。
     * @param token
     * @return
     */
    String buildBillingUrl(String token);

    /**
     * 認証サービス依存エラーコードを表すクエリパラメータを含むかどうか取得します。
     * @param uri
     * @return エラーあり:true, エラーなし:false
     */
    boolean hasServiceErrorCode(String uri);

    /**
     * 指定されたuriより認証サービス依存エラーコードを表すクエリパラメータを取得します。
     * @param uri
     * @return
     */
    String getServiceErrorCode(String uri);

    /**
     * 指定されたuriから決済鍵を表すクエリパラメータを含むかどうか取得します。
     * @param uri
     * @return 含む:true, 含まない:false
     */
    boolean hasBillingToken(String uri);

    /**
     * 指定されたuriより決済鍵を表すクエリパラメータを取得します。
     * @param uri
     * @return
     */
    String getBillingToken(String uri);

    /**
     * 指定されたuriから決済結果を表すクエリパラメータを含むかどうか取得します。
     * @param uri
     * @return 含む:true, 含まない:false
     */
    boolean hasResult(String uri);

    /**
     * 指定されたuriより決済結果を表すクエリパラメータを取得します。
     * @param uri
     * @return
     */
    String getResult(String uri);

    /**
     * 指定されたuriから認可コードを表すクエリパラメータを含むかどうか取得します。
     * @param uri
     * @return 含む:true, 含まない:false
     */
    boolean hasCode(String uri);

    /**
     * 指定されたuriより認可コードを表すクエリパラメータを取得します。
     * @param uri
     * @return
     */
    String getCode(String uri);

    /**
     * 指定された注文IDからキャンセルURLを構築します。
     * @param orderId
     * @return
     */
    String buildCancelUrl(String orderId);

    /**
     * 指定されたuriからセッショントークンを表すクエリパラメータを含むかどうか取得します。
     * @param uri
     * @return 含む:true, 含まない:false
     */
    boolean hasSessionToken(String uri);

    /**
     * 指定されたuriよりセッショントークンを取得します。
     * @param uri
     * @return
     */
    String getSessionToken(String uri);

    /**
     * 指定されたuriからエラーを表すクエリパラメータを含むかどうか取得します。
     * @param uri
     * @return エラーあり:true, エラーなし:false
     */
    boolean hasError(String uri);

    /**
     * 指定されたuriよりエラーを表すクエリパラメータを取得します。
     * @param uri
     * @return
     */
    String getError(String uri);

}
