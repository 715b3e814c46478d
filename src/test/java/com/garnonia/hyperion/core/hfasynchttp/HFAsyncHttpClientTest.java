/*
 * Starts four requests on HFAsyncHttpClient at once and reads the results that reach the engine
 * callback from the Robolectric log under HFHttpCallback.TAG, one line per delivered result.
 * delivered() finds the line for a handle. The test polls the main looper until three lines exist,
 * then checks each line's content and that no fourth line appeared.
 */
package com.garnonia.hyperion.core.hfasynchttp;

import static com.garnonia.hyperion.core.LoopbackServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnonia.hyperion.core.LoopbackServer;
import com.garnonia.hyperion.core.hfasynchttp.http.HFAsyncHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfengine.jni.HFHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The engine bridge: results reach the engine's callback with their own request's handle. */
@RunWith(RobolectricTestRunner.class)
public class HFAsyncHttpClientTest {

    private static String delivered(int handle) {
        // Searches a copy, so log lines added by other threads in the meantime do not disturb the
        // loop.
        List<ShadowLog.LogItem> logs = new ArrayList<>(ShadowLog.getLogsForTag(HFHttpCallback.TAG));
        for (ShadowLog.LogItem item : logs) {
            // The trailing space keeps handle=1 from matching handle=11.
            if (item.msg.contains("handle=" + handle + " ")) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void overlappingRequestsReportTheirOwnHandle() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            HFAsyncHttpClient bridge = new HFAsyncHttpClient();
            // 4000 bytes with 100 ms after each KiB keep this request running while the others
            // finish.
            bridge.get(server.url("/bytes/4000?slow=100"), 5000, 11);
            bridge.post(server.url("/echo"), new HFRequestParam().addParams("k", "v"), 5000, 12);
            bridge.get(server.url("/echo?status=500"), 5000, 13);
            // An empty URL; the final count of three expects no line for handle 14.
            bridge.get("", 5000, 14);
            await(() -> delivered(11) != null && delivered(12) != null && delivered(13) != null);

            // The body cycles through the alphabet, so it starts with abcdefgh.
            assertTrue(delivered(11), delivered(11).startsWith("success handle=11 status=200 content=abcdefgh"));
            assertEquals("success handle=12 status=200 content=POST null|k=v|null|null", delivered(12));
            assertTrue(delivered(13), delivered(13).startsWith("fail handle=13 status=500"));
            assertEquals(3, ShadowLog.getLogsForTag(HFHttpCallback.TAG).size());
        }
    }
}
