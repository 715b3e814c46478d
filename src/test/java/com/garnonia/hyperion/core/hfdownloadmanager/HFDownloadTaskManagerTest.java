/*
 * Tests the shared download task manager against a local LoopbackServer. Each test queues tasks
 * through the `add` helper, which sets a retry limit and a counting Listener per task. The tests
 * then wait on the manager's own state (`isAllDone`, `getConnNum`) or on the listener counters,
 * without fixed sleeps. Because the manager is a process-wide singleton, teardown stops it and
 * waits for zero connections before closing the server, so no download carries over into the next
 * test.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import static com.garnonia.hyperion.core.LoopbackServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnonia.hyperion.core.LoopbackServer;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HFDownloadTaskManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackServer server;
    /**
     * The singleton is shared by every test in the class, so any task left running would still be
     * counted in the next test.
     */
    private final HFDownloadTaskManager manager = HFDownloadTaskManager.getInstance();

    /**
     * The fields are volatile because download callbacks can come from other threads while the
     * test thread polls them through `await`.
     */
    static class Listener implements HFDownloadListener {
        volatile int successes;
        volatile int failures;
        volatile long received;

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, File file) {
            successes++;
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable error, File file) {
            failures++;
        }

        @Override
        public void onProgress(long bytesReceived, long totalBytes) {
            // Holds only the latest progress value, so after a finished download it equals the
            // full size, e.g. 20000 bytes.
            received = bytesReceived;
        }
    }

    @Before
    public void start() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void stop() throws Exception {
        manager.stop();
        // Closing the server only after the connection count reaches zero means no request of this
        // test is still in flight when the next one starts.
        await(() -> manager.getConnNum() == 0);
        server.close();
    }

    private HFDownloadTask add(String path, int retries, Listener listener) {
        String url = server.url(path);
        // Every non-word character becomes an underscore, e.g. "/bytes/20000?slow=10" becomes
        // "_bytes_20000_slow_10", so each path gets its own file in the temporary folder.
        HFDownloadTask task = manager.requestTask(url, url, new File(folder.getRoot(), path.replaceAll("\\W", "_")).getPath(), listener);
        // The retry limit is set before the task is handed to the manager, since adding it can
        // start it at once.
        task.setMaxRetries(retries);
        manager.addDownloadTask(task);
        return task;
    }

    @Test
    public void queueRunsAtMostMaxConnectionsAndReportsEachAndAll() throws Exception {
        Listener[] listeners = new Listener[4];
        HFDownloadTask[] tasks = new HFDownloadTask[4];
        for (int i = 0; i < 4; i++) {
            listeners[i] = new Listener();
            // Sizes 20000 to 20003 differ, so each file length shows which task wrote it.
            tasks[i] = add("/bytes/" + (20000 + i) + "?slow=10", 0, listeners[i]);
        }
        // Right after four adds, only getMaxConnections tasks are running and the rest wait in the
        // queue, so the manager is not yet done.
        assertEquals(HFDownloadClient.getMaxConnections(), manager.getConnNum());
        assertFalse(manager.isAllDone());

        await(manager::isAllDone);
        assertTrue(manager.isAllSuccess());
        for (int i = 0; i < 4; i++) {
            assertEquals(1, listeners[i].successes);
            assertEquals(20000 + i, listeners[i].received);
            assertEquals(20000 + i, new File(tasks[i].getFinalFilePath()).length());
            assertTrue(tasks[i].isSuccess());
            // Progress is a percentage, so a finished task reports 100.
            assertEquals(100, tasks[i].getProgress());
        }
        // Every connection is released once the queue has drained.
        assertEquals(0, manager.getConnNum());
    }

    @Test
    public void startedTaskSendsCallersParameters() throws Exception {
        Listener listener = new Listener();
        File file = new File(folder.getRoot(), "echo.txt");
        // The header goes in through HFRequestParam, and the echo endpoint writes what it received
        // into the target file.
        manager.startDownloadTask(server.url("/echo"), file.getPath(), new HFRequestParam().addHeader("x-test", "h"), listener);
        await(() -> listener.successes == 1);
        // The echoed line starts with GET and carries the header value h, which shows the caller's
        // header reached the server.
        assertEquals("GET null||h|null", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void failingTaskIsRetriedUpToItsLimit() throws Exception {
        Listener recovers = new Listener();
        Listener fails = new Listener();
        add("/flaky/2", 2, recovers);
        HFDownloadTask failing = add("/flaky/9", 1, fails);

        await(manager::isAllDone);
        assertEquals(1, recovers.successes);
        // A retry limit of 2 allows up to three attempts: the first plus two retries. The third
        // one succeeds.
        assertEquals(3, server.hits.get("/flaky/2").get());
        assertEquals(1, fails.failures);
        // A retry limit of 1 gives two hits, then one failure callback and no more attempts.
        assertEquals(2, server.hits.get("/flaky/9").get());
        assertFalse(failing.isSuccess());
        // One failed task is enough to make isAllSuccess false, even though every task is done.
        assertFalse(manager.isAllSuccess());
    }

    @Test
    public void cancelTaskUrlOrEverything() throws Exception {
        Listener one = new Listener();
        Listener two = new Listener();
        Listener three = new Listener();
        HFDownloadTask first = add("/bytes/500000?slow=20", 3, one);
        add("/bytes/400000?slow=20", 3, two);
        add("/bytes/300000?slow=20", 3, three);
        // The hit map is keyed by path without the query string. Three keys means each download
        // has reached the server before any cancel.
        await(() -> server.hits.size() == 3);

        // Cancelling reports through onFailure, which is why the test waits on the failure
        // counter.
        manager.cancelDownloadTask(first);
        await(() -> one.failures == 1);
        // Cancelling by URL needs the same string that was used to add the task.
        manager.cancelDownloadTaskByUrl(server.url("/bytes/400000?slow=20"));
        await(() -> two.failures == 1);
        // stop cancels whatever is still running, and the third listener also gets a failure.
        manager.stop();
        await(() -> three.failures == 1 && manager.getConnNum() == 0);

        assertEquals(0, one.successes + two.successes + three.successes);
        // Only one hit despite a retry limit of 3: a cancelled task is not retried.
        assertEquals(1, server.hits.get("/bytes/500000").get());
        assertTrue(manager.getTaskList().isEmpty());
    }
}
