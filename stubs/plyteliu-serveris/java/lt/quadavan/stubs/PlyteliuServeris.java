/*
 * STAND-IN, not part of the app: the map tile server that `saltinis` names, for the tests and the
 * README's start command. It listens on this machine's loopback only, over https, with a
 * self-signed certificate (SAN dns:localhost, ip:127.0.0.1) made at the first start by the JDK's
 * keytool in a temp folder; the running JVM is then set to trust that certificate
 * (HttpsURLConnection's default socket factory). One certificate serves every server of the JVM.
 * Under Robolectric the run needs Conscrypt off (@ConscryptMode(OFF) or
 * -Drobolectric.conscryptMode=OFF): with Conscrypt as the first provider the JDK's TLS cannot start.
 *
 * GET /maps/ID/tiles/Z/X/Y.png   200 image/png: a 256×256 tile of one colour computed from z/x/y;
 *                                204 (no tile) wherever (x + y) % 5 == 4.
 * GET /maps/ID/tiles.json        200 {"tile_version": "..."}: "1" until versija(ID, ...) changes it.
 * anything else                  404.
 */
package lt.quadavan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PlyteliuServeris {

    private static final Pattern PLYTELE =
        Pattern.compile("^/maps/([^/]+)/tiles/(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final Pattern MANIFESTAS = Pattern.compile("^/maps/([^/]+)/tiles\\.json$");
    private static final String RAKTAI = "lt.quadavan.stubs.plyteliuServerioRaktai";
    private static final char[] SLAPTAZODIS = "plyteles".toCharArray();

    /** Veikiantys serveriai pagal prievadą. */
    private static final Map<Integer, PlyteliuServeris> veikiantys = new LinkedHashMap<>();

    private final HttpsServer serveris;
    private final ExecutorService gijos;
    private final Map<String, String> versijos = new ConcurrentHashMap<>();

    private PlyteliuServeris(int prievadas, SSLContext ssl) throws IOException {
        serveris = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), prievadas), 0);
        serveris.setHttpsConfigurator(new HttpsConfigurator(ssl));
        gijos = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "plyteliu-serveris");
            t.setDaemon(true);
            return t;
        });
        serveris.setExecutor(gijos);
        serveris.createContext("/", this::atsakyk);
        serveris.start();
    }

    /**
     * Paleidžia serverį prievade (0 — laisvame). Jau veikiantį tame prievade grąžina; su 0 — bet kurį
     * jau veikiantį.
     */
    public static synchronized PlyteliuServeris paleisk(int prievadas) {
        PlyteliuServeris s = prievadas == 0 ? veikiantys.values().stream().findFirst().orElse(null)
            : veikiantys.get(prievadas);
        if (s != null) return s;
        // Without it the JDK server's replies wait out TCP's delayed ACK (about 40 ms a tile).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        try {
            s = new PlyteliuServeris(prievadas, ssl());
        } catch (Exception e) {
            throw new IllegalStateException("Plytelių serveris nepasileido: " + e.getMessage(), e);
        }
        veikiantys.put(s.prievadas(), s);
        return s;
    }

    public int prievadas() {
        return serveris.getAddress().getPort();
    }

    public String saltinis(String zemelapis) {
        return "https://localhost:" + prievadas() + "/maps/" + zemelapis + "/tiles/{z}/{x}/{y}.png";
    }

    public void versija(String zemelapis, String versija) {
        versijos.put(zemelapis, versija);
    }

    public void stabdyk() {
        synchronized (PlyteliuServeris.class) {
            veikiantys.remove(prievadas(), this);
        }
        serveris.stop(0);
        gijos.shutdownNow();
    }

    // The key store lives as long as the JVM; its path is kept in a system property so that every
    // class loader of the JVM (Robolectric's too) shares the one certificate the JVM trusts.
    private static SSLContext ssl() throws Exception {
        String kelias = System.getProperty(RAKTAI);
        if (kelias == null || !new File(kelias).exists()) {
            File katalogas = Files.createTempDirectory("plyteliu-serveris").toFile();
            katalogas.deleteOnExit();
            File failas = new File(katalogas, "raktai.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "plyteles",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", failas.getPath(),
                "-storepass", new String(SLAPTAZODIS), "-keypass", new String(SLAPTAZODIS))
                .redirectErrorStream(true).start();
            byte[] isvestis = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool: " + new String(isvestis, StandardCharsets.UTF_8));
            failas.deleteOnExit();
            kelias = failas.getPath();
            System.setProperty(RAKTAI, kelias);
        }
        KeyStore raktai = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(kelias)) {
            raktai.load(in, SLAPTAZODIS);
        }
        KeyStore patikimi = KeyStore.getInstance("PKCS12");
        patikimi.load(null, null);
        patikimi.setCertificateEntry("plyteles", raktai.getCertificate("plyteles"));

        // SunJSSE is named because Robolectric may put another security provider first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(raktai, SLAPTAZODIS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(patikimi);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return ssl;
    }

    private void atsakyk(HttpExchange x) throws IOException {
        try {
            String kelias = x.getRequestURI().getPath();
            Matcher m = PLYTELE.matcher(kelias);
            if (m.matches()) {
                int z = Integer.parseInt(m.group(2));
                int px = Integer.parseInt(m.group(3));
                int py = Integer.parseInt(m.group(4));
                if ((px + py) % 5 == 4) {
                    x.sendResponseHeaders(204, -1);
                } else {
                    siusk(x, 200, "image/png", plytele(z, px, py));
                }
                return;
            }
            m = MANIFESTAS.matcher(kelias);
            if (m.matches()) {
                String v = versijos.getOrDefault(m.group(1), "1");
                siusk(x, 200, "application/json",
                    ("{\"tile_version\": \"" + v + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            x.sendResponseHeaders(404, -1);
        } finally {
            x.close();
        }
    }

    private static void siusk(HttpExchange x, int kodas, String tipas, byte[] d) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipas);
        x.sendResponseHeaders(kodas, d.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(d);
        }
    }

    /** Vienspalvė 256×256 PNG plytelė; spalva skaičiuojama iš z/x/y. */
    static byte[] plytele(int z, int x, int y) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage v = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int spalva = new Color((x * 37 + z * 11) & 0xff, (y * 53 + z * 7) & 0xff, (x + y + z * 29) & 0xff).getRGB();
        for (int i = 0; i < 256; i++) for (int j = 0; j < 256; j++) v.setRGB(i, j, spalva);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(v, "png", b);
        return b.toByteArray();
    }
}
