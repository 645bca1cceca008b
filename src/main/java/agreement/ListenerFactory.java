package agreement;

/**
 * リスナーの動的な生成に使用します。
 */
public interface ListenerFactory {

    /**
     * Listener を生成します。
     *
     * @param model リスナ対象のモデルクラス
     * @param <T>   リスナ対象のモデルクラス
     * @return Listener インスタンス
     */
    public <T> Listener<T> createListener(Class<T> model);

    /**
     * リスナー
     *
     * @param <T> 汎用リスナーの対象とするモデルクラス
     */
    public interface Listener<T> {

        /**
         * 処理成功時に呼び出されます。
         *
         * @param model Daoモデル
         */
        void onSuccess(T model);

        /**
         * 処理が失敗したときに呼び出されます。
         *
         * @param model Daoモデル
         */
        void onFailure(T model);
    }
}
