/*
 * Pairs the view and presenter of the bus stop info screen. The presenter receives a tapped list
 * row as a String and the close button tap. The view offers a single call to go back to the map.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.map;

import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;

/**
 * 【共通】BusStopInfoContract
 *
 */
public interface BusStopInfoFragmentContract {
    interface IBusStopInfoFragmentView extends IBaseView {
        /**
         * Mapに戻る
         */
        void transitionBack();
    }

    interface IBusStopInfoFragmentPresenter extends IBasePresenter<IBusStopInfoFragmentView> {
        /**
         * リストクリック
         * @param number
         */
        void selectListItem(String number);

        /**
         * ✕ボタンクリック
         */
        void onClickButtonClose();
    }

}
