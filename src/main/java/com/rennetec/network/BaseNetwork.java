/*
 * Shared base for ad network adapters. It holds the network's ad object of type T, its placement
 * data (order, weight, tag, ad unit) and an optional callback for display, click and close events.
 * Subclasses implement loadAd and show from Network and finish each load through emitResult, which
 * ends the Observable the caller subscribed to.
 */
package com.rennetec.network;

import io.reactivex.ObservableEmitter;

import org.json.JSONObject;

public abstract class BaseNetwork<T> implements Network {

    protected boolean loading = false;
    protected T ad;
    protected Integer order;
    protected Integer weight;
    protected String tag;
    protected com.rennetec.AdCallback listener;
    protected String adUnit;

    /**
     * Emits one AdResult carrying this network and the outcome, then completes. The loading flag
     * is cleared first, so it is already false when subscribers see the result.
     */
    protected void emitResult(ObservableEmitter<AdResult> emitter, boolean loaded) {
        setLoading(false);
        emitter.onNext(new AdResult(this, loaded));
        emitter.onComplete();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setListener(com.rennetec.AdCallback listener) {
        this.listener = listener;
    }

    protected void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public com.rennetec.AdCallback getListener() {
        return listener;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getTag() {
        return tag;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Integer getOrder() {
        return order;
    }

    public Integer getWeight() {
        return weight;
    }

    public boolean isReady() {
        return false;
    }

    public JSONObject toJson() {
        return null;
    }
}
