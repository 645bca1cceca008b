package app.share;

/**
 * 招待全体の結果.
 */
public enum InvitationResult {
    /** 設定完了 */
    SUCCESS,
    /** 設定失敗 */
    FAILURE,
    /** アカウント不正 */
    NON_ACCOUNT
}
