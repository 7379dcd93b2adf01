package com.caldarel.statics.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules that the routing, the near-events list and the socket's message dispatch rest on. */
public class CommonRulesTest {

    @Test
    public void distanceIsInMetresAndCountsTheHeightDifference() {
        // one degree of latitude on the mean-radius sphere
        assertEquals(111195, CommonAuxiliary.distance(40, 41, -8, -8, 0, 0), 1);
        assertEquals(0, CommonAuxiliary.distance(40, 40, -8, -8, 0, 0), 0);
        assertEquals(300, CommonAuxiliary.distance(40, 40, -8, -8, 500, 200), 1e-6);
    }

    @Test
    public void tryParseIntFallsBackOnAnythingThatIsNotANumber() {
        assertEquals(321, CommonAuxiliary.tryParseInt(" 321 ", -1));
        assertEquals(-1, CommonAuxiliary.tryParseInt("summit", -1));
        assertEquals(-1, CommonAuxiliary.tryParseInt(null, -1));
    }

    @Test
    public void socketMessageTypesAreParsedByNameAndUnknownOnesGiveNull() {
        assertEquals(Common.MESSAGE_TYPE.onOffStatus, Common.MESSAGE_TYPE.parse("onOffStatus"));
        assertNull(Common.MESSAGE_TYPE.parse("typing"));
        assertNull(Common.MESSAGE_TYPE.parse(null));
    }
}
