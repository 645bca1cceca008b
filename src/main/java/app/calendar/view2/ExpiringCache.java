/*
 * Base for a keyed cache entry that holds a synchronized sorted set of items and its own validity
 * state. The timestamp is set at construction, and entries expire after ttl (60 s by default)
 * unless marked permanent. isValid requires both that invalid is false and that the entry has not
 * expired. Subclasses must override createComparator. The base version throws a
 * NullPointerException, so building an instance without an override fails.
 */
package app.calendar.view2;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * 有効期限を持つキャッシュ値基底オブジェクト
 */
public class ExpiringCache<K, T> {
    private final Comparator<T> comparator = new Comparator<T>() {
        @Override
        public int compare(T lhs, T rhs) {
            return lhs.hashCode() - rhs.hashCode();
        }
    };

    /**
     * キー
     */
    public K key;
    /**
     * キャッシュ無効フラグ(true=無効)
     */
    public boolean invalid = false;
    /**
     * キャッシュ更新中フラグ(true=更新中)
     */
    public boolean pending = false;
    /**
     * キャッシュの登録日時(Unix時間ミリ秒)
     */
    public long timestamp;
    /**
     * キャッシュの有効期限(ミリ秒)
     */
    public long ttl = 60 * 1000L;
    /**
     * 無期限フラグ(true=期限切れしない)
     */
    public boolean permanent = false;
    /**
     * Runs during base construction, so createComparator must not depend on subclass fields. The
     * TreeSet treats items that compare equal as one item, and the wrapper locks each single call.
     */
    private final Set<T> items = Collections.synchronizedSortedSet(new TreeSet<T>(createComparator()));

    /**
     * 擬似ソートの比較関数を生成する(サブクラスで提供する)
     * @return 比較関数
     */
    protected Comparator<T> createComparator() {
        throw null;
    }

    /**
     * {@link SortedSet}の実装オブジェクトを参照する
     * @return 要素を保持するSetオブジェクト
     */
    protected Set<T> getItems() {
        return items;
    }

    /**
     * キャッシュの更新中判定
     * @return true=更新中
     */
    public boolean isPending() {
        return this.pending;
    }

    /**
     * 有効なキャッシュか判定する
     * @return true=有効
     */
    public boolean isValid() {
        return !this.invalid && !isExpired();
    }

    /**
     * キャッシュの期限切れ判定
     * @return true=期限切れ
     */
    public boolean isExpired() {
        // For example, with a timestamp of 10000 and a ttl of 60000, the entry is still valid at
        // 70000 and expired at 70001.
        return !this.permanent && (System.currentTimeMillis() - this.timestamp) > this.ttl;
    }

    /**
     * キャッシュを生成する
     */
    public ExpiringCache() {
        // Set only here, and nothing in this class refreshes it, so the age counts from creation.
        this.timestamp = System.currentTimeMillis();
        this.invalid = false;
        this.pending = false;
    }

    /**
     * キャッシュを生成する
     * @param key キャッシュキー
     */
    public ExpiringCache(K key) {
        // Chains to the no-argument constructor so that the timestamp and flags are set before the
        // key.
        this();
        this.key = key;
    }
}
