/*
 * Data travels under one fixed key, so an Intent or Bundle carries at most one container, and a
 * later importing replaces the earlier one.
 */
package jp.co.valviro.bconnect.architecture.domain.data_container;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

/**
 * Activityの遷移でIntent, Bundleへ型付きのデータを受け渡すためのインターフェース
 *
 * importingでIntent, Bundleへ格納し、
 * exportingでIntent, Bundleから取り出します。
 */

public interface ITypeSafeDataContainer extends Serializable {

    String KEY_TYPE_SAFE_DATA_CONTAINER = "KEY_TYPE_SAFE_DATA_CONTAINER";

    static <C extends ITypeSafeDataContainer> C exporting(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Unchecked cast: a null input or a missing key yields null, and a stored object of
        // another type fails with ClassCastException where the caller assigns the result.
        return (C) intent.getSerializableExtra(KEY_TYPE_SAFE_DATA_CONTAINER);
    }

    static <C extends ITypeSafeDataContainer> C exporting(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return (C) bundle.getSerializable(KEY_TYPE_SAFE_DATA_CONTAINER);
    }

    void importing(Bundle bundle);

    void importing(Intent intent);

}
