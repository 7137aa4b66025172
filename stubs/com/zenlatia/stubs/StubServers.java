package com.zenlatia.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for every server the app calls (none can be reached here): one HTTPS server on
 * 127.0.0.1:443 that answers each host name the code uses, dispatching by host name to
 * AppApiStub (app REST API, portal API and static files), PlacesStub (place autocomplete and
 * details), SearchIndexStub (hosted search index) and TileStub (map tiles). The host names reach
 * this machine through the JVM hosts file stubs/hosts (-Djdk.net.hosts.file); the certificate,
 * made here at start, is trusted through the trust store file named by javax.net.ssl.trustStore.
 * Served by the JDK's HTTPS server (HTTP/1.1). State lives in memory, seeded from stubs/seed.json
 * (read from the working directory; -Dstubs.seed=FILE and -Dstubs.port=PORT change them).
 */
public class StubServers {
    static final String API = "api.hotelapp.example", PORTAL = "portal.hotelapp.example",
            STATIC = "static.hotelapp.example", MAPS = "maps.googleapis.com", TILES = "api.tiles.mapbox.com";
    /** The search client's hosts for the app id SearchHelper gives (reads go to the first ones). */
    static final List<String> SEARCH = Arrays.asList("YOUR_ALGOLIA_APP_ID-dsn.algolia.net",
            "YOUR_ALGOLIA_APP_ID.algolia.net", "YOUR_ALGOLIA_APP_ID-1.algolianet.com",
            "YOUR_ALGOLIA_APP_ID-2.algolianet.com", "YOUR_ALGOLIA_APP_ID-3.algolianet.com");
    static final int PORT = Integer.getInteger("stubs.port", 443);
    private static boolean retrofitDone;

    /** Starts the servers once per JVM (a system property marks it across class loaders). */
    public static synchronized void start() {
        retrofitCallbacksOnMainLooper();
        serve();
    }

    private static void serve() {
        try {
            if (System.getProperty("stubs.started") != null) return;
            JsonObject seed;
            try (Reader r = new InputStreamReader(new java.io.FileInputStream(
                    System.getProperty("stubs.seed", "stubs/seed.json")), StandardCharsets.UTF_8)) {
                seed = new JsonParser().parse(r).getAsJsonObject();
            }
            HeldCertificate.Builder b = new HeldCertificate.Builder().commonName(API);
            for (String h : new String[]{API, PORTAL, STATIC, MAPS, TILES}) b.addSubjectAlternativeName(h);
            for (String h : SEARCH) b.addSubjectAlternativeName(h);
            HeldCertificate cert = b.build();
            writeTrustStore(cert);
            trustSearchHosts(cert.certificate());

            final AppApiStub app = new AppApiStub(seed);
            final PlacesStub places = new PlacesStub(seed);
            final SearchIndexStub search = new SearchIndexStub(app);
            final TileStub tiles = new TileStub();
            HttpsServer server = null;
            for (int i = 0; server == null; i++) {
                try {
                    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
                } catch (java.net.BindException e) { // another run's stand-ins still hold the port
                    if (i == 360) throw e;
                    Thread.sleep(500);
                }
            }
            server.setHttpsConfigurator(new HttpsConfigurator(new SSLContext(new CurrentTls(new KeyManager[]{
                    new HandshakeCertificates.Builder().heldCertificate(cert).build().keyManager()}), null, "TLS") {
            }));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in servers");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", exchange -> {
                HttpCall r = new HttpCall(exchange);
                String host = r.getRequestUrl().host();
                MockResponse response;
                try {
                    if (host.equals(API) || host.equals(PORTAL) || host.equals(STATIC)) response = app.dispatch(host, r);
                    else if (host.equals(MAPS)) response = places.dispatch(r);
                    else if (host.equals(TILES)) response = tiles.dispatch(r);
                    else if (isSearchHost(host)) response = search.dispatch(r);
                    else response = new MockResponse().setResponseCode(404).setBody("no host " + host);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    response = new MockResponse().setResponseCode(500).setBody("{\"error\":\"" + e + "\"}");
                }
                send(exchange, response);
            });
            server.start();
            System.setProperty("stubs.started", String.valueOf(PORT));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /**
     * Robolectric puts Conscrypt first for each test, and the JDK's own TLS then fails on its EC
     * parameters: TLS here is made, at each connection, by Conscrypt while it is installed, else by
     * the JDK.
     */
    static final class CurrentTls extends SSLContextSpi {
        private final KeyManager[] keys;
        private Provider provider;
        private SSLContext context;

        CurrentTls(KeyManager[] keys) {
            this.keys = keys;
        }

        synchronized SSLContext current() {
            Provider p = Security.getProvider("Conscrypt");
            if (p == null) p = Security.getProvider("SunJSSE");
            if (p != provider) {
                try {
                    context = SSLContext.getInstance("TLS", p);
                    context.init(keys, null, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                provider = p;
            }
            return context;
        }

        @Override protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) {
        }

        @Override protected SSLSocketFactory engineGetSocketFactory() {
            return current().getSocketFactory();
        }

        @Override protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return current().getServerSocketFactory();
        }

        @Override protected SSLEngine engineCreateSSLEngine() {
            return current().createSSLEngine();
        }

        @Override protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return current().createSSLEngine(host, port);
        }

        @Override protected SSLSessionContext engineGetServerSessionContext() {
            return current().getServerSessionContext();
        }

        @Override protected SSLSessionContext engineGetClientSessionContext() {
            return current().getClientSessionContext();
        }
    }

