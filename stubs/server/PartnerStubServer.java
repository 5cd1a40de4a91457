// Local replacement for the servers this app calls and that can't be had here (the cloud backend,
// the update server and the venue search). Run: java stubs/server/PartnerStubServer.java [port] [runDir]
// It makes a self-signed certificate for localhost at start (keytool), serves HTTPS on 127.0.0.1,
// writes runDir/server.pid and runDir/truststore.p12 (password "changeit"), and prints each request.
//   /api/v1/health, POST /api/v1/admin/partners/duty, POST /api/v1/admin/bookings/status (400 for a
//       blank partner_id or booking_id)
//   GET /api/v1/updates/buddy/latest  - the update manifest for the APK below
//   GET /downloads/heybuddy-partner-<code>.apk[?kbps=N] - an APK file made at start (Range requests
//       honoured; kbps paces the body at N KB a second, to try a pause while it is still sending)
//   GET /venues/api/?q=&lat=&lon=&limit= - venues.tsv entries whose name holds q, nearest first
//   GET /stub/requests - the POST and download requests recorded so far, one JSON object a line
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PartnerStubServer {
    static final String PASSWORD = "changeit";
    static final int APK_VERSION_CODE = 14;
    static final List<String> recorded = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path here = Paths.get("stubs/server");
        Path runDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/run").toAbsolutePath();
        Files.createDirectories(runDir);
        SSLContext ssl = makeCertificate(runDir);
        Path apk = makeApk(runDir);
        byte[] apkBytes = Files.readAllBytes(apk);
        String apkSha = sha256(apkBytes);
        List<String[]> venues = new ArrayList<>();
        for (String line : Files.readAllLines(here.resolve("venues.tsv"))) {
            if (!line.isBlank() && !line.startsWith("#")) venues.add(line.split("\t"));
        }
        String base = "https://localhost:" + port;

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/health", ex -> send(ex, 200, "{\"status\":\"UP\"}"));
        server.createContext("/api/v1/admin/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, "{\"error\":\"POST only\"}"); return; }
            if (body.matches("(?s).*\"(partner|booking)_id\":\"\".*")) { send(ex, 400, "{\"error\":\"id required\"}"); return; }
            String entry = "{\"path\":\"" + ex.getRequestURI().getPath() + "\",\"body\":" + (body.isBlank() ? "null" : body) + "}";
            recorded.add(entry);
            System.out.println("REQUEST " + entry);
            send(ex, 200, "{\"received\":true,\"count\":" + recorded.size() + "}");
        });
        server.createContext("/stub/requests", ex -> send(ex, 200, String.join("\n", recorded)));
        server.createContext("/api/v1/updates/buddy/latest", ex -> send(ex, 200, "{"
                + "\"latest_version_name\":\"1.3.0\",\"latest_version_code\":" + APK_VERSION_CODE + ","
                + "\"min_supported_version_code\":1,\"mandatory\":false,"
                + "\"apk_url\":\"" + base + "/downloads/" + apk.getFileName() + "\","
                + "\"apk_size_bytes\":" + apkBytes.length + ",\"sha256\":\"" + apkSha + "\","
                + "\"release_notes\":[\"Faster offer radar\",\"Clearer session steps\"]}"));
        server.createContext("/downloads/", ex -> {
            if (!ex.getRequestURI().getPath().endsWith("/" + apk.getFileName())) { send(ex, 404, "not found"); return; }
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0;
            // Only the start of a bytes=N- range is read, and the body always runs to the end of
            // the file. So bytes=100-199 gets everything from byte 100 on, unlike an HTTP range
            // request, which would answer with just those 100 bytes.
            if (range != null && range.startsWith("bytes=")) from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            String entry = "{\"path\":\"" + ex.getRequestURI().getPath() + "\",\"from\":" + from + "}";
            recorded.add(entry);
            System.out.println("REQUEST " + entry);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apkBytes.length - 1) + "/" + apkBytes.length);
            ex.sendResponseHeaders(from > 0 ? 206 : 200, apkBytes.length - from);
            int kbps = Integer.parseInt(query(ex.getRequestURI().getRawQuery()).getOrDefault("kbps", "0"));
            int step = kbps > 0 ? kbps * 1024 / 10 : apkBytes.length;
            try (OutputStream out = ex.getResponseBody()) {
                for (int at = from; at < apkBytes.length; at += step) {
                    out.write(apkBytes, at, Math.min(step, apkBytes.length - at));
                    out.flush();
                    if (kbps > 0) java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
                }
            }
        });
        server.createContext("/venues/api/", ex -> {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String term = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            double lat = Double.parseDouble(q.getOrDefault("lat", "0")), lon = Double.parseDouble(q.getOrDefault("lon", "0"));
            int limit = Integer.parseInt(q.getOrDefault("limit", "5"));
            StringJoiner features = new StringJoiner(",");
            venues.stream()
                    .filter(v -> v[0].toLowerCase(Locale.ROOT).contains(term))
                    .sorted(Comparator.comparingDouble(v -> km(lat, lon, Double.parseDouble(v[3]), Double.parseDouble(v[4]))))
                    .limit(limit)
                    .forEach(v -> features.add("{\"type\":\"Feature\",\"properties\":{\"name\":\"" + v[0] + "\",\"district\":\"" + v[1]
                            + "\",\"city\":\"" + v[2] + "\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + v[4] + "," + v[3] + "]}}"));
            send(ex, 200, "{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}");
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // a paced download blocks no other request
        server.start();
        Files.writeString(runDir.resolve("server.pid"), Long.toString(ProcessHandle.current().pid()));
        System.out.println("Stub server on " + base + " (trust " + runDir.resolve("truststore.p12") + ")");
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** A new key and self-signed certificate for localhost, and a trust store holding the certificate. */
    static SSLContext makeCertificate(Path runDir) throws Exception {
        Path keys = runDir.resolve("server.p12"), cert = runDir.resolve("server.cer"), trust = runDir.resolve("truststore.p12");
        for (Path p : List.of(keys, cert, trust)) Files.deleteIfExists(p);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keys.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + out);
    }

    /** An APK-shaped zip for version APK_VERSION_CODE, 256 KiB so the download shows progress. */
    static Path makeApk(Path runDir) throws Exception {
        Path apk = runDir.resolve("heybuddy-partner-" + APK_VERSION_CODE + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.aistudio.heybuddypartner.rqmxtv\" android:versionCode=\"" + APK_VERSION_CODE + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] block = new byte[256 * 1024];
            new Random(APK_VERSION_CODE).nextBytes(block);
            zip.write(block);
        }
        return apk;
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
