/*
 * A read-only view of launch state that the entry presenter uses to choose its route.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.entry_point;

import android.net.Uri;

import jp.co.valviro.bconnect.fcm.data.IFcmDataPayLoad;

public interface IFcmDataPayloadAndCreatedStateHolder
{
    boolean isNewCreated();
    boolean hasPayload();
    IFcmDataPayLoad getPayload();
    boolean hasData();
    Uri getData();
}
