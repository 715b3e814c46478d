/*
 * Plays an app that uses the offline page cache across several launches, against an UpdateServer
 * serving zips from a temporary folder. launch() resets the cache's static start-up state, so each
 * HFCache behaves like one in a new process. A Recorder turns every listener callback into a
 * string in events, which the tests wait on and compare. request() asks the HFCacheWebView's
 * client for a resource the way a WebView would; a null answer means the WebView would load it
 * from the network. The main test walks one plugin from its bundled package through checks,
 * downloads, full and incremental replacement, and an app upgrade.
 */
package com.garnonia.hyperion.core.hfcache;

import static com.garnonia.hyperion.core.LoopbackServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;

import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheReplaceListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.manager.HFUpdateManager;
import com.garnonia.hyperion.core.hfcache.manager.PluginNativeStorage;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTaskManager;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.UpdateServer;

/** An app using the offline page cache, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HFCacheTest {

    /**
     * Used both by the plugin and for the encrypted zip entries, so the cache can decrypt what
     * zip() writes.
     */
    private static final String KEY = "0123456789abcdef";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may arrive from other threads while the test reads this list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The last download progress as "done/total", kept out of events so the many progress calls do
     * not crowd them.
     */
    private volatile String progress;
    private UpdateServer server;
    private File packages;
    private HFCachePlugin plugin;
    private HFCache cache;
    private HFCacheWebView web;

    /** Hears every listener of the cache. */
    private class Recorder implements HFCacheUnzipCacheListener, HFCacheCheckUpdateListener,
            HFCacheDownloadListener, HFCacheReplaceListener {
        public void onUnzipSuccess(String id) { events.add("unzip " + id); }
        public void onUnzipFailure(String id) { events.add("unzipFailure " + id); }
        public void onAllUnzipSuccess() { events.add("allUnzip"); }
        public void onH5UpdateCheckFailure(String id, int code) { events.add("checkFailure " + id + " " + code); }
        public void onH5CheckUpdateFinish() { events.add("checkFinish"); }
        public void onHasH5Update(String id, String version, long size, String host, int type) { events.add("hasUpdate " + id + " " + version); }
        public void onNoH5Update(String id) { events.add("noUpdate " + id); }
        public void onDownloadFailure(String id, int code) { events.add("downloadFailure " + id + " " + code); }
        public void onDownloadSuccess(String id) { events.add("downloadSuccess " + id); }
        public void onDownloadProgress(String id, long done, long total) {
            progress = done + "/" + total;
        }
        public void onReplaceStart(String id) { events.add("replaceStart " + id); }
        public void onReplaceFinished(String id) { events.add("replaceFinished " + id); }
        public void onReplaceSkipped(String id) { events.add("replaceSkipped " + id); }
        public void onReplaceFailure(String id, int code) { events.add("replaceFailure " + id + " " + code); }
    }

    @Before
    public void start() throws Exception {
        packages = folder.newFolder("server");
        // Serves the packages that update() writes into this folder.
        server = new UpdateServer(packages, 0);
    }

    @After
    public void stop() {
        server.close();
    }

    /** A zip of name, text pairs; a name ending with ".encrypted" holds its text AES-encrypted. */
    private byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name and text pairs, so an odd count runs past the end of the array.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                byte[] data = entries[i + 1].getBytes("UTF-8");
                if (entries[i].endsWith(".encrypted")) {
                    // AESCoder works from file to file, so the text goes through two temporary
                    // files. The entry keeps its .encrypted name.
                    File plain = folder.newFile();
                    File secret = folder.newFile();
                    Files.write(plain.toPath(), data);
                    AESCoder.encrypt(plain, secret, KEY);
                    data = Files.readAllBytes(secret.toPath());
                }
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Starts the app anew, as a new process: an HFCache with its plugin and an HFCacheWebView. */
    @SuppressWarnings("unchecked")
    private void launch() throws Exception {
        // Static state outlives an HFCache. Without resetting it, a new instance would skip
        // start-up work as already done.
        Field initialized = CacheBootstrap.class.getDeclaredField("hasInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // The set of updated plugins is static too, and it is emptied for the same reason.
        Field updated = CacheUtils.class.getDeclaredField("updatedPlugins");
        updated.setAccessible(true);
        ((Set<String>) updated.get(null)).clear();
        events.clear();

        plugin = new HFCachePlugin("quote", server.url() + "/app/", "quote.mf", KEY, server.url() + "/manifest")
                .setInitTimeout(2000).setLoadTimeout(2000);
        cache = new HFCache(context, "app", null);
        cache.addHFCachePlugin(plugin);
        web = new HFCacheWebView(context);
        web.setHFCache(cache);
        Recorder recorder = new Recorder();
        // The listeners are set before initCache, so events raised during start-up reach the
        // recorder.
        cache.setCheckUpdateListener(recorder);
        cache.setDownloadUpdateListener(recorder);
        cache.setCheckReplaceListener(recorder);
        cache.initCache(recorder);
    }

    /** What the WebView gets for a resource: the cached text, or null to load it from the network. */
    private String request(String url) throws Exception {
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        // Trimmed, so trailing whitespace in the stored file does not affect comparisons.
        return response == null ? null : new String(HFIOUtils.readAllBytesAndClose(response.getData()), "UTF-8").trim();
    }

    private String page(String path) {
        return server.url() + "/app/" + path;
    }

    private void update(String file, String... entries) throws Exception {
        // Puts a package in the folder the server reads, replacing any package of the same name.
        Files.write(new File(packages, file).toPath(), zip(entries));
    }

    private void checkUpdate(String... ids) throws Exception {
        events.clear();
        // Passed as a mutable copy. The wait ends at checkFinish, which closes every check.
        cache.checkUpdate(new ArrayList<>(Arrays.asList(ids)));
        await(() -> events.contains("checkFinish"));
    }

    @Test
    public void installFromAssetsServeCheckDownloadAndReplace() throws Exception {
        // assets: pluginCache/quote.zip (index.html "v1 page", old.html, js/app.js.encrypted
        // "var v = 1;") and its manifest quote.mf, made once with AESCoder and CacheUtils.writeManifest
        launch();
        // The first launch unpacks the bundled package. The test waits for allUnzip and expects
        // unzip quote among the events.
        await(() -> events.contains("allUnzip"));
        assertTrue(events.contains("unzip quote"));
        web.loadUrl(page("index.html"));
        // Loading a plugin page keeps the URL as given.
        assertEquals(page("index.html"), shadowOf(web).getLastLoadedUrl());
        assertEquals("v1 page", request(page("index.html")));
        // The encrypted script is served decrypted with KEY.
        assertEquals("var v = 1;", request(page("js/app.js")));
        // A URL outside the plugin's prefix is not intercepted.
        assertNull(request("http://127.0.0.1:1/other/index.html"));

        launch();
        Thread.sleep(300);
        // The package is already installed, so a second launch unpacks nothing.
        assertFalse(events.toString(), events.contains("unzip quote"));
        web.loadUrl(page("index.html"));
        assertEquals("v1 page", request(page("index.html")));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the check is expected to fail with -5. The network is restored
        // afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        checkUpdate("quote");
        assertTrue(events.toString(), events.contains("checkFailure quote -5"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals("v1 page", request(page("index.html")));

        // a plugin with no installed manifest is checked as version 0
        update("quote-1.zip", "index.html", "v1 page");
        update("news-1.zip", "index.html", "news");
        cache.addHFCachePlugin(new HFCachePlugin("news", server.url() + "/news/", "news.mf", KEY, server.url() + "/manifest"));
        checkUpdate("quote", "news", "unknown");
        // quote-1 equals the installed version, so there is no update, while news reports version
        // 1. The unknown id fails with -1, ahead of the others.
        assertEquals("[checkFailure unknown -1, noUpdate quote, hasUpdate news 1, checkFinish]", events.toString());

        update("quote-2.zip", "index.html", "v2 page");
        checkUpdate("quote");
        assertEquals("[hasUpdate quote 2, checkFinish]", events.toString());
        // A check alone does not change what is served.
        assertEquals("v1 page", request(page("index.html")));
        plugin.setPkgSizeLimit(0);
        cache.downloadUpdate("quote");
        // No wait comes first, so the -10 failure from a size limit of 0 is already reported when
        // downloadUpdate returns.
        assertTrue(events.toString(), events.contains("downloadFailure quote -10"));
        plugin.setPkgSizeLimit(1024);
        update("quote-2.zip", "index.html", "changed after the check");
        cache.downloadUpdate("quote");
        // The package changed after the check, so this download fails with -5 and never succeeds.
        await(() -> events.contains("downloadFailure quote -5"));
        assertFalse(events.toString(), events.contains("downloadSuccess quote"));
        // A new check takes in the changed package, and the download then succeeds.
        checkUpdate("quote");
        cache.downloadUpdate("quote");
        await(() -> events.contains("downloadSuccess quote"));

        update("quote-3.zip", "index.html", "v3 page", "js/app.js.encrypted", "var v = 3;");
        checkUpdate("quote");
        assertTrue(events.toString(), events.contains("hasUpdate quote 3"));
        cache.downloadUpdate("quote");
        await(() -> events.contains("downloadSuccess quote"));
        long size = new File(packages, "quote-3.zip").length();
        // The last progress report covers the whole package, as size/size.
        assertEquals(size + "/" + size, progress);
        cache.checkReplace("quote");
        // Reported before checkReplace returns, since no wait comes before the assertion.
        assertTrue(events.toString(), events.contains("replaceFinished quote"));
        assertEquals("v3 page", request(page("index.html")));
        assertEquals("var v = 3;", request(page("js/app.js")));
        // old.html was in the earlier package but not in this one, so a full replacement drops it.
        assertNull(request(page("old.html")));

        update("quote-4-inc.zip", "extra.js", "var extra;");
        checkUpdate("quote");
        cache.downloadUpdate("quote");
        await(() -> events.contains("downloadSuccess quote"));
        cache.checkReplace("quote");
        assertEquals("var extra;", request(page("extra.js")));
        // The incremental package adds extra.js and leaves the earlier files as they were.
        assertEquals("v3 page", request(page("index.html")));
        assertEquals("var v = 3;", request(page("js/app.js")));

        // a later launch installs nothing, so a package downloaded then is unpacked at once and
        // replaced at the next launch
        launch();
        Thread.sleep(300);
        assertFalse(events.toString(), events.contains("unzipFailure quote"));
        update("quote-5.zip", "index.html", "v5 page");
        checkUpdate("quote");
        cache.downloadUpdate("quote");
        await(() -> events.contains("downloadSuccess quote"));
        launch();
        // Checked with no wait: the waiting package is in place by the time launch() returns.
        assertTrue(events.toString(), events.contains("replaceFinished quote"));
        web.loadUrl(page("index.html"));
        assertEquals("v5 page", request(page("index.html")));

        // an app update keeps the newer package; one downloaded at that launch is installed, with
        // its manifest, at the next
        CacheUtils.setLastVersionCode(context, CacheUtils.getVersionCode(context) - 1);
        // With the stored version code one below the app's, this launch acts as the first after an
        // app update. It is expected to report unzipFailure quote.
        launch();
        await(() -> events.contains("unzipFailure quote"));
        update("quote-6.zip", "index.html", "v6 page");
        checkUpdate("quote");
        cache.downloadUpdate("quote");
        // No downloadSuccess arrives, so the test waits instead for the server hit and for the
        // download manager to finish.
        await(() -> server.hits.containsKey("/packages/quote-6.zip") && HFDownloadTaskManager.getInstance().isAllDone());
        Thread.sleep(300);
        // The extra 300 ms gives a late downloadSuccess time to appear before the test asserts it
        // never came.
        assertFalse(events.toString(), events.contains("downloadSuccess quote"));
        launch();
        await(() -> events.contains("allUnzip"));
        web.loadUrl(page("index.html"));
        assertEquals("v6 page", request(page("index.html")));
        checkUpdate("quote");
        // noUpdate shows the check now compares against the version 6 package.
        assertTrue(events.toString(), events.contains("noUpdate quote"));
    }

    @Test
    public void replaceWithoutFetchedManifestKeepsInstalledOneAndClearedPluginsRemoveNothing() throws Exception {
        plugin = new HFCachePlugin("quote", server.url() + "/app/", "quote.mf", KEY, server.url() + "/manifest");
        cache = new HFCache(context, "app", null);
        CacheMemento memento = new CacheMemento(context, cache);
        memento.addPlugin(plugin);
        File manifest = CacheUtils.getManifestFile(context, plugin);
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), "installed".getBytes("UTF-8"));
        // With no manifest fetched, replaceManifest still succeeds and leaves the installed
        // manifest in place.
        assertTrue(new PluginNativeStorage(context, plugin).replaceManifest("quote", memento));
        assertTrue(manifest.exists());

        // Adding, destroying and then removing the plugin must run without throwing.
        cache.addHFCachePlugin(plugin);
        cache.destroy();
        cache.delHFCachePlugin(plugin);
    }

    @Test
    public void manifestWithErrorCodeFailsTheCheckAndFinishesIt() throws Exception {
        cache = new HFCache(context, "app", null);
        cache.setCheckUpdateListener(new Recorder());
        // A nonzero code in the manifest reply fails the check for the listed plugin with that
        // code and then finishes the check, all before parse returns.
        HFUpdateManager.getInstance().parse("{\"code\":500,\"plugins\":[{\"pluginId\":\"quote\"}]}",
                false, false, context, new CacheMemento(context, cache), null);
        assertEquals("[checkFailure quote 500, checkFinish]", events.toString());
    }

    @Test
    public void cachedFileTypeFollowsPathWithoutQuery() throws Exception {
        File css = folder.newFile("board.css");
        // The type comes from .css in the path, with the ?v=7 query ignored. An empty file is
        // enough.
        assertEquals("text/css", HFCache.readCachedFile("http://example.test/app/board.css?v=7", css, false, KEY).getMimeType());
    }

    @Test
    public void onlinePluginsLoadFromNetworkAndServeFetchedFilesFromOnlineCache() throws Exception {
        File online = new File(packages, "online/news");
        online.mkdirs();
        Files.write(new File(online, "index.html").toPath(), "news".getBytes("UTF-8"));
        Files.write(new File(online, "a.js").toPath(), "var a;".getBytes("UTF-8"));
        // Points online-plugin checks at this server. The finally block points them elsewhere
        // again, so later tests do not reach it.
        System.setProperty(PluginCacheManager.UPDATE_SERVER_PROPERTY, server.url() + "/manifest");
        try {
            cache = new HFCache(context, "app", null);
            web = new HFCacheWebView(context);
            web.setHFCache(cache);
            cache.checkOnlineUpdate();
            // Waits until the check has registered one online plugin.
            await(() -> cache.getOnlinePlugins().size() == 1);

            String page = server.url() + "/online/news/index.html";
            web.loadUrl(page);
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            assertEquals("var a;", request(server.url() + "/online/news/a.js"));
            // A different query still maps to the cached file, and the server saw a.js only once.
            assertEquals("var a;", request(server.url() + "/online/news/a.js?v=2"));
            assertEquals(1, server.hits.get("/online/news/a.js").get());

            cache.clearAllOnlinePlugins();
            assertTrue(cache.getOnlinePlugins().isEmpty());
        } finally {
            System.setProperty(PluginCacheManager.UPDATE_SERVER_PROPERTY, "http://127.0.0.1:9/manifest");
        }
    }

    @Test
    public void telLinksOpenTheDialer() {
        web = new HFCacheWebView(context);
        // tel: links are handled by the client, which starts a dial intent with the same URI
        // instead of loading the link.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }
}
