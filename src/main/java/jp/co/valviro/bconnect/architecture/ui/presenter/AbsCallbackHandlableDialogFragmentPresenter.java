/*
 * Forwards a dialog's result (request code, result code and intent) to the host that owns the
 * dialog. It switches on the given HostType and calls one of three callback methods on the
 * attached view. attachView must run before handlingCallback, because the view field is used
 * without a null check.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter;

import android.content.Intent;

import jp.co.valviro.bconnect.architecture.ui.contract.AbsCallbackHandlableDialogFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.HostType;

public class AbsCallbackHandlableDialogFragmentPresenter implements AbsCallbackHandlableDialogFragmentContract.IAbsCallbackHandlableDialogFragmentPresenter<AbsCallbackHandlableDialogFragmentContract.IAbsCallbackHandlableDialogFragmentView> {

    private AbsCallbackHandlableDialogFragmentContract.IAbsCallbackHandlableDialogFragmentView mView;

    @Override
    public void attachView(AbsCallbackHandlableDialogFragmentContract.IAbsCallbackHandlableDialogFragmentView view) {
        this.mView = view;
    }

    @Override
    public void handlingCallback(HostType hostType, int requestCode, int resultCode, Intent resultIntent) {
        // A null result intent is replaced with an empty Intent, so no host callback ever receives
        // null data.
        if(resultIntent == null) {
            resultIntent = new Intent();
        }

        // If hostType matches none of these cases, no callback is made. A null hostType throws
        // NullPointerException at the enum switch.
        switch(hostType) {
            case PARENT_FRAGMENT:
                mView.callbackToParentFragment(requestCode, resultCode, resultIntent);
                break;
            case SIBLING_FRAGMENT:
                mView.callbackToSiblingFragment(requestCode, resultCode, resultIntent);
                break;
            case ACTIVITY:
                mView.callbackToActivity(requestCode, resultCode, resultIntent);
                break;
        }
    }
}