    static boolean isSearchHost(String host) {
        for (String h : SEARCH) if (h.equalsIgnoreCase(host)) return true;
        return false;
    }

    static final class NoServerNameForSearchHosts extends SSLSocketFactory {
        private final CurrentTls tls;

        NoServerNameForSearchHosts(CurrentTls tls) {
            this.tls = tls;
        }

        private SSLSocketFactory d() {
            return tls.current().getSocketFactory();
        }

        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return d().createSocket(s, isSearchHost(host) ? null : host, port, autoClose);
        }

        @Override public String[] getDefaultCipherSuites() {
            return d().getDefaultCipherSuites();
        }

        @Override public String[] getSupportedCipherSuites() {
            return d().getSupportedCipherSuites();
        }

        @Override public Socket createSocket(String host, int port) throws IOException {
            return d().createSocket(host, port);
        }

        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return d().createSocket(host, port, local, localPort);
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return d().createSocket(host, port);
        }

        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return d().createSocket(host, port, local, localPort);
        }
    }

    /** The request as the stand-ins read it (host from the Host header). */
    static final class HttpCall {
        private final Headers headers;
        private final HttpUrl url;
        private final Buffer body = new Buffer();

        HttpCall(HttpExchange exchange) throws java.io.IOException {
            Headers.Builder h = new Headers.Builder();
            for (java.util.Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet())
                for (String v : e.getValue()) h.add(e.getKey(), v);
            headers = h.build();
            String host = headers.get("Host") == null ? "localhost" : headers.get("Host").replaceFirst(":\\d+$", "");
            url = HttpUrl.get("https://stand-in" + exchange.getRequestURI()).newBuilder().host(host).build();
            body.readFrom(exchange.getRequestBody());
        }

        String getHeader(String name) {
            return headers.get(name);
        }

        HttpUrl getRequestUrl() {
            return url;
        }

        Buffer getBody() {
            return body;
        }
    }

    private static void send(HttpExchange exchange, MockResponse response) throws java.io.IOException {
        Headers headers = response.getHeaders();
        for (int i = 0; i < headers.size(); i++)
            if (!headers.name(i).equalsIgnoreCase("Content-Length")) exchange.getResponseHeaders().add(headers.name(i), headers.value(i));
        byte[] bytes = response.getBody() == null ? new byte[0] : response.getBody().readByteArray();
        exchange.sendResponseHeaders(Integer.parseInt(response.getStatus().split(" ")[1]), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void writeTrustStore(HeldCertificate cert) throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            path = new File("target/stubs/truststore.p12").getAbsolutePath();
            System.setProperty("javax.net.ssl.trustStore", path);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("stubs", cert.certificate());
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, "changeit".toCharArray());
        }
    }

    /**
     * The search client (HttpsURLConnection) calls host names that hold "_", which are no valid TLS
     * server names: its TLS sockets to them are opened without a server name, and as the JDK's host
     * name check refuses such names before it reads the certificate, for those names only the
     * certificate presented must be this one.
     */
    private static void trustSearchHosts(final Certificate cert) {
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoServerNameForSearchHosts(new CurrentTls(null)));
        final HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                if (isSearchHost(host) && session.getPeerCertificates()[0].equals(cert)) return true;
            } catch (Exception ignored) {
            }
            return previous.verify(host, session);
        });
    }

    /**
     * Retrofit 2.9 posts callbacks to the main looper only when java.vm.name is "Dalvik" as its
     * Platform class loads; under Robolectric it is not, so set it for that moment (OkHttp's
     * Platform is loaded first so that it keeps its JVM platform). Done once per class loader, before
     * anything in it builds a Retrofit (the beacon-cloud tests share the app tests' class loader).
     */
    public static synchronized void retrofitCallbacksOnMainLooper() {
        if (retrofitDone) return;
        okhttp3.internal.platform.Platform.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, StubServers.class.getClassLoader());
            retrofitDone = true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Runs the stand-ins alone, e.g. to try them with curl --resolve NAME:443:127.0.0.1. */
    public static void main(String[] args) throws Exception {
        serve();
        System.out.println("stand-in servers on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
