package standin.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import cn.melmevio.leadeepAI.bluetooth.RequestNetworkCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import standin.recorder.Recorder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the recorder's Wi-Fi hotspot: its TCP side on this machine, data port 3005 and
 * command port 3006 on 127.0.0.1 (the app reaches it through the system property
 * cn.melmevio.leadeepAI.deviceHost), serving the recordings of the recorder stand-in. The ports are
 * open only while the recorder has its Wi-Fi on. Commands arrive as hex text
 * ("04 05 61 2e 61 73 72"); replies go back as raw bytes. An upload request
 * 04 &lt;length&gt; &lt;name&gt; is answered 04 00 for an unknown recording, else 04 01, the
 * recording's bytes on the data port a chunk at a time, and 04 02. It also plays the phone joining
 * the hotspot: while the hotspot is up, each network request WifiTransferManager makes is answered
 * with onAvailable.
 */
public final class WifiDevice implements Closeable {
    public static final int CHUNK = 4096;
    /** Pause between chunks, so that a transfer takes a while, as over the air. */
    public static final long PACE_MS = 5L;
    /** Each Robolectric sandbox loads its own copy of this class; the system properties are shared. */
    public static final String RUNNING = "standin.wifi.WifiDevice";

    public final Recorder recorder;
    public final Set<ConnectivityManager.NetworkCallback> joined = new HashSet<>();
    public final Handler main = new Handler(Looper.getMainLooper());
    public final Runnable tick = this::tick;
    /** Server and client sockets of the hotspot while it is up. */
    public final List<Closeable> sockets = new ArrayList<>();
    public volatile Socket data;
    public volatile boolean up;

    /** Starts the recorder's hotspot side, replacing the one an earlier run left. */
    public static synchronized WifiDevice start(Recorder recorder) {
        Object earlier = System.getProperties().get(RUNNING);
        if (earlier instanceof Closeable) {
            try {
                ((Closeable) earlier).close();
            } catch (IOException e) {
                // Its sockets are gone already.
            }
        }
        WifiDevice device = new WifiDevice(recorder);
        System.getProperties().put(RUNNING, device);
        return device;
    }

    public WifiDevice(Recorder recorder) {
        this.recorder = recorder;
        main.post(tick);
    }

    @Override
    public void close() {
        main.removeCallbacks(tick);
        down();
    }

    /** Follows the recorder's Wi-Fi switch and lets the phone join once the hotspot is up. */
    private void tick() {
        if (recorder.wifiOn && !up) {
            try {
                listen();
            } catch (IOException e) {
                // Another run on this machine holds the ports: tried again on the next tick.
                down();
            }
        } else if (!recorder.wifiOn && up) {
            down();
        }
        if (up) {
            ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
                if (callback instanceof RequestNetworkCallback && joined.add(callback)) {
                    // Each callback that joins gets a network whose id is its place in joining
                    // order (1 for the first, 2 for the next), unlike Android, which passes the
                    // network the system actually brought up. Callbacks that are not
                    // RequestNetworkCallback never hear of the hotspot here.
                    callback.onAvailable(ShadowNetwork.newInstance(joined.size()));
                }
            }
        }
        main.postDelayed(tick, 50L);
    }

    private synchronized void listen() throws IOException {
        ServerSocket dataServer = bind(3005);
        ServerSocket commandServer = bind(3006);
        up = true;
        background(() -> {
            while (up) {
                data = keep(dataServer.accept());
            }
        });
        background(() -> {
            while (up) {
                Socket socket = keep(commandServer.accept());
                background(() -> serveCommands(socket));
            }
        });
    }

    private synchronized ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        sockets.add(server);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        return server;
    }

    private synchronized Socket keep(Socket socket) {
        sockets.add(socket);
        return socket;
    }

    private synchronized void down() {
        // Taking the hotspot down sends no onLost to the callbacks that joined, unlike Android,
        // which calls onLost when a requested network goes away. The joined set also keeps those
        // callbacks, so once the hotspot is back up they get no second onAvailable.
        up = false;
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // Already gone.
            }
        }
        sockets.clear();
    }

    private void serveCommands(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            byte[] frame = fromHexText(new String(buffer, 0, read, StandardCharsets.US_ASCII));
            if (frame.length < 2 || frame[0] != 4) {
                continue;
            }
            byte[] content = content(new String(frame, 2, Math.min(frame[1] & 0xff, frame.length - 2), StandardCharsets.UTF_8));
            if (content == null) {
                reply(out, 4, 0);
                continue;
            }
            reply(out, 4, 1);
            OutputStream dataOut = data.getOutputStream();
            for (int offset = 0; offset < content.length; offset += CHUNK) {
                Thread.sleep(PACE_MS);
                dataOut.write(content, offset, Math.min(CHUNK, content.length - offset));
                dataOut.flush();
            }
            reply(out, 4, 2);
        }
    }

    private byte[] content(String name) {
        synchronized (recorder) {
            for (Recorder.Recording recording : recorder.recordings) {
                if (recording.name.equals(name)) {
                    return recording.content;
                }
            }
        }
        return null;
    }

    /** The app reads each reply with one read, so replies are kept apart in time. */
    private static void reply(OutputStream out, int first, int second) throws Exception {
        Thread.sleep(20L);
        out.write(new byte[]{(byte) first, (byte) second});
        out.flush();
    }

    private static byte[] fromHexText(String text) {
        String[] digits = text.trim().split("\\s+");
        byte[] bytes = new byte[digits[0].isEmpty() ? 0 : digits.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits[i], 16);
        }
        return bytes;
    }

    private interface Work {
        void run() throws Exception;
    }

    /** Runs on its own thread; a socket closed under it ends it quietly. */
    private void background(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                if (up) {
                    System.err.println("wifi-device: " + e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
