package standin.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import cn.melmevio.leadeepAI.bluetooth.RequestNetworkCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import standin.recorder.Recorder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the recorder's Wi-Fi hotspot: its TCP side on this machine, data port 3005 and
 * command port 3006 on 127.0.0.1 (the app reaches it through the system property
 * cn.melmevio.leadeepAI.deviceHost), serving the recordings of the recorder stand-in. Commands
 * arrive as hex text ("04 05 61 2e 61 73 72"); replies go back as raw bytes. An upload request
 * 04 &lt;length&gt; &lt;name&gt; is answered 04 00 for an unknown recording, else 04 01, the
 * recording's bytes on the data port a chunk at a time, and 04 02. It also plays the phone joining
 * the hotspot: while the recorder has its Wi-Fi on, each network request WifiTransferManager makes
 * is answered with onAvailable.
 */
public final class WifiDevice {
    public static final int CHUNK = 4096;
    /** Pause between chunks, so that a transfer takes a while, as over the air. */
    public static final long PACE_MS = 5L;
    public static WifiDevice current;

    public final Recorder recorder;
    public final ServerSocket dataServer;
    public final ServerSocket commandServer;
    public final Set<ConnectivityManager.NetworkCallback> joined = new HashSet<>();
    public final Handler main = new Handler(Looper.getMainLooper());
    public final Runnable joiner = this::joinRequestedNetworks;
    public volatile Socket data;
    public volatile Socket command;
    public volatile boolean closed;

    /** Starts the recorder's hotspot side, replacing the one a previous run started. */
    public static synchronized WifiDevice start(Recorder recorder) throws IOException {
        if (current != null) {
            current.close();
        }
        current = new WifiDevice(recorder);
        return current;
    }

    public WifiDevice(Recorder recorder) throws IOException {
        this.recorder = recorder;
        dataServer = listen(3005);
        commandServer = listen(3006);
        background(() -> {
            while (!closed) {
                data = dataServer.accept();
            }
        });
        background(() -> {
            while (!closed) {
                Socket socket = commandServer.accept();
                command = socket;
                background(() -> serveCommands(socket));
            }
        });
        main.post(joiner);
    }

    public void close() throws IOException {
        closed = true;
        main.removeCallbacks(joiner);
        dataServer.close();
        commandServer.close();
        for (Socket socket : new Socket[]{data, command}) {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        return server;
    }

    private void joinRequestedNetworks() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            if (callback instanceof RequestNetworkCallback && recorder.wifiOn && joined.add(callback)) {
                callback.onAvailable(ShadowNetwork.newInstance(joined.size()));
            }
        }
        main.postDelayed(joiner, 50L);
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
                if (!closed) {
                    System.err.println("wifi-device: " + e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
