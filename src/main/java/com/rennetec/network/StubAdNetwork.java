/*
 * Base for networks without an SDK: each subscription to loadAd immediately emits one unfilled
 * AdResult and completes, and show does nothing.
 */
package com.rennetec.network;

import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

/**
 * Stub for networks that always report no fill
 */

abstract class StubAdNetwork extends AdNetwork<Object> {

    /**
     * Accepts and discards any arguments; the subclasses call it with none.
     */
    public StubAdNetwork(Void... args) {
    }

    @Override
    public Observable<AdResult> loadAd(@NonNull final Bundle bundle) {
        return Observable.create(new ObservableOnSubscribe<AdResult>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<AdResult> e) throws Exception {
                notifyResult(e, false);
            }
        });
    }

    @Override
    public void show() {
    }
}
