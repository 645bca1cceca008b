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
         * Registers the given object with the model's listeners.
         *
         * @param model Daoモデル
         */
        void add(T model);

        /**
         * Unregisters the given object again.
         *
         * @param model Daoモデル
         */
        void remove(T model);
    }
}
