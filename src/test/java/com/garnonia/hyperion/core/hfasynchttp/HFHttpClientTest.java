/*
 * Drives HFHttpClient against a fresh LoopbackServer in each test. It covers asynchronous and
 * synchronous GET, POST, upload and download, cancelling, and cookies. Asynchronous calls report
 * to a Recorder. get() and post() wait on the main looper until the Recorder is done, so every
 * assertion after them sees a finished request.
 */
package com.garnonia.hyperion.core.hfasynchttp;

import static com.garnonia.hyperion.core.LoopbackServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnonia.hyperion.core.LoopbackServer;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfasynchttp.http.HFSyncResponse;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.HttpRequestTask;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class HFHttpClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackServer server;
    private HFHttpClient client;

    @Before
    public void start() throws Exception {
        server = new LoopbackServer();
        client = new HFHttpClient();
    }

    @After
    public void stop() {
        server.close();
    }

    private Recorder get(String path, HFRequestParam param) throws Exception {
        Recorder r = new Recorder();
        client.get(server.url(path), param, r);
        await(() -> r.done);
        return r;
    }

    private Recorder post(String path, HFRequestParam param) throws Exception {
        Recorder r = new Recorder();
        client.post(server.url(path), param, r);
        await(() -> r.done);
        return r;
    }

    @Test
    public void asyncGetAndPostDeliverContentHeadersAndStatus() throws Exception {
        // Form encoding turns the space into +, which the server's decoded query keeps.
        Recorder got = get("/echo", new HFRequestParam().addParams("a", "1 2"));
        assertEquals("GET a=1+2||null|null", got.content);
        assertEquals(200, got.status);
        assertEquals("yes", got.headers.get("x-answer").get(0));

        // Added params follow the URL's own query after an &.
        assertEquals("GET x=1&a=2||null|null", get("/echo?x=1", new HFRequestParam().addParams("a", "2")).content);
        // /raw shows the query as sent: the URL's own escapes survive, and the added pair arrives
        // fully percent-encoded.
        assertEquals("GET q=a%26b%2Bc&%61=%32||null|null", get("/raw?q=a%26b%2Bc", new HFRequestParam().addParams("a", "2")).content);
        assertEquals("GET null||h|null", get("/echo", new HFRequestParam().addHeader("x-test", "h")).content);
        // From here on the client also encodes the URL itself. The next call expects the space as
        // %20 and the non-ASCII character as its UTF-8 escapes, with the existing escapes left
        // untouched.
        client.setEnableUrlEncode(true);
        assertEquals("GET q=a%26b%3D1%2B2%20%E5%BC%A0||null|null", get("/raw?q=a%26b%3D1%2B2 张", null).content);
        // A POST sends its params as the form body, with no query.
        assertEquals("POST null|k=v|null|null", post("/echo", new HFRequestParam().addParams("k", "v")).content);
        // A JSON string becomes the body as it stands, sent beside the custom header.
        assertEquals("POST null|{\"k\":1}|h|null",
                post("/echo", new HFRequestParam().setJsonString("{\"k\":1}").addHeader("x-test", "h")).content);
        // With headers only, the POST body is empty.
        assertEquals("POST null||h|null", post("/echo", new HFRequestParam().addHeader("x-test", "h")).content);

        // a task given a cookie keeps it beside the caller's headers
        Recorder withCookie = new Recorder();
        // The echo's last field shows c=1 arriving as the Cookie header, alongside x-test.
        new HttpRequestTask<>(server.url("/echo"), new HFRequestParam().addHeader("x-test", "h")
                .setType(HFHttpClient.TYPE.POST), withCookie, new OkHttpClient(), null, -1, "c=1").execute();
        await(() -> withCookie.done);
        assertEquals("POST null||h|c=1", withCookie.content);
    }

    @Test
    public void overlappingRequestsEachGetTheirOwnCallback() throws Exception {
        // Three slow bodies overlap with a quick one. 3000 bytes at slow=20 pause twice, about 40
        // ms.
        String[] paths = {"/bytes/3000?slow=20", "/bytes/3000?slow=20", "/bytes/2000?slow=20", "/bytes/1000"};
        Recorder[] all = new Recorder[paths.length];
        for (int i = 0; i < paths.length; i++) {
            all[i] = new Recorder();
            client.get(server.url(paths[i]), null, all[i]);
        }
        for (Recorder r : all) {
            await(() -> r.done);
            // The message shows what a failed request got back.
            assertFalse(r.content, r.failed);
        }
    }

    @Test
    public void errorStatusAndRefusedConnectionFail() throws Exception {
        // A 500 counts as a failure, with the status reported as the error number.
        Recorder error = get("/echo?status=500", null);
        assertTrue(error.failed);
        assertEquals(500, error.status);

        // The URL is taken before closing and then used on the stopped server, so the connection
        // is refused.
        String url = server.url("/echo");
        server.close();
        Recorder refused = new Recorder();
        client.get(url, null, refused);
        await(() -> refused.done);
        assertTrue(refused.failed);
    }

    @Test
    public void syncRequestsReturnStringOrStream() throws Exception {
        // The echoes below show that requests still go straight to the server with this DIRECT
        // setting.
        client.setProxy(HFHttpClient.PROXY_TYPE.DIRECT, "127.0.0.1", 9);
        HFSyncResponse got = client.syncGet(server.url("/echo"), new HFRequestParam().addParams("a", "1"),
                HFHttpClient.RESPONSE_TYPE.STRING);
        assertTrue(got.getSuccess());
        assertEquals("GET a=1||null|null", got.getContentByString());

        assertEquals("POST null|b=2|null|null", client.syncPost(server.url("/echo"),
                new HFRequestParam().addParams("b", "2"), HFHttpClient.RESPONSE_TYPE.STRING).getContentByString());
        // Null params give a POST with an empty body.
        assertEquals("POST null||null|null", client.syncPost(server.url("/echo"), null,
                HFHttpClient.RESPONSE_TYPE.STRING).getContentByString());
        assertEquals("GET null||h|null", client.syncGet(server.url("/echo"), new HFRequestParam().addHeader("x-test", "h"),
                HFHttpClient.RESPONSE_TYPE.STRING).getContentByString());
        // A download read as a string yields all 3000 bytes.
        assertEquals(3000, client.syncDownload(server.url("/bytes/3000"), null,
                HFHttpClient.RESPONSE_TYPE.STRING).getContentByString().length());
        HFSyncResponse stream = client.syncDownload(server.url("/bytes/3000"), null, HFHttpClient.RESPONSE_TYPE.STREAM);
        // A STREAM response is read and closed by the caller.
        assertEquals(3000, HFIOUtils.readAllBytesAndClose(stream.getContentByStream()).length);

        File file = folder.newFile("up.txt");
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));
        String upload = client.syncUpload(server.url("/echo"), new HFRequestParam().addUploadFile("doc", file),
                HFHttpClient.RESPONSE_TYPE.STRING).getContentByString();
        // The echo holds the whole multipart body, so the file's name and text both appear in it.
        assertTrue(upload, upload.contains("filename=\"up.txt\"") && upload.contains("file body"));

        HFSyncResponse failed = client.syncGet(server.url("/echo?status=404"), null, HFHttpClient.RESPONSE_TYPE.STRING);
        assertFalse(failed.getSuccess());
        assertEquals(404, failed.getStatusCode());
        // the error's connection is given back and used again
        client.syncGet(server.url("/echo?status=404"), null, HFHttpClient.RESPONSE_TYPE.STRING);
        // After the second 404, the pool still holds just one connection.
        assertEquals(1, client.getHttpConnectionCount());
    }

    @Test
    public void uploadSendsMultipartWithProgressAndDownloadWritesFileOrFolder() throws Exception {
        File file = folder.newFile("photo.png");
        // 2000 zero bytes. The test expects the part to be typed image/png from this file's name.
        Files.write(file.toPath(), new byte[2000]);
        Recorder up = new Recorder();
        client.upload(server.url("/echo"), new HFRequestParam().addUploadFile("photo", file)
                .addUploadByte("text/plain", "raw bytes".getBytes("UTF-8")), up);
        await(() -> up.done);
        assertTrue(up.content, up.content.contains("name=\"photo\"; filename=\"photo.png\"")
                && up.content.contains("Content-Type: image/png") && up.content.contains("raw bytes"));
        // Progress ends at its total. The whole multipart body, framing and second part included,
        // is larger than the file's 2000 bytes.
        assertEquals(up.total, up.progress);
        assertTrue(up.total > 2000);
        // a body sent again (okhttp retries a 408 once) reaches the new attempt
        Recorder retried = new Recorder();
        client.upload(server.url("/echo?status=408"), new HFRequestParam().addUploadFile("photo", file), retried);
        await(() -> retried.done);
        assertEquals(408, retried.status);
        // Even with the body sent twice, the last progress report equals the total.
        assertEquals(retried.total, retried.progress);

        File target = new File(folder.getRoot(), "a.bin");
        // A 5-byte file is already in place, so the 5000-byte result shows it was replaced, not
        // appended to.
        Files.write(target.toPath(), new byte[5]);
        Recorder down = new Recorder();
        client.download(server.url("/bytes/5000"), new HFRequestParam().addDownloadFile(target), down);
        await(() -> down.done);
        assertEquals(5000, target.length());
        assertEquals(5000, down.progress);
        assertEquals(5000, down.total);

        File dir = folder.newFolder("downloads");
        Recorder intoDir = new Recorder();
        // Given a folder, the file is named after the URL's last path segment, here "1200".
        client.download(server.url("/bytes/1200"), null, intoDir, dir.getAbsolutePath());
        await(() -> intoDir.done);
        assertFalse(intoDir.failed);
        assertEquals(1200, new File(dir, "1200").length());
    }

    /**
     * Starts a tagged GET and returns once the server has counted it, so a cancel reaches a
     * request already in flight. The path must contain '?', because the count is keyed without the
     * query.
     */
    private Recorder startSlow(String path, Object tag) throws Exception {
        Recorder r = new Recorder();
        client.get(server.url(path), new HFRequestParam().setTag(tag), r);
        await(() -> server.hits.containsKey(path.substring(0, path.indexOf('?'))));
        return r;
    }

    /**
     * A cancelled request reports the text "cancel request" with code 404.
     */
    private static void assertCancelled(Recorder r) throws Exception {
        await(() -> r.done);
        assertEquals("cancel request", r.content);
        assertEquals(404, r.status);
    }

    @Test
    public void cancelByTagUrlAndAllStopRunningRequests() throws Exception {
        // Both requests share a tag, so one cancelByTag stops both.
        Recorder byTag = startSlow("/bytes/60000?slow=20", "grp");
        Recorder sameTag = startSlow("/bytes/61000?slow=20", "grp");
        client.cancelByTag("grp");
        assertCancelled(byTag);
        assertCancelled(sameTag);

        Recorder byUrl = new Recorder();
        client.download(server.url("/bytes/50000?slow=20"), new HFRequestParam()
                .addDownloadFile(new File(folder.getRoot(), "cancelled.bin")), byUrl);
        await(() -> server.hits.containsKey("/bytes/50000"));
        // Cancelling by URL takes the full URL, query included.
        client.cancelByUrl(server.url("/bytes/50000?slow=20"));
        assertCancelled(byUrl);

        Recorder first = startSlow("/bytes/40000?slow=20", "a");
        Recorder second = startSlow("/bytes/30000?slow=20", "b");
        client.cancelAll();
        assertCancelled(first);
        assertCancelled(second);

        // the stopped requests report nothing more once their bodies would have ended
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        for (Recorder r : new Recorder[]{byTag, sameTag, byUrl, first, second}) {
            assertEquals(404, r.status);
        }
    }

    @Test
    public void defaultCookiesAreSentBackAndPersistentOnesSurviveNewClient() throws Exception {
        // A cookie with no Max-Age is set here, and the next request sends it back.
        client.enableDefaultCookie(RuntimeEnvironment.getApplication(), true);
        get("/echo?cookie=s%3D1", null);
        assertTrue(get("/echo", null).content.endsWith("|s=1"));
        get("/echo?cookie=p%3D2%3B%20Max-Age%3D3600", null);

        // A new client with default cookies still sends p=2, which had a one-hour Max-Age.
        client = new HFHttpClient();
        client.enableDefaultCookie(RuntimeEnvironment.getApplication(), true);
        assertTrue(get("/echo", null).content.contains("p=2"));

        get("/echo?cookie=p%3D%3B%20Max-Age%3D0", null);
        // After a Max-Age=0 cookie of the same name, p is no longer sent.
        String after = get("/echo", null).content;
        assertFalse(after, after.contains("p="));

        // With default cookies disabled, no Cookie header is sent, which the echo prints as null.
        client.enableDefaultCookie(RuntimeEnvironment.getApplication(), false);
        assertTrue(get("/echo", null).content.endsWith("|null"));
    }
}
