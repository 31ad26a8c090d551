// Stand-in for the Flurry SDK (an ad service, not rebuilt): a load fills unless the ad space contains "nofill".
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    private static boolean sessionActive = false;

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void onStartSession(Context context, String apiKey) {
        sessionActive = true;
    }

    public static class Builder {

        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
