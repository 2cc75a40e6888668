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
 * and points the app's "serverHost" setting at it. Not a test.
 */
final class StandInServer {
    static String host;
    static File data;
    private static Process process;

    /** Starts the server once per JVM; call before the app first reaches the network. */
    static synchronized void start() throws Exception {
        if (process == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
            data = Files.createTempDirectory("meter-server").toFile();
            process = new ProcessBuilder("python3", "stubs/server/meter_server.py", "--port", "" + port,
                "--data", data.getPath()).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            if (line == null || !line.startsWith("listening")) throw new IllegalStateException("server: " + line);
            new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) System.out.println("server: " + l); } catch (Exception e) { } }).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // The app's start has made its SSL context already, so the truststore is handed on here.
            KeyStore trust = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(new File(data, "truststore.jks"))) {
                trust.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            host = "localhost:" + port;
        }
        AppUtils.getPreferences().edit().putString("serverHost", host).commit();
    }

    /** A GET or (with a body) a JSON POST to the server; the reply text. */
    static String call(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + path).openConnection();
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until done says so, up to 20 s. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
