/*
 * Package-private contract: loadAd yields an Observable of AdResult, and show displays the loaded
 * ad.
 */
package com.rennetec.network;

import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;

/**
 * Contract for Ad Networks
 */
interface AdSource {

    Observable<AdResult> loadAd(@NonNull Bundle bundle);

    void show();
}
