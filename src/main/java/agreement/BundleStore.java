/*
 * Holds boolean and int values by key in one Android Bundle, and every method locks the store, so
 * take reads and removes a value in one step.
 */
package agreement;

import android.os.Bundle;

/**
 * スレッドセーフなBundle保持ストア
 */
public class BundleStore {

    private final Bundle bundle = new Bundle();

    public BundleStore(){
    }

    public synchronized void setBoolean(String key, boolean value){
        bundle.putBoolean(key, value);
    }

    public synchronized void setInt(String key, int value){
        bundle.putInt(key, value);
    }

    /**
     * 値を取得して、取得した値を削除する
     * @param key 取得のためのキー
     * @return キーに紐づいたデータ
     */
    public synchronized Object take(String key){
        Object take = bundle.get(key);
        bundle.remove(key);
        return take;
    }

    public synchronized boolean hasKey(String key){
        return bundle.containsKey(key);
    }

    /**
     * A missing key reads as false here and as 0 in readInt, so only hasKey can tell an absent key
     * from a stored default.
     */
    public synchronized boolean readBoolean(String key){
        return bundle.getBoolean(key);
    }

    public synchronized int readInt(String key){
        return bundle.getInt(key);
    }
}
