/*
 * Captures the launch inputs once, at construction: whether the activity is freshly created, the
 * payload exported from the intent, and the intent's data URI. The getters return these fixed
 * values, and the has-methods are null checks on them.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.entry_point;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.co.valviro.bconnect.architecture.domain.data_container.ITypeSafeDataContainer;
import jp.co.valviro.bconnect.fcm.data.IFcmDataPayLoad;

public class FcmDataPayloadAndCreatedStateHolderImpl implements IFcmDataPayloadAndCreatedStateHolder
{
    private final boolean mIsNewCreated;
    private IFcmDataPayLoad mFcmDataPayLoad;

    private Uri mData;

    public FcmDataPayloadAndCreatedStateHolderImpl(Bundle savedInstanceState, Intent fcmIntent)
    {
        super();
        // A null saved state means a fresh creation rather than a restore.
        mIsNewCreated = savedInstanceState == null;
        // A null export leaves hasPayload false.
        mFcmDataPayLoad = ITypeSafeDataContainer.exporting(fcmIntent);
        mData = fcmIntent.getData();
    }

    @Override
    public boolean isNewCreated()
    {
        return mIsNewCreated;
    }

    @Override
    public boolean hasPayload()
    {
        return mFcmDataPayLoad != null;
    }

    @Override
    public IFcmDataPayLoad getPayload()
    {
        return mFcmDataPayLoad;
    }

    @Override
    public boolean hasData()
    {
        return mData != null;
    }

    @Override
    public Uri getData()
    {
        return mData;
    }
}
