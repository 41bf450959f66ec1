/*
 * Stand-in for the portal backend (a server that can't be had here): answers the VersionPrompt API
 * and serves the apk, over TLS as www.h5-portal.example on 127.0.0.1:443 (surefire's hosts file
 * points the name here). Its certificate is signed by a test CA that it writes into a trust store
 * and names in the javax.net.ssl.trustStore* properties.
 */
package portal;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class PortalBackend {
    public static final String HOST = "www.h5-portal.example";
    private static final String APK_PATH = "/download/ubtrip.apk";
    private static MockWebServer server;
    private static volatile String latestVersion;
    private static volatile String oldestAllowed;
    private static volatile byte[] apk;
    private static final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    private PortalBackend() {
    }

    /** Serves as a backend whose newest version is latest, that still allows oldestAllowed and later, with that apk. */
    public static synchronized void serve(String latest, String oldest, byte[] apkBytes) throws Exception {
        latestVersion = latest;
        oldestAllowed = oldest;
        apk = apkBytes;
        answers.clear();
        if (server != null) {
            return;
        }
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).signedBy(ca).build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("portal-ca", ca.certificate());
        File file = File.createTempFile("portal-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                MockResponse answer = answers.get(path.substring(path.lastIndexOf('/') + 1));
                if (answer != null) {
                    return answer;
                }
                if (path.endsWith("/VersionPrompt")) {
                    return versionPrompt(form(request.getBody().readUtf8()));
                }
                if (path.equals(APK_PATH)) {
                    return new MockResponse().setBody(new Buffer().write(apk));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Answers requests for the file name ("VersionPrompt" or "ubtrip.apk") with answer until the next serve. */
    public static void answer(String name, MockResponse answer) {
        answers.put(name, answer);
    }

    private static MockResponse versionPrompt(Map<String, String> form) {
        String version = form.get("Version");
        JsonObject json = new JsonObject();
        boolean newer = compare(version, latestVersion) < 0;
        json.addProperty("Success", true);
        json.addProperty("IsShowVersionPrompt", newer);
        json.addProperty("IsForced", compare(version, oldestAllowed) < 0);
        json.addProperty("PromptInfo", newer ? "发现新版本 " + latestVersion : "");
        json.addProperty("DownloadUrl", "https://" + HOST + APK_PATH);
        return new MockResponse().setBody(json.toString());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Compares versions such as "V1.0.0" part by part. */
    private static int compare(String a, String b) {
        String[] x = a.replaceFirst("^[Vv]", "").split("\\.");
        String[] y = b.replaceFirst("^[Vv]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
