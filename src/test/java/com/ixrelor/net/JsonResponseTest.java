/*
 * Checks reply parsing. A good login reply fills its fields with RET_OK, empty text gives
 * NODATA_ERROR, and truncated JSON or a top-level array gives FORMAT_ERROR.
 */
package com.ixrelor.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseTest {

    @Test
    public void aLoginReplyGivesItsFields() {
        LoginResponse r = new LoginResponse();
        r.parse("{\"id\":\"tok\",\"userId\":\"u1\",\"ttl\":\"1209600\"}");
        assertEquals("RET_OK", r.resultCode);
        assertEquals("tok", r.id);
        assertEquals("u1", r.userId);
        assertEquals("1209600", r.ttl);
    }

    @Test
    public void emptyAndMalformedRepliesAreReported() {
        LoginResponse empty = new LoginResponse();
        empty.parse("");
        assertEquals("NODATA_ERROR", empty.resultCode);
        // Fields keep their empty defaults when there is nothing to parse.
        assertEquals("", empty.id);

        LoginResponse broken = new LoginResponse();
        broken.parse("{\"id\":");
        assertEquals("FORMAT_ERROR", broken.resultCode);

        JsonResponse array = new JsonResponse();
        array.parse("[1,2]");
        assertEquals("FORMAT_ERROR", array.resultCode);
    }

    @Test
    public void aMissingKeyReadsAsEmpty() {
        LoginResponse r = new LoginResponse();
        r.parse("{\"id\":\"tok\"}");
        // A missing key is no error: the reply stays RET_OK and the field reads as empty.
        assertEquals("RET_OK", r.resultCode);
        assertEquals("", r.userId);
    }
}
