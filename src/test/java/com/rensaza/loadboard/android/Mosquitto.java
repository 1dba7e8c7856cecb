package com.rensaza.loadboard.android;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Debian's mosquitto on 127.0.0.1, TLS only, requiring a client certificate signed by a CA made
 * here with openssl. The app's keystore ({@code client.p12}, sent as certificateP12)
 * holds the client's key entry and the CA as a trusted entry, which is how the app trusts the
 * broker. By hand: {@code java -cp target/test-classes com.rensaza.loadboard.android.Mosquitto
 * DIR PORT} writes the files and prints the commands.
 */
public class Mosquitto implements Closeable {
    /** the keystore password MqttCertUtil uses */
    public static final String PASSWORD = "KEY_STORE_PASSWORD_PLACEHOLDER";
    /**
     * This array serves both as the subscriber's topic list and as the pubs list in settings, so
     * the two stay in step.
     */
    public static final String[] TOPICS = {"trucks/driver1/location", "fleet/location"};
    /**
     * Shared by every broker in the JVM and set by files() or by main; the shutdown hook deletes
     * the folder but leaves the field set.
     */
    private static Path files;

    public final int port;
    private final Process process;
    /**
     * The broker's stdout and stderr go into one file, which is read for the start-up error
     * message and for counting disconnects.
     */
    private final File log;
    /**
     * These subscribers are closed together with the broker, and the list's size gives each new
     * subscriber its client id.
     */
    private final List<Subscriber> subscribers = new ArrayList<>();

