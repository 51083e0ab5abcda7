/*
 * Declares the map screen's view and presenter pair, each typed against the other through
 * IBasePresenter. The presenter is handed the GoogleMap, reacts to user actions such as route and
 * stop choice, the follow-bus switch and reload, and starts and stops the location timer. The view
 * renders what it is told: map readiness, route text, progress, reload time, dialogs and
 * snackbars. The presenter also exposes the bus location, bus stop list and route list it holds,
 * which are the same three types BusStopInfoAdapter takes in its constructor.
 */
package jp.co.valviro.bconnect.architecture.ui.contract.map;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

import jp.co.valviro.bconnect.architecture.ui.presenter.IBasePresenter;
import jp.co.valviro.bconnect.architecture.ui.presenter.map.BusStopLists;
import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetBusStops;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetLocation;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetRoutes;

import org.apache.commons.lang3.tuple.Triple;

/**
 * MapFragmentContract
 *
 */
public interface MapFragmentContract {
    /**
     * These are display-side calls. getMapViewWidth and getFacilityActivity are the only ones that
     * return data to the caller; every other method here is void.
     */
    interface IMapFragmentView extends IBaseView {
        /**
         * マップが生成されたらこの関数を呼ぶ
         */
        void showMap();

        /**
         * マップViewの幅を取得
         * @return マップViewの幅
         */
        Integer getMapViewWidth();

        /**
         * 経路情報と状態を設定します
         * @param routeName
         * @param routeDetail
         */
        void setRouteInfo(String routeName,String routeDetail);

        /**
         * プログレスバーを表示する
         */
        void showProgress();

        /**
         * プログレスバーを消す
         */
        void hideProgress();

        /**
         * 気動車更新時間表示
         * @param reloadTime
         */
        void setGpsReloadTime(String reloadTime);

        /**
         * Activityを取得
         * @return
         */
        Activity getFacilityActivity();

        /**
         * エラーダイアログを表示します。
         * @param message メッセージ
         */
        void showErrorDialog(String message, Boolean isBack);

        /**
         * 地図を閉じるの確認ダイアログ
         */
        void showCloseMapDialog(String message);

        /**
         * スナックバー表示
         * @param message 表示文言
         */
        void showSnackbar(String message);
    }

    /**
     * This is the input side of the screen. createMapView receives the map object, and
     * getBusLocation and stopTimer bracket the periodic update. The three getPresenter getters
     * read back state the presenter keeps.
     */
    interface IMapFragmentPresenter extends IBasePresenter<IMapFragmentView> {
        /**
         * MapFragmentがcreateViewで呼ばれたときに起動するやつ
         * @param googleMap
         */
        void createMapView(GoogleMap googleMap);

        /**
         * メインスレッド以外の画面表示が終わったら（できてなければ初回起動時だけ例外処理を入れる）タイマーを生成する
         * StartTimerを起動する
         */
        void getBusLocation();

        /**
         * タイマーを止める
         */
        void stopTimer();

        /**
         * 表示経路の選択（地図タップ画面での選択を想定）
         * @param route
         */
        void selectRoute(ResponseGetRoutes route);

        /**
         * 現在位置ボタン
         * @param isChecked true:中心移動モード ON
         */
        void switchBusCenterChanged(Boolean isChecked);

        /**
         * 再読み込みボタン
         */
        void tapReload();

        /**
         * バス停の選択（地図タップ画面での選択を想定）
         * @param busStop
         */
        void selectBusStop(ResponseGetBusStops busStop);

        /**
         * 経路情報と状態を取得します.
         * @return 経路名称、経路状態、運休区分
         */
        Triple<String,String,String> getRouteInfo();

        /**
         * Presenterに保持しているバス位置情報を取得します.
         * @return バス位置情報
         */
        ResponseGetLocation getPresenterBusLocation();

        /**
         * Presenterに保持しているバス停リスト情報を取得します.
         * @return バス停リスト情報
         */
        BusStopLists getPresenterCurrentBusStopList();

        /**
         * Presenterに保持している経路リスト情報を取得します.
         * @return 経路リスト情報
         */
        ArrayList<ResponseGetRoutes> getPresenterRouteList();


    }

}
