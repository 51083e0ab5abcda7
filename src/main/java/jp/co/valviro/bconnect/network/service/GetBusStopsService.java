/*
 * GET for get_bus_stops.php with facility, route and user sent as the short query keys f, r and u.
 * The reply is parsed as a JSON array into a list; a null argument leaves its key out of the
 * query.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import java.util.ArrayList;

import jp.co.valviro.bconnect.data.buscatch.ResponseGetBusStops;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetBusStopsService
{
    @GET("get_bus_stops.php")
    Single<ArrayList<ResponseGetBusStops>> requestGetBusStops(@Query("f") final String facility,
                                                                           @Query("r") final String route,
                                                                           @Query("u") final String user);
}
