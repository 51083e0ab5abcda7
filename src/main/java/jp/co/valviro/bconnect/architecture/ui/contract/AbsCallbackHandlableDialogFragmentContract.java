/*
 * Pairs a dialog presenter with a view. The presenter receives a request code, a result code and a
 * result Intent together with a HostType. The view can forward that same triple to the hosting
 * activity, a parent fragment or a sibling fragment. The presenter is generic so that more
 * specific dialog views can reuse it.
 */
package jp.co.valviro.bconnect.architecture.ui.contract;

import android.content.Intent;

import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.HostType;

public interface AbsCallbackHandlableDialogFragmentContract
{
    interface IAbsCallbackHandlableDialogFragmentPresenter<V extends IAbsCallbackHandlableDialogFragmentView> extends IBasePresenter<V>
    {
        void handlingCallback(HostType hostType, int requestCode, int resultCode, Intent data);
    }

    interface IAbsCallbackHandlableDialogFragmentView extends IBaseView
    {
        void callbackToActivity(int requestCode, int resultCode, Intent data);
        void callbackToParentFragment(int requestCode, int resultCode, Intent data);
        void callbackToSiblingFragment(int requestCode, int resultCode, Intent data);
    }
}
