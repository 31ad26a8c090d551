package com.rennetec.network.doubleclick;

/**
 * Picks the DFP tag locally: walks the available tags, best first,
 * stepping down on a failed load and back up on a filled one
 */
class DfpTagSession {

    private DfpConfig config;
    private String fallbackTag;
    private int position;

    /**
     * Selection starts at config.startFromTagPosition.
     */
    DfpTagSession(DfpConfig config, String fallbackTag) {
        this.config = config;
        this.fallbackTag = fallbackTag;
        this.position = config.startFromTagPosition;
    }

    String nextTag() {
        // With no tags, or with the position past the end, the fallback is used. Example: two tags
        // starting at 0 with downgrade on reach the fallback after two failed loads.
        if (config.availableTags == null || position >= config.availableTags.length) {
            return fallbackTag;
        }
        return config.availableTags[position];
    }

    void onTagLoaded() {
        // A fill steps back toward the best tag, but never below index 0.
        if (config.upgradeEnabled && position > 0) {
            position--;
        }
    }

    void onTagFailed() {
        // The position stops at the array length, the index that yields the fallback.
        if (config.downgradeEnabled && config.availableTags != null && position < config.availableTags.length) {
            position++;
        }
    }
}
