/*
 * Retrofit interface that POSTs a form-encoded login to a URL the caller supplies. Every map entry
 * goes as a form field, and the reply is parsed into ResponseAuthLogin.
 */
package jp.co.valviro.bconnect.network.service;

import io.reactivex.Single;

import java.util.HashMap;

import jp.co.valviro.bconnect.data.buscatch.ResponseAuthLogin;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface AuthLoginService
{
    String TOKEN = "token";

    @FormUrlEncoded
    @POST
    Single<ResponseAuthLogin> authLogin(@Url String url,
                                        @FieldMap HashMap<String, String> fieldMap);
}
