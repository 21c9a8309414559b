package tv.ixtavik.publisher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.service.PublisherService;
import tv.ixtavik.publisher.settings.ScreamConfiguration;

/**
 * Starts, once for the whole test run, a nats-server and the publisher service stand-in on free
 * loopback ports, and points the app's address settings at them. Each Robolectric sandbox has its
 * own copy of this class, so what all of them share is kept in the system properties.
 */
public final class Backend {

    public static int natsPort;

    private Backend() {
    }

    public static synchronized void start() throws Exception {
        // Robolectric resets no static fields of the app between tests.
        ReflectionHelpers.setStaticField(ScreamConfiguration.class, "screamConfiguration", null);
        // As on a device where the user has granted what PushStreamActivity asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        if (System.getProperty("publisher.loginUrl") != null) {
            natsPort = URI.create(System.getProperty("commentlib.serverUrl")).getPort();
            return;
        }
        natsPort = freePort();
        Process nats = new ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", String.valueOf(natsPort))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(nats::destroy));
        waitForPort(natsPort);
        String base = "http://127.0.0.1:" + startService(0);
        System.setProperty("publisher.accountInfo", base + "/v1/account/info");
        System.setProperty("publisher.activitieUrl", base + "/v1/activities");
        System.setProperty("publisher.subAccountUrl", base + "/v1/account/managers");
        System.setProperty("publisher.assetsHost", base);
        System.setProperty("publisher.mediaHost", base);
        System.setProperty("commentlib.serverUrl", "nats://127.0.0.1:" + natsPort);
        System.setProperty("commentlib.sendComment", base + "/activity/%d/setcomment");
        System.setProperty("publisher.loginUrl", base + "/session.php?a=ajaxGetToken");
    }

    /** Starts the service on the port (0 for a free one) and returns the port. */
    public static int startService(int port) throws IOException {
        PublisherService service = PublisherService.start(port, "stubs/data/publisher-data.json", "nats://127.0.0.1:" + natsPort);
        System.getProperties().put("test.stopService", (Runnable) service::stop);
        return service.port();
    }

    public static void stopService() {
        ((Runnable) System.getProperties().get("test.stopService")).run();
    }

    /** Runs the main looper, where loopj and Handler callbacks arrive, until the condition holds. */
    public static void loopUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void waitForPort(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
