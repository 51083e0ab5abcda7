/*
 * GET for get_routes.php with facility and user as query keys f and u, parsed from a JSON array
 * into a list of routes.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import java.util.ArrayList;

import jp.co.valviro.bconnect.data.buscatch.ResponseGetRoutes;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetRoutesService
{
    @GET("get_routes.php")
    Single<ArrayList<ResponseGetRoutes>> requestGetRoutes(@Query("f") final String facility,
                                                                       @Query("u") final String user);
}
