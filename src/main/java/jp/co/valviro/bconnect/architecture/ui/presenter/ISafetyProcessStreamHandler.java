/*
 * Routes presenter requests through an Rx stream instead of calling the view directly. sendRequest
 * wraps an ITypeSafeRequest in a Message's Bundle and pushes it into the relay from
 * getMessageReceiver. The subscription from subscribeSafetyProcessStream unwraps each Message and
 * passes the request to getRequestHandler. AutoDispose ties that subscription to the given
 * lifecycle scope.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter;

import android.os.Bundle;
import android.os.Message;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.Serializable;

import jp.co.valviro.bconnect.architecture.domain.CacheRelay;

public interface ISafetyProcessStreamHandler {

    /**
     * Requests must be Serializable because they travel inside a Bundle through putSerializable.
     * getWhat supplies the Message.what code.
     */
    interface ITypeSafeRequest extends Serializable {
        int getWhat();
    }

    String BKEY_TYPE_SAFE_REQUEST = "BKEY_TYPE_SAFE_REQUEST";


    Consumer<ITypeSafeRequest> getRequestHandler();

    default CacheRelay<Message> generateMessageReceiver() {
        return CacheRelay.create();
    }

    CacheRelay<Message> getMessageReceiver();


    /**
     * Each Message becomes a Single that succeeds with the unpacked request, and flatMapSingle
     * flattens these back into one stream of requests for the handler.
     */
    default Disposable subscribeSafetyProcessStream(LifecycleScopeProvider scopeProvider) {
        return getMessageReceiver()
                .flatMapSingle((Function<Message, SingleSource<ITypeSafeRequest>>) message ->
                        Single.create(singleEmitter -> {
                            singleEmitter.onSuccess(obtainRequest(message));
                        }))
                .subscribeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(getRequestHandler());
    }

    default ITypeSafeRequest obtainRequest(Message message) {
        Bundle bundle = message.getData();
        // Returns null if the Bundle holds nothing under the key. A stored value of another type
        // fails the cast with ClassCastException.
        return (ITypeSafeRequest) bundle.getSerializable(BKEY_TYPE_SAFE_REQUEST);
    }

    /**
     * Reverses obtainRequest: the request is stored under BKEY_TYPE_SAFE_REQUEST and its code is
     * copied into what.
     */
    default Message packageRequest(ITypeSafeRequest request) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BKEY_TYPE_SAFE_REQUEST, request);
        Message message = new Message();
        message.what = request.getWhat();
        message.setData(bundle);
        return message;
    }

    default void sendRequest(ITypeSafeRequest request) {
        getMessageReceiver().accept(packageRequest(request));
    }

    interface ISafetyProcessStreamUser {

        void subscribeSafetyProcessStream();
    }
}
