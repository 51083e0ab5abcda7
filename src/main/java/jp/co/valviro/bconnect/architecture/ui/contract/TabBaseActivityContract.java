/*
 * Contract for bottom-tab activities. The presenter handles back presses, bottom-navigation
 * selection and reselection, activity results and app exit, and it also implements
 * ISafetyProcessStreamHandler. The view answers queries about its fragment stack and current tab,
 * and it performs navigation, shows the exit dialog and finishes the activity.
 */
package jp.co.valviro.bconnect.architecture.ui.contract;

import android.content.Intent;
import android.view.KeyEvent;

import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.ISafetyProcessStreamHandler;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;
import jp.co.valviro.bconnect.view.AppTabKind;

public interface TabBaseActivityContract
{
    public interface IBottomTabView extends IBaseView
    {
        int getFragmentStackCount();

        boolean isFragmentKeyEvent(KeyEvent event);

        String getContentTopFragmentName();

        String getCurrentFragmentClassName();

        void defaultOnBackPressed();

        void showAppExitDialog(AlertDialogFragment.AlertDialogArguments args);

        void activityFinishAffinity();

        void startTabActivity(int tabId);

        void injectContentTopFragment();

        void transitToTabTopFragment();

        void activityFinishForObserver();

        AppTabKind getMyTabContent();

        /**
         * Receives the empty ActivityTerminateEvent, so only the arrival of the event carries
         * meaning.
         */
        void onEvent(final ActivityTerminateEvent event);
    }

    public interface IBottomTabPresenter extends IBasePresenter<IBottomTabView>, ISafetyProcessStreamHandler
    {
        void onBackPressed();
        void sendRequestShowAppExitDialog();
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void exitApp();
        void onClickBottomNavigationItemSelected(int itemId);

        void onClickBottomNavigationItemReselected();
    }

    /**
     * 0xEE11 is 60945 in decimal, below 65536, so the code fits in 16 bits.
     */
    int REQ_CODE_SHOW_APP_EXIT_DIALOG = 0xEE11;

    /**
     * Empty marker type that carries no fields.
     */
    class ActivityTerminateEvent{}

}
