/*
 * GET for get_public_bus_location.php with only facility and route (f, r), parsed into the same
 * ResponseGetLocation type as the non-public location call.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import jp.co.valviro.bconnect.data.buscatch.ResponseGetLocation;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetPublicBusLocationService
{
    @GET("get_public_bus_location.php")
    Single<ResponseGetLocation> requestGetPublicLocation(@Query("f") final String facility,
                                                        @Query("r") final String route);
}
