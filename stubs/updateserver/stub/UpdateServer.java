/*
 * Stand-in for the offline page packages' update server (not available here): a small working
 * server on loopback, run on its own with
 *   java stubs/updateserver/stub/UpdateServer.java <folder> [port]
 * and started in-process by the tests. The folder holds the packages, named
 * <pluginId>-<version>.zip (whole) or <pluginId>-<version>-inc.zip (incremental), with integer
 * versions, and online/<pluginId>/... the files of each online plugin.
 *
 * POST /manifest with a FetchManifest answers {"code":0,"plugins":[...]}: for each plugin asked,
 * its newest package (version, download URL, short MD5 and size of the zip, and the short MD5 of
 * each file of that version as pluginFiles: an incremental package's entries over the files of
 * the version before it) with code 0, code 21 when the asked version is current, 404 when
 * there is no package; a request that asks for no plugin gets the online plugins instead.
 * GET /packages/<zip> and GET /online/<pluginId>/<path> serve the files.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateServer implements AutoCloseable {

    private static final Pattern PLUGIN = Pattern.compile("\\{[^{}]*\"pluginId\"\\s*:\\s*\"([^\"]*)\"[^{}]*\\}");
    private static final Pattern VERSION = Pattern.compile("\"pluginVersion\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PACKAGE = Pattern.compile("(.+)-(\\d+)(-inc)?\\.zip");

    private final File folder;
    private final HttpServer server;
    /** Requests served, by path. */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public UpdateServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        byte[] body;
        int status = 200;
        try {
            if (path.startsWith("/packages/") || path.startsWith("/online/")) {
                File file = new File(folder, path.startsWith("/online/") ? path : path.substring("/packages/".length()));
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else if ("POST".equals(exchange.getRequestMethod())) {
                body = answer(new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
            } else {
                status = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String request) throws Exception {
        StringBuilder plugins = new StringBuilder();
        Matcher asked = PLUGIN.matcher(request);
        while (asked.find()) {
            Matcher version = VERSION.matcher(asked.group());
            append(plugins, packageInfo(asked.group(1), version.find() ? version.group(1) : "0"));
        }
        if (plugins.length() == 0) {
            File[] online = new File(folder, "online").listFiles();
            for (File dir : online == null ? new File[0] : online) {
                append(plugins, "{\"pluginId\":\"" + dir.getName() + "\",\"version\":\"1\",\"schemeName\":\""
                        + dir.getName() + "\",\"code\":0,\"useOnline\":true,\"hostUrl\":\"" + url() + "/online/"
                        + dir.getName() + "/\",\"pluginFiles\":{" + folderFiles(dir, "") + "}}");
            }
        }
        return "{\"code\":0,\"plugins\":[" + plugins + "]}";
    }

    private static void append(StringBuilder list, String item) {
        list.append(list.length() == 0 ? "" : ",").append(item);
    }

    private String packageInfo(String pluginId, String askedVersion) throws Exception {
        TreeMap<Integer, File> packages = new TreeMap<>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = PACKAGE.matcher(file.getName());
            if (m.matches() && m.group(1).equals(pluginId)) {
                packages.put(Integer.parseInt(m.group(2)), file);
            }
        }
        if (packages.isEmpty()) {
            return "{\"pluginId\":\"" + pluginId + "\",\"code\":404,\"pluginFiles\":{}}";
        }
        int newestVersion = packages.lastKey();
        File newest = packages.lastEntry().getValue();
        if (Integer.parseInt(askedVersion) >= newestVersion) {
            return "{\"pluginId\":\"" + pluginId + "\",\"version\":\"" + askedVersion + "\",\"code\":21}";
        }
        Map<String, String> versionFiles = new LinkedHashMap<>();
        for (File file : packages.values()) {
            if (!file.getName().endsWith("-inc.zip")) {
                versionFiles.clear();
            }
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        versionFiles.put(entry.getName(), shortMd5(readAll(zip)));
                    }
                }
            }
        }
        StringBuilder entries = new StringBuilder();
        for (Map.Entry<String, String> file : versionFiles.entrySet()) {
            append(entries, "\"" + file.getKey() + "\":\"" + file.getValue() + "\"");
        }
        return "{\"pluginId\":\"" + pluginId + "\",\"version\":\"" + newestVersion + "\",\"schemeName\":\"" + pluginId
                + "\",\"code\":0,\"downloadUrl\":\"" + url() + "/packages/" + newest.getName() + "\",\"fileSize\":"
                + newest.length() + ",\"md5\":\"" + shortMd5(Files.readAllBytes(newest.toPath()))
                + "\",\"needsUnzip\":true,\"incremental\":" + newest.getName().endsWith("-inc.zip")
                + ",\"updateType\":0,\"pluginFiles\":{" + entries + "}}";
    }

    private static String folderFiles(File dir, String prefix) throws Exception {
        StringBuilder files = new StringBuilder();
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                append(files, folderFiles(child, prefix + child.getName() + "/"));
            } else {
                append(files, "\"" + prefix + child.getName() + "\":\"" + shortMd5(Files.readAllBytes(child.toPath())) + "\"");
            }
        }
        return files.toString().replaceAll(",,+", ",").replaceAll("^,|,$", "");
    }

    /** The 16 middle hex digits of the MD5, as the app's MD5Coder.shortMd5 gives them. */
    public static String shortMd5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.substring(8, 24);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("update server: " + server.url() + "/manifest");
    }
}
