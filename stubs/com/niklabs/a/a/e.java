// Stands in for the remote-control receiver server of the outside remote-control receiver
// library (obfuscated package com.niklabs.a.a), which StandbyService starts and stops.
// A plain TCP server on loopback: each line "key <KEYCODE>" or "play <url>" is handed to the
// listener and answered "ok"; any other line is answered "error".
package com.niklabs.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The remote-control receiver server: a(Context, Looper, g) starts it, a() stops it, b() tells
 * its port.
 */
public class e {
    private static ServerSocket server = null;
    private static Socket client = null;

    /**
     * Starts the receiver on 127.0.0.1 on a free port; the listener is called on the looper.
     */
    public static synchronized void a(Context context, Looper looper, final g l) {
        final Handler handler = new Handler(looper);
        final ServerSocket s;
        try {
            s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException ex) {
            return;
        }
        server = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    try {
                        serve(s.accept(), handler, l);
                    } catch (IOException ex) {
                        // closed by a(), or the client went away
                    }
                }
            }
        }, "remote receiver").start();
    }

    /**
     * Stops the receiver; does nothing when it is not running.
     */
    public static synchronized void a() {
        close(client);
        close(server);
        server = null;
    }

    /**
     * The port the receiver listens on, 0 when it is not running.
     */
    public static synchronized int b() {
        return server != null ? server.getLocalPort() : 0;
    }

    private static void serve(Socket socket, Handler handler, final g l) throws IOException {
        synchronized (e.class) {
            client = socket;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null) {
                final String[] cmd = line.trim().split(" +", 2);
                final boolean play = cmd.length == 2 && cmd[0].equals("play");
                boolean known = play || cmd.length == 2 && cmd[0].equals("key") && cmd[1].matches("\\d{1,9}");
                if (known) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (play)
                                l.a(cmd[1]);
                            else
                                l.a(Integer.parseInt(cmd[1]));
                        }
                    });
                }
                out.println(known ? "ok" : "error");
            }
        } finally {
            socket.close();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ex) {
            // already closed
        }
    }
}