    /** Starts the broker and waits (at most 10 s) until it listens. */
    public Mosquitto(int port) throws Exception {
        this.port = port;
        Path dir = files();
        Path conf = writeConf(dir, port);
        log = dir.resolve("mosquitto-" + port + ".log").toFile();
        // The Debian path is used when it exists, otherwise whatever mosquitto is found on PATH.
        String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        process = new ProcessBuilder(binary, "-c", conf.toString()).redirectErrorStream(true)
                .redirectOutput(log).start();
        // A successful TCP connect means the listener is up; try-with-resources closes the probe
        // socket and the constructor returns.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException notYet) {
                // If the process has already exited, or 10 s have passed, close() stops the
                // process and the log text goes into the exception.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    close();
                    throw new IllegalStateException("mosquitto did not start: "
                            + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(100);
            }
        }
    }

    /** Waits (at most 10 s) until the client with this id has disconnected from the broker n times. */
    public void awaitDisconnects(String clientId, int n) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // split with limit -1 keeps trailing empty parts, so k occurrences give k+1 parts and the
        // loop runs while fewer than n have appeared; with n = 2 it waits for the second one.
        // After 10 s it returns without an error.
        while (new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .split("Client " + clientId + " disconnected", -1).length <= n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed before returning so the
     * broker can bind that port.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The settings JavaScript gives startTracking for a broker on this port, as JSON. */
    public static String settings(int port) throws Exception {
        // files() makes the keystore on first use, and its bytes travel inside the JSON as base64.
        String certificateP12 = Base64.getEncoder().encodeToString(Files.readAllBytes(files().resolve("client.p12")));
        return "{\"truckTracking\": {\"host\": \"127.0.0.1\", \"port\": " + port + ", \"tls\": true, \"clean\": true,"
                + " \"retain\": false, \"qos\": 1, \"pubs\": [\"" + String.join("\", \"", TOPICS) + "\"],"
                + " \"clientCertificate\": {\"certificateP12\": \"" + certificateP12 + "\"}}}";
    }

    /** Every message published to these topics from now on, as "topic payload". */
    public BlockingQueue<String> subscribe(String... topics) throws Exception {
        // Ids run subscriber0, subscriber1 and so on, per broker, so two subscribers on one broker
        // never share a client id.
        Subscriber subscriber = new Subscriber(port, "subscriber" + subscribers.size(), topics);
        subscribers.add(subscriber);
        // paho's callback thread fills the queue, and callers poll it with a timeout.
        return subscriber.received;
    }

    @Override
    public void close() {
        for (Subscriber subscriber : subscribers) {
            subscriber.close();
        }
        // destroy asks the process to end; if it has not exited within 5 s it is killed and waited
        // on for up to 5 s more. An interrupt is set on the thread again instead of being thrown,
        // because close() declares no checked exception.
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The certificates, made once per run in a new temporary folder. */
    static synchronized Path files() throws Exception {
        // synchronized together with the null check runs the openssl work once per JVM, even when
        // several threads call this.
        if (files == null) {
            files = makeFiles(Files.createTempDirectory("mosquitto"));
            // The hook deletes the folder's files, then the folder itself; it does not go into
            // subfolders, and none are made here.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                for (File file : files.toFile().listFiles()) {
                    file.delete();
                }
                files.toFile().delete();
            }));
        }
        return files;
    }

    static Path makeFiles(Path dir) throws Exception {
        // mosquitto started as root reads its files as user mosquitto: a folder and a key all can read
        dir.toFile().setReadable(true, false);
        dir.toFile().setExecutable(true, false);
        // Without -CA this makes the self-signed CA, writing ca.key and ca.pem into dir.
        openssl(dir, "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=loadboard test ca");
        openssl(dir, "-CA", "ca.pem", "-CAkey", "ca.key", "-keyout", "server.key", "-out", "server.pem", "-subj", "/CN=server",
                "-addext", "basicConstraints=CA:FALSE", "-addext", "subjectAltName=IP:127.0.0.1");
        dir.resolve("server.key").toFile().setReadable(true, false);
        // The CA also signs the client certificate, which is marked for client authentication and
        // is what the broker's require_certificate asks for.
        openssl(dir, "-CA", "ca.pem", "-CAkey", "ca.key", "-keyout", "client.key", "-out", "client.pem", "-subj", "/CN=client",
                "-addext", "basicConstraints=CA:FALSE", "-addext", "extendedKeyUsage=clientAuth");
        // the app's keystore: the client's key entry with its chain, and the CA as a trusted entry
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        Certificate ca = x509.generateCertificate(Files.newInputStream(dir.resolve("ca.pem")));
        Certificate client = x509.generateCertificate(Files.newInputStream(dir.resolve("client.pem")));
        // The key file is PEM text: the regex strips the BEGIN and END lines, and the MIME decoder
        // skips the line breaks, which leaves the PKCS8 DER the EC key factory reads.
        String pem = new String(Files.readAllBytes(dir.resolve("client.key")), StandardCharsets.US_ASCII);
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty keystore; entries can only be set after a load.
        keyStore.load(null, null);
        // The chain is client first, then the CA, and the key shares the store password, which
        // sslContext relies on when it passes PASSWORD to the KeyManagerFactory.
        keyStore.setKeyEntry("client", key, PASSWORD.toCharArray(), new Certificate[]{client, ca});
        // TrustManagerFactory.init(keyStore) picks up this trusted CA entry, and that is how a
        // client holding this store accepts the broker's certificate.
        keyStore.setCertificateEntry("ca", ca);
        try (OutputStream out = Files.newOutputStream(dir.resolve("client.p12"))) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        return dir;
    }

    /** A new P-256 key and its certificate, self-signed or signed by -CA, valid 30 days. */
    private static void openssl(Path dir, String... args) throws Exception {
        // Each call runs openssl req -x509 with a new unencrypted P-256 key valid for 30 days;
        // args add the output names and subject, and -CA options for a signed certificate.
        List<String> command = new ArrayList<>(Arrays.asList("openssl", "req", "-x509", "-newkey", "ec",
                "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-days", "30"));
        command.addAll(Arrays.asList(args));
        Process openssl = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so openssl cannot stall on a full pipe;
        // stderr is merged into it for the error text.
        String output = new String(openssl.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On a timeout the exit value is never read, because || stops early; a timeout or a
        // nonzero exit throws with the full command and its output.
        if (!openssl.waitFor(30, TimeUnit.SECONDS) || openssl.exitValue() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    private static Path writeConf(Path dir, int port) throws IOException {
        Path conf = dir.resolve("mosquitto-" + port + ".conf");
        String text = "per_listener_settings false\n"
                + "allow_anonymous true\n"
                + "persistence false\n"
                + "listener " + port + " 127.0.0.1\n"
                + "cafile " + dir.resolve("ca.pem") + "\n"
                + "certfile " + dir.resolve("server.pem") + "\n"
                + "keyfile " + dir.resolve("server.key") + "\n"
                + "require_certificate true\n";
        Files.write(conf, text.getBytes(StandardCharsets.UTF_8));
        return conf;
    }

    /** A paho client with the app's keystore (kept apart, so main runs without paho). */
    private static class Subscriber implements MqttCallback {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final MqttClient client;

        Subscriber(int port, String id, String... topics) throws Exception {
            // MemoryPersistence keeps paho's in-flight state in memory, so the client writes
            // nothing to disk.
            client = new MqttClient("ssl://127.0.0.1:" + port, id, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            // The socket factory built from the app's keystore presents the client certificate and
            // trusts the CA, which the broker's TLS settings require.
            options.setSocketFactory(sslContext().getSocketFactory());
            options.setConnectionTimeout(10);
            client.connect(options);
            for (String topic : topics) {
                // Subscriptions use QoS 1, the same level the app's settings publish with.
                client.subscribe(topic, 1);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The space between topic and payload is where the tests split each entry; the payload
            // is decoded as UTF-8.
            received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8));
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        void close() {
            try {
                // The disconnect is forced with 1 s to quiesce and a 1 s timeout; any failure is
                // ignored because the broker is stopped right after.
                client.disconnectForcibly(1000, 1000);
                client.close();
            } catch (Exception ignored) {
                // the broker goes away anyway
            }
        }

        private static SSLContext sslContext() throws Exception {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(files().resolve("client.p12").toFile())) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same keystore serves as the trust store, and its CA entry is what lets the
            // broker's certificate pass.
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        }
    }

    /** By hand, for the start: makes the files in DIR, a broker configuration for PORT, and prints the commands. */
    public static void main(String[] args) throws Exception {
        // args[0] is the folder and args[1] the port.
        Path dir = Paths.get(args[0]).toAbsolutePath();
        Files.createDirectories(dir);
        // Setting the shared field directly makes settings() below read client.p12 from this
        // folder and not from a temporary one.
        files = makeFiles(dir);
        int port = Integer.parseInt(args[1]);
        Path conf = writeConf(dir, port);
        // The line wraps the settings JSON in a bridge call with device id android1 and driver
        // driver1.
        Files.write(dir.resolve("startTracking.txt"), ("LocationListenerBridge.startTracking [\"android1\", " + settings(port)
                + ", \"driver1\"]\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("broker:     mosquitto -c " + conf);
        System.out.println("subscriber: mosquitto_sub -h 127.0.0.1 -p " + port + " --cafile " + dir.resolve("ca.pem")
                + " --cert " + dir.resolve("client.pem") + " --key " + dir.resolve("client.key") + " -t '#' -v");
        System.out.println("start line: " + dir.resolve("startTracking.txt"));
    }
}
