package com.lanteza.meter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts stubs/server/meter_server.py on a free port with a temp data dir, trusts its certificate
 * and points the app's "serverHost" setting at it; startActivitySite does the same for the activity
 * site's stand-in and "stravaHost". Not a test.
 */
final class StandInServer {
    static String host;
    static String siteHost;
    static File data;

    /** Starts the server once per JVM; call before the app first reaches the network. */
    static synchronized void start() throws Exception {
        // A null host means the server is not running yet. Later calls only rewrite the
        // preference, since each test's app starts with fresh preferences.
        if (host == null) {
            data = Files.createTempDirectory("meter-server").toFile();
            // data must be set first, because run hands the directory to the script.
            int port = run("meter_server.py");
            // The app's start has made its SSL context already, so the truststore is handed on here.
            KeyStore trust = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(new File(data, "truststore.jks"))) {
                trust.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            // This changes every HttpsURLConnection opened afterwards in this JVM, call()
            // included. The store is read from the data dir the script fills.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            host = "localhost:" + port;
        }
        // commit rather than apply, so the host is stored before the caller's next step reads it.
        AppUtils.getPreferences().edit().putString("serverHost", host).commit();
    }

    /**
     * Starts stubs/server/activity_site.py once beside the server, on its data and certificate, and
     * points the app's "stravaHost" setting at it.
     */
    static synchronized void startActivitySite() throws Exception {
        // start comes first: the site shares the server's data dir and certificate trust, and run
        // needs data set.
        start();
        if (siteHost == null) siteHost = "localhost:" + run("activity_site.py");
        AppUtils.getPreferences().edit().putString("stravaHost", siteHost).commit();
    }

    /** Starts the script on a free port with the data dir, waits until it listens; its port. */
    private static int run(String script) throws Exception {
        int port;
        // Port 0 asks the OS for a free port; the socket is closed so the script can bind that
        // port itself.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        Process started = new ProcessBuilder("python3", "stubs/server/" + script, "--port", "" + port,
            "--data", data.getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream()));
        String line = out.readLine();
        // The script's first output line must start with "listening". Any other line, or end of
        // output, fails with that line.
        if (line == null || !line.startsWith("listening")) throw new IllegalStateException(script + ": " + line);
        // The rest of the output is drained on its own thread so the script never stalls on a full
        // pipe; each line is prefixed with the script name.
        new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) System.out.println(script + ": " + l); } catch (Exception e) { } }).start();
        // The scripts are only destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        return port;
    }

    /** A GET or (with a body) a JSON POST to the server; the reply text. */
    static String call(String path, String json) throws Exception {
        // Needs start to have set host. The HTTPS connection uses the default socket factory set
        // there.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + path).openConnection();
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        // A status of 400 or above makes getInputStream throw rather than return the reply text.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until done says so, up to 20 s. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds with 50 ms sleeps give the 20 s bound, plus the time the idling itself takes.
        // done is checked once more after the loop.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
