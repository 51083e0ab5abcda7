/*
 * Contract for an alert dialog whose presenter reacts to positive and negative clicks and whose
 * view reports the choice. Its view extends the callback-forwarding dialog view, so a result can
 * be passed on to its host.
 */
package jp.co.valviro.bconnect.architecture.ui.contract;

import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;

public interface AlertDialogFragmentContract
{
    interface IAlertDialogFragmentPresenter extends IBasePresenter<IAlertDialogFragmentView>
    {
        void onClickPositiveButton();

        void onClickNegativeButton();
    }

    interface IAlertDialogFragmentView extends AbsCallbackHandlableDialogFragmentContract.IAbsCallbackHandlableDialogFragmentView
    {
        void selectedPositive();
        void selectedNegative();
    }
}
