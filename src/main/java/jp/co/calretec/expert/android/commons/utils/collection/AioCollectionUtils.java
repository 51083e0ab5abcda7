/*
 * Holds null-tolerant collection checks, currently a single emptiness test.
 */
package jp.co.calretec.expert.android.commons.utils.collection;

import java.util.Collection;

/**
 * コレクションのユーティリティ
 */
public final class AioCollectionUtils {

    /**
     * nullまたは要素なしの場合にtrue
     * @param collection 対象
     */
    public static boolean isEmpty(Collection<?> collection) {
        // The null test runs first, so isEmpty is never called on a null reference.
        return collection == null || collection.isEmpty();
    }
}
