/*
 * Pairs a route id with the bus stops on that route, with plain getters and setters and no checks.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter.map;

import java.util.ArrayList;

import jp.co.valviro.bconnect.data.buscatch.ResponseGetBusStops;

public class BusStopLists {

    String mRouteId;
    ArrayList<ResponseGetBusStops> mBusStopList;

    public BusStopLists(String routeId, ArrayList<ResponseGetBusStops> busStopList) {
        mRouteId = routeId;
        // The list is stored by reference, not copied, so edits made through getBusStopList change
        // this holder's contents.
        mBusStopList = busStopList;
    }

    public ArrayList<ResponseGetBusStops> getBusStopList() {
        return mBusStopList;
    }

    public void setBusStopList(final ArrayList<ResponseGetBusStops> responseGetBusStops) {
        mBusStopList = responseGetBusStops;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public void setRouteId(final String routeId) {
        mRouteId = routeId;
    }
}
