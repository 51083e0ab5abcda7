/*
 * GET for get_location.php with facility, location and route as query keys f, l and r. A single
 * location object comes back, and null arguments are omitted.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import jp.co.valviro.bconnect.data.buscatch.ResponseGetLocation;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetLocationService
{
    @GET("get_location.php")
    Single<ResponseGetLocation> requestGetLocation(@Query("f") final String facility,
                                                     @Query("l") final String location,
                                                     @Query("r") final String route);
}
