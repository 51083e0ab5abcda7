/*
 * Relay that holds values pushed while no one is subscribed and hands them to the next subscriber
 * before it forwards live values through an inner PublishRelay. accept chooses per value between
 * the queue and the relay. subscribeActual drains the queue into the new observer, then attaches
 * it to the relay, so the observer sees queued values first and live ones after.
 */
package jp.co.valviro.bconnect.architecture.domain;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observer;
import io.reactivex.internal.disposables.EmptyDisposable;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 要求:Listenerを登録後、イベントが発行され、onNextが呼ばれるので、Listenerを公開するまでの間のイベントを失わずに配送したい
 * 目的:遅延して登録されるリスナーにもイベントを配送するために利用してください
 * サブスクライバーが複数用意されている場合は動作を保証しません。
 */
public final class CacheRelay<T> extends Relay<T> {

    /**
     * Concurrent queue of values accepted while no observer was attached; the next subscription
     * empties it.
     */
    private final ConcurrentLinkedQueue<T> mCacheQueue;
    private final PublishRelay<T> mRelay;

    private CacheRelay() {
        mCacheQueue = new ConcurrentLinkedQueue<>();
        mRelay = PublishRelay.create();
    }

    public static <T> CacheRelay<T> create() {
        return new CacheRelay<>();
    }

    @Override
    public void accept(final T value) {
        if (mRelay.hasObservers()) {
            mRelay.accept(value);
        } else {
            mCacheQueue.add(value);
        }
    }

    @Override
    public boolean hasObservers() {
        return mRelay.hasObservers();
    }

    @Override
    protected void subscribeActual(final Observer<? super T> observer) {
        if (!hasObservers()) {
            while (true) {
                T value = mCacheQueue.poll();
                if (value == null) {
                    break;
                }
                observer.onNext(value);
            }
            mRelay.subscribeActual(observer);
        } else {
            {
                // A second subscriber arriving while one is attached gets onSubscribe and then an
                // IllegalStateException through onError, and receives no values.
                EmptyDisposable.error(new IllegalStateException("Only a single observer at a time allowed."), observer);
            }
        }
    }
}
