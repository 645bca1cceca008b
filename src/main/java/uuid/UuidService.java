package uuid;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * UUIDサービスを提供します。
 */
public interface UuidService {

    /**
     * ローカルに保存しているUUIDを取得します。
     *
     * @param context コンテキスト
     * @return UUID文字列
     * @throws UnsupportedEncodingException エンコーディングエラーが発生した場合
     */
    String getUuid(Context context) throws UnsupportedEncodingException;

    /**
     * 共創基盤へUUIDを登録します。
     * @param context コンテキスト
     * @param cooperationServiceId 共創サービスID
     * @return 可否
     * @throws IOException 通信エラーが発生した場合
     */
    boolean linkUuid(Context context, String cooperationServiceId) throws IOException;

    /**
     * 認証完了時にUUIDに紐づけられるように属性を送信します。
     * @param context コンテキスト
     * @param source 構成を登録するAttributeSourceの実装
     */
    void sendUuidAttributes(Context context, AttributeSource source);

    /**
     * 共創基盤とdプロファイラからUUIDを削除します。
     * @param context コンテキスト
     * @param cooperationServiceId 共創サービスID
     * @return 可否
     * @throws IOException 通信エラーが発生した場合
     */
    boolean unlinkUuid(Context context, String cooperationServiceId) throws IOException;

    /**
     * 認証完了時にdidとUUIDをひもづけするためにdプロファイラの属性値に設定する属性値のソースクラスです。
     */
    interface AttributeSource {

        /** 認証情報を保持する管理名 */
        String name();
        /**
         * 属性値を保存するsidを取得します。
         * @param context コンテキスト
         * @return sid
         */
        String getSid(Context context);

        /**
         * sidに対してUUIDを追加します。
         * @param context コンテキスト
         * @param service UuidService
         * @param sid dプロファイラsid
         * @return 可否
         * @throws IOException エラーが発生した場合
         */
        boolean linkSid(Context context, UuidService service, String sid) throws IOException;

        /**
         * sidに対してUUIDが追加済みかを判定します。
         * @param context コンテキスト
         * @return true:設定済み / false:未設定
         */
        boolean isAttributesSent(Context context);

        /**
         * sidに対してdidが既にひもづけ済みだと記録します。
         * @param context コンテキスト
         */
        void markAttributesSent(Context context);
    }

}
