/*
 * Handles taps in the bus-stop and route list shown over the map, passing the chosen item to the
 * map presenter and then closing the list. An id is matched first against bus stop numbers, then
 * against route ids.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.map;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.valviro.bconnect.architecture.ui.contract.map.BusStopInfoFragmentContract;
import jp.co.valviro.bconnect.architecture.ui.contract.map.MapFragmentContract;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetBusStops;
import jp.co.valviro.bconnect.data.buscatch.ResponseGetRoutes;

public class BusStopInfoFragmentPresenter implements BusStopInfoFragmentContract.IBusStopInfoFragmentPresenter {

    private BusStopInfoFragmentContract.IBusStopInfoFragmentView mView;
    private BusStopLists mCurrentBusStopList;
    private ArrayList<ResponseGetRoutes> mRouteList;
    private MapFragmentContract.IMapFragmentPresenter mMapFragmentPresenter;

    @Override
    public void attachView(BusStopInfoFragmentContract.IBusStopInfoFragmentView view) {
        mView = view;
    }

    /**
     * The lists are kept by reference, so changes the caller makes to them later are seen here.
     */
    public BusStopInfoFragmentPresenter(BusStopLists busStopList, ArrayList<ResponseGetRoutes> routeList, MapFragmentContract.IMapFragmentPresenter mapFragmentPresenter) {
        mCurrentBusStopList = busStopList;
        mRouteList = routeList;
        mMapFragmentPresenter = mapFragmentPresenter;
    }

    @Override
    public void selectListItem(String id) {
        // An id of "0" selects nothing and leaves the list open.
        if (Objects.equals(id, "0")) return;
        // Bus stops are checked before routes, so if a stop number and a route id share the same
        // text, the stop wins; if nothing matches, the list stays open.
        for (ResponseGetBusStops busStop : mCurrentBusStopList.getBusStopList()) {
            // Only bus stops with a known position can be selected on the map
            if (busStop.getNumber().toString().equals(id) && busStop.getLatitude() != null && busStop.getLongitude() != null) {
                mMapFragmentPresenter.selectBusStop(busStop);
                mView.transitionBack();
                return;
            }
        }
        for (ResponseGetRoutes route : mRouteList) {
            if (route.getId().equals(id)) {
                mMapFragmentPresenter.selectRoute(route);
                mView.transitionBack();
                return;
            }
        }
    }

    @Override
    public void onClickButtonClose() {
        // Asks the map presenter for bus locations again before leaving.
        mMapFragmentPresenter.getBusLocation();
        mView.transitionBack();
    }
}
