/*
 * Gives containers a default importing that stores the container itself under the shared key, in a
 * Bundle or as an Intent extra, for ITypeSafeDataContainer.exporting to read back.
 */
package jp.co.valviro.bconnect.architecture.domain.data_container;

import android.content.Intent;
import android.os.Bundle;

public abstract class AbsTypeSafeDataContainer implements ITypeSafeDataContainer {

    @Override
    public void importing(final Bundle bundle) {
        bundle.putSerializable(ITypeSafeDataContainer.KEY_TYPE_SAFE_DATA_CONTAINER, this);
    }

    @Override
    public void importing(final Intent intent) {
        intent.putExtra(ITypeSafeDataContainer.KEY_TYPE_SAFE_DATA_CONTAINER, this);
    }

}
