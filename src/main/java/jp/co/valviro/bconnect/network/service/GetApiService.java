/*
 * GET for api.json, resolved relative to the Retrofit base URL and parsed into ResponseGetApi.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import jp.co.valviro.bconnect.data.config.ResponseGetApi;

import retrofit2.http.GET;

public interface GetApiService
{
    @GET("api.json")
    Single<ResponseGetApi> requestGetApi();
}
