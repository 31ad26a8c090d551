/*
 * Plain holder that Gson fills from the DFP JSON config in DfpNetwork. Gson matches the field
 * names to JSON keys, so renaming a field changes which key it reads.
 */
package com.rennetec.network.doubleclick;

import java.util.Arrays;

class DfpConfig {
    String publisherId;
    boolean coppaEnabled = false;
    String clientId;
    String[] availableTags;
    int startFromTagPosition;
    /**
     * When this is empty or absent, DfpNetwork substitutes the literal tag "2" wherever a fallback
     * is needed.
     */
    String fallbackTag;
    boolean downgradeEnabled;
    boolean upgradeEnabled;
    boolean localBid;
    boolean usingSpecialTags;

    @Override
    public String toString() {
        return "DfpConfig{" +
                "publisherId='" + publisherId + '\'' +
                ", availableTags=" + Arrays.toString(availableTags) +
                ", downgradeEnabled=" + downgradeEnabled +
                ", upgradeEnabled=" + upgradeEnabled +
                ", coppaEnabled=" + coppaEnabled +
                ", startFromTagPosition=" + startFromTagPosition +
                ", fallbackTag='" + fallbackTag + '\'' +
                ", clientId='" + clientId + '\'' +
                ", localBid=" + localBid +
                ", usingSpecialTags=" + usingSpecialTags +
                '}';
    }
}
