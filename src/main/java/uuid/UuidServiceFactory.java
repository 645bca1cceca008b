package uuid;

import android.content.Context;

/**
 * {@link UuidService} の具象ファクトリ
 */
public class UuidServiceFactory {

    /**
     * インスタンスを生成する
     * @param context コンテキスト
     * @return {@link UuidService}
     */
    public static UuidService create(Context context) {
        // Always returns a new instance, and the context argument is not used.
        return new UuidServiceImpl();
    }

}
