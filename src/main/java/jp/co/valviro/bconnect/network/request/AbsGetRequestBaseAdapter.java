/*
 * Base for GET adapters that keeps query parameters as an ordered list of pairs, filled once by
 * createBaseParams during construction, and hands them out as a map.
 */
package jp.co.valviro.bconnect.network.request;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

// GETリクエストのパラメータを保持するネットワークモジュールの基底クラス

public abstract class AbsGetRequestBaseAdapter<S,R> extends AbsNetworkModule<S, R> {
    protected ArrayList<Pair<String,String>> mParams;

    protected abstract ArrayList<Pair<String,String>> createBaseParams();

    public AbsGetRequestBaseAdapter(String baseUrl, Class sClass) {
        super(sClass);

        // createBaseParams runs inside this constructor, before subclass field initializers and
        // constructor bodies, so it cannot rely on subclass fields.
        mParams = createBaseParams();
    }

    public HashMap<String, String> getParamMap() {
        // LinkedHashMap keeps the list order; a repeated key keeps the later value at the first
        // key's position.
        HashMap<String, String> paramMap = new LinkedHashMap<>();
        if (mParams != null) {
            for (Pair<String, String> param : mParams) {
                paramMap.put(param.first, param.second);
            }
        }

        return paramMap;
    }
}
