/*
 * Base for networks with no real ad: show does nothing, and each subscription to loadAd
 * immediately emits a not-loaded result and completes.
 */
package com.rennetec.network;

import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

abstract class SimpleNetwork extends BaseNetwork<Object> {

    public SimpleNetwork(Void... args) {
        super();
    }

    @Override
    public void show() {

    }

    @Override
    public Observable<AdResult> loadAd(@NonNull Bundle extras) {
        return Observable.create(new ObservableOnSubscribe<AdResult>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<AdResult> emitter) throws Exception {
                // The result is emitted synchronously on the subscribing thread.
                emitResult(emitter, false);
            }
        });
    }
}
