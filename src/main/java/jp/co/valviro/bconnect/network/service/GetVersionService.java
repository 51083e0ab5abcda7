/*
 * GET for version.json, resolved against the Retrofit base URL and parsed into ResponseGetVersion.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import jp.co.valviro.bconnect.data.config.ResponseGetVersion;

import retrofit2.http.GET;

public interface GetVersionService
{
    @GET("version.json")
    Single<ResponseGetVersion> requestGetVersion();
}
