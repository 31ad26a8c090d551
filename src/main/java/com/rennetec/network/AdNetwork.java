/*
 * Base for ad sources that hold up to two ad objects plus tag, type, position and a reported flag.
 * A subclass's loadAd ends through notifyResult, which emits exactly one AdResult naming this
 * network and whether it filled, then completes the stream. isReady returns false unless a
 * subclass overrides it.
 */
package com.rennetec.network;

import com.rennetec.AdCallback;

import io.reactivex.ObservableEmitter;

/**
 * Base network class
 * Implements basic common functionality
 */
public abstract class AdNetwork<T> extends BaseNetwork<T> implements AdSource {

    protected String tag;
    protected T primaryAd;
    protected T secondaryAd;
    protected Integer position;
    protected String type;
    protected boolean reported = false;

    protected void notifyResult(ObservableEmitter<AdResult> emitter, boolean filled) {
        // Cleared before emitting, so a flag that a subclass set at load start is false again once
        // a result is delivered.
        setReported(false);
        emitter.onNext(new AdResult(this, filled));
        emitter.onComplete();
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public AdCallback getEventListener() {
        return getListener();
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Integer getPosition() {
        return this.position;
    }

    public boolean isReady() {
        return false;
    }

}
