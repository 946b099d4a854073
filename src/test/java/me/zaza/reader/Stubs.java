/*
 * Points the app at the stand-in servers of stubs/ (README, "Stand-ins"): starts stubs/server.py on a
 * free port once per JVM, gives the JVM its proxy settings and makes the stand-ins' CA its trust, and makes the host's
 * network a validated internet network, as a device on Wi-Fi has. The app's code is not changed.
 */
package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class Stubs {
    private Stubs() {}

    /** Starts the stand-ins if this JVM has none yet, then reports a validated network to the app. */
    static void start() throws Exception {
        if (System.getProperty("https.proxyPort") == null) {
            // -Dstubs.port=P: the stand-ins already run there with --state target/stubs-P, and this
            // JVM is one more device of theirs.
            int port = Integer.getInteger("stubs.port", 0);
            if (port == 0) {
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                Process server = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(port),
                        "--state", "target/stubs-" + port)
                        .redirectError(new File("target/stubs-" + port + ".log")).start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (line == null || !line.startsWith("ready")) throw new IllegalStateException("stubs/server.py did not start");
            }
            File state = new File("target/stubs-" + port);
            // The JVM's default trust was read before this point, so the store is made the default here.
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(state, "truststore.p12"))) {
                store.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(port));
        }
        network(true);
    }

    /** Makes the host's network a Wi-Fi internet network, validated or not (as a captive or dropped one). */
    public static void network(boolean validated) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
