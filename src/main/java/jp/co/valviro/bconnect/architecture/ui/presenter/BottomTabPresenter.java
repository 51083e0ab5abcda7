/*
 * Handles the back key and bottom-navigation taps for a tabbed activity. Showing the exit dialog
 * is not done directly: sendRequest packages the request into a Message on the CacheRelay, and the
 * subscription made by subscribeSafetyProcessStream delivers it to mRequestHandler, which calls
 * the view. The dialog's result comes back through onActivityResult, and an OK result calls
 * exitApp. attachView must come first, since the view is used without null checks.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;

import io.reactivex.functions.Consumer;

import jp.co.valviro.bconnect.R;
import jp.co.valviro.bconnect.architecture.domain.CacheRelay;
import jp.co.valviro.bconnect.architecture.ui.contract.TabBaseActivityContract;
import jp.co.valviro.bconnect.architecture.ui.views.dialog.AlertDialogFragment;

import org.apache.commons.lang3.StringUtils;

public class BottomTabPresenter implements TabBaseActivityContract.IBottomTabPresenter {

    private TabBaseActivityContract.IBottomTabView mView;

    /**
     * Built during construction through the interface's default generateMessageReceiver, so the
     * relay exists before any view is attached or any subscription is made.
     */
    private CacheRelay<Message> mMessageReceiver = generateMessageReceiver();

    /**
     * Runs for each request the stream delivers. Only ShowAppExitDialogRequest is handled; any
     * other what value falls through the switch and does nothing.
     */
    private Consumer<ITypeSafeRequest> mRequestHandler = request -> {
        switch (request.getWhat()) {

            case ShowAppExitDialogRequest.WHAT: {
                AlertDialogFragment.AlertDialogArguments alertDialogArguments = new AlertDialogFragment.AlertDialogArguments.Builder()
                        .setTitle(R.string.app_exit_dialog_message)
                        .setNegativeButtonLabel(R.string.word_cancel)
                        .setPositiveButtonLabel(R.string.word_exit)
                        .build();
                mView.showAppExitDialog(alertDialogArguments);
            }
            break;
        }
    };


    @Override
    public void attachView(TabBaseActivityContract.IBottomTabView view) {
        mView = view;
    }

    @Override
    public Consumer<ITypeSafeRequest> getRequestHandler() {
        return mRequestHandler;
    }

    @Override
    public CacheRelay<Message> getMessageReceiver() {
        return mMessageReceiver;
    }

    @Override
    public void onBackPressed() {
        // A synthetic back-key down event is offered to the fragment first, and the presenter
        // decides only if the fragment does not consume it.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        if (mView.isFragmentKeyEvent(keyEvent)) {
            // Fragment側で処理されたので何もしない
        } else {
            // With one fragment or none on the stack, the exit dialog is requested instead of the
            // default back handling. For example, a count of 1 shows the dialog and a count of 2
            // calls defaultOnBackPressed.
            if (mView.getFragmentStackCount() <= 1) {
                sendRequestShowAppExitDialog();
            } else {
                mView.defaultOnBackPressed();
            }
        }
    }

    public void resubscribeSafetyProcessStream() {
        // Subscribes again only when the relay has no observers, for example after the scope
        // disposed the earlier subscription. Repeated calls therefore do not stack duplicate
        // handlers.
        if (!mMessageReceiver.hasObservers()) {
            subscribeSafetyProcessStream(mView.getScopeProvider());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // アプリ終了ダイアログで終了が選ばれた
        if (requestCode == TabBaseActivityContract.REQ_CODE_SHOW_APP_EXIT_DIALOG) {
            // Any other result code, such as a cancel, leaves the app running.
            if (resultCode == Activity.RESULT_OK) {
                exitApp();
            }
        }
    }

    @Override
    public void onClickBottomNavigationItemSelected(int id) {

        // Tapping the tab that belongs to this activity does nothing; any other id starts that
        // tab's activity.
        if ((id == mView.getMyTabContent().getId())) {
            // 今のタブがタップされたので何もしない
        } else {
            mView.startTabActivity(id);
        }
    }

    @Override
    public void onClickBottomNavigationItemReselected() {
        // With an empty stack nothing happens. Otherwise the top fragment's class name is compared
        // with the tab's root fragment name; StringUtils.equals does not throw on null and treats
        // two nulls as equal.
        if (mView.getFragmentStackCount() > 0) {
            String currentTopClassName = mView.getCurrentFragmentClassName();
            String rootClassName = mView.getContentTopFragmentName();
            if (StringUtils.equals(currentTopClassName, rootClassName)) {
                // 既にタブのトップ画面なので何もしない
            } else {
                mView.transitToTabTopFragment();
            }
        }

    }

    @Override
    public void sendRequestShowAppExitDialog() {
        sendRequest(new ShowAppExitDialogRequest());
    }


    public static class ShowAppExitDialogRequest implements ITypeSafeRequest {
        /**
         * The code stored in Message.what by packageRequest and matched by the switch in
         * mRequestHandler.
         */
        private static final int WHAT = 0x123;

        @Override
        public int getWhat() {
            return WHAT;
        }
    }

    @Override
    public void exitApp() {
        mView.activityFinishAffinity();
    }
}
