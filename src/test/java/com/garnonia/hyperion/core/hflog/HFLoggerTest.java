/*
 * Tests a tree-based logging front end. Each planted HFLogTree receives every call and writes it
 * to the Android log, which ShadowLog captures. A tree built with a context also appends
 * "[tag]message" lines to a file under the external cache directory. uproot removes one tree and
 * throws for a tree that is not planted, and uprootAll removes them all. Teardown uproots
 * everything because the planted trees are kept in static state shared across tests.
 */
package com.garnonia.hyperion.core.hflog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.garnonia.hyperion.core.LoopbackServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HFLoggerTest {

    @After
    public void uprootAll() {
        HFLogger.uprootAll();
    }

    /**
     * Lists the priority of each captured entry for the tag, in logging order.
     */
    private static List<Integer> priorities(String tag) {
        List<Integer> got = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            got.add(item.type);
        }
        return got;
    }

    @Test
    public void plantedTreeLogsEveryLevelAndAppendsToLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a device whose storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The context-taking constructor is the one the file check below depends on.
        HFLogger.plant(new HFLogTree(context));
        HFLogger.v("T", "one");
        HFLogger.d("T", "two");
        HFLogger.i("T", "three", 1);
        HFLogger.w("T", "four");
        HFLogger.e("T", "five", new Exception("boom"), 0);
        HFLogger.wtf("T", "six");
        HFLogger.json("T", "{}");
        HFLogger.i("untagged");

        // One entry per call in order. wtf is logged at ASSERT and json at DEBUG.
        assertEquals(java.util.Arrays.asList(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT,
                Log.DEBUG), priorities("T"));
        // The fifth entry comes from e, and its text includes the exception message.
        assertTrue(ShadowLog.getLogsForTag("T").get(4).msg.contains("boom"));
        // A message logged without a tag goes under DEFAULT_TAG.
        assertEquals("untagged", ShadowLog.getLogsForTag(HFLogTree.DEFAULT_TAG).get(0).msg);

        final File file = new File(LogFiles.getLogPath(context));
        assertTrue(file.getPath().startsWith(context.getExternalCacheDir().getPath()));
        // The check polls because the file may not yet hold the last line; the untagged message
        // was logged last.
        LoopbackServer.await(() -> file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("[HFLogger]untagged"));
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.contains("[T]one\n") && text.contains("[T]six\n"));
    }

    @Test
    public void uprootStopsTreesAndRefusesUnplantedOne() {
        // Trees built without a context write only to the Android log.
        HFLogTree first = new HFLogTree();
        HFLogTree second = new HFLogTree();
        HFLogger.plant(first);
        HFLogger.plant(second);
        HFLogger.i("U", "both");
        // Two trees, so one call makes two entries.
        assertEquals(2, ShadowLog.getLogsForTag("U").size());

        HFLogger.uproot(first);
        HFLogger.i("U", "one");
        // 2 + 1: only the second tree is still planted.
        assertEquals(3, ShadowLog.getLogsForTag("U").size());
        try {
            // The first tree is already gone, so uprooting it again throws
            // IllegalArgumentException.
            HFLogger.uproot(first);
            fail();
        } catch (IllegalArgumentException expected) {
            // not planted any more
        }

        HFLogger.uprootAll();
        HFLogger.i("U", "none");
        // Still 3: no tree is left to log.
        assertEquals(3, ShadowLog.getLogsForTag("U").size());

        // a tree uprooted by another while a call is logging still hears that call
        final HFLogTree later = new HFLogTree();
        // This tree's i writes nothing itself. It only uproots `later` while the call is being
        // handed out.
        HFLogger.plant(new HFLogTree() {
            @Override
            public void i(String tag, String message) {
                HFLogger.uproot(later);
            }
        });
        HFLogger.plant(later);
        HFLogger.i("U", "during");
        // From 3 to 4: the one new entry comes from `later`.
        assertEquals(4, ShadowLog.getLogsForTag("U").size());
    }
}
