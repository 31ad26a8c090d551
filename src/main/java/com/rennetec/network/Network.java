/*
 * Contract for ad adapters: loadAd returns an Observable of the load outcome, and show displays
 * what was loaded.
 */
package com.rennetec.network;

import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

interface Network {

    void show();

    Observable<AdResult> loadAd(@NonNull Bundle b);

}
