/*
 * Turns the alert dialog's button clicks into view calls: the negative button leads to
 * selectedNegative and the positive button to selectedPositive. The view must be attached before
 * either click arrives.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter;

import jp.co.valviro.bconnect.architecture.ui.contract.AlertDialogFragmentContract;

public class AlertDialogFragmentPresenter implements AlertDialogFragmentContract.IAlertDialogFragmentPresenter {

    private AlertDialogFragmentContract.IAlertDialogFragmentView mView;

    @Override
    public void attachView(AlertDialogFragmentContract.IAlertDialogFragmentView view) {
        mView = view;
    }

    @Override
    public void onClickNegativeButton() {
        mView.selectedNegative();
    }

    @Override
    public void onClickPositiveButton() {
        mView.selectedPositive();
    }
}
