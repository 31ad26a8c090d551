/*
 * Tests how DfpTagSession steps over a two-tag list that starts at position 1, with both stepping
 * flags on or both off.
 */
package com.rennetec.network.doubleclick;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DfpTagSessionTest {

    private static DfpTagSession session(String[] tags, boolean steps) {
        DfpConfig config = new DfpConfig();
        config.availableTags = tags;
        config.startFromTagPosition = 1;
        config.downgradeEnabled = steps;
        config.upgradeEnabled = steps;
        return new DfpTagSession(config, "fallback");
    }

    @Test
    public void stepsDownOnAFailureAndUpOnAFillWithinTheTags() {
        // Start at 1 gives good; a failure moves to 2, which is past the end, so fallback; a
        // second failure stays at 2; a fill goes to 1, good; two more fills reach 0 and stop
        // there, best.
        DfpTagSession session = session(new String[] {"best", "good"}, true);
        assertEquals("good", session.nextTag());
        session.onTagFailed();
        assertEquals("fallback", session.nextTag());
        session.onTagFailed();
        session.onTagLoaded();
        assertEquals("good", session.nextTag());
        session.onTagLoaded();
        session.onTagLoaded();
        assertEquals("best", session.nextTag());
    }

    @Test
    public void staysWhenSteppingIsOffAndFallsBackWithNoTags() {
        DfpTagSession session = session(new String[] {"best", "good"}, false);
        // With the flags off, neither callback moves the position; a null tag array gives the
        // fallback.
        session.onTagFailed();
        assertEquals("good", session.nextTag());
        session.onTagLoaded();
        assertEquals("good", session.nextTag());
        assertEquals("fallback", session(null, true).nextTag());
    }
}
