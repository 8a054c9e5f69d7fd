// Replacement for the remote weather servers (xml.buienradar.nl, api.buienradar.nl, www.knmi.nl,
// cdn.knmi.nl), which can't be reached here: an HTTPS server on loopback port 443 that answers a
// request for host H and path P with the file data/H/P beside this folder (data/H/P/index for a
// path ending in /), 404 for anything else and 503 while it is down, each after a remote server's
// latency. The JVM reaches it through the hosts file and the trust store that surefire's argLine
// names.
package nl.jalsatia.weather.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WeatherServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * A remote server's answer takes this long, which gives the screens time for their first layout
     * before a download arrives, as on a device.
     */
    private static final long LATENCY_MS = 200;
    private static HttpsServer server;
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static volatile boolean down;

    /** The access log: each request's host, path and query, in the order they came. */
    public static List<String> requests() {
        return requests;
    }

    /** While down, the server answers each request with 503 Service Unavailable. */
    public static void setDown(boolean down) {
        WeatherServer.down = down;
    }

    /** The folder whose subfolders are the hosts. */
    public static File data() {
        return new File(System.getProperty("weather.server"), "data");
    }

    /** Starts the server once in this JVM and puts today's snow chart in place. */
    public static synchronized void start() throws Exception {
        placeTodaysSnowChart();
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("weather.server.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException alreadyServing) {
            // Another class loader of this JVM (a second Robolectric sandbox) serves already.
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(LATENCY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            requests.add(host + exchange.getRequestURI());
            File file = new File(new File(data(), host), path.endsWith("/") ? path + "index" : path);
            if (down) {
                exchange.sendResponseHeaders(503, -1);
            } else if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The snow chart's name carries the date: serves snow-chart.png under today's name. */
    public static File placeTodaysSnowChart() throws Exception {
        File chart = todaysSnowChart();
        chart.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("weather.server"), "snow-chart.png").toPath(), chart.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return chart;
    }

    public static File todaysSnowChart() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        return new File(data(), "cdn.knmi.nl/knmi/map/page/klimatologie/geografische-overzichten/sx/sx" + today + ".png");
    }
}
