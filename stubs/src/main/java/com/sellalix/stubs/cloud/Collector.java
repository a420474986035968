/*
 * STAND-IN part: the syslog collector of the cloud stand-in (see CloudStandIn). Stores every line
 * received over TCP, newline-framed or octet-counted ("<len> <msg>"), with its arrival time.
 */
package com.sellalix.stubs.cloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class Collector {

    record Event(long millis, String line) {
    }

    private final List<Event> events = new ArrayList<>();
    private final List<Socket> connections = new ArrayList<>();
    private ServerSocket server;

    void start(int port) throws IOException {
        server = new ServerSocket(port, 50, CloudStandIn.LOOPBACK);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    synchronized (connections) {
                        connections.add(socket);
                    }
                    Thread reader = new Thread(() -> read(socket), "collector-conn");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "collector");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
            synchronized (connections) {
                for (Socket socket : connections) {
                    socket.close();
                }
            }
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    List<String> lines() {
        return events().stream().map(Event::line).toList();
    }

    private void read(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream())) {
            String frame;
            while ((frame = nextFrame(in)) != null) {
                if (!frame.isEmpty()) {
                    synchronized (this) {
                        events.add(new Event(System.currentTimeMillis(), frame));
                    }
                }
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    /** One frame: "<digits> " starts an octet-counted frame, anything else runs to the newline. */
    private static String nextFrame(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b >= '0' && b <= '9') {
            buf.write(b);
            b = in.read();
        }
        if (b == ' ' && buf.size() > 0 && buf.size() < 10) {
            byte[] msg = in.readNBytes(Integer.parseInt(buf.toString(StandardCharsets.US_ASCII)));
            return strip(new String(msg, StandardCharsets.UTF_8));
        }
        while (b >= 0 && b != '\n') {
            buf.write(b);
            b = in.read();
        }
        return strip(buf.toString(StandardCharsets.UTF_8));
    }

    private static String strip(String s) {
        return s.endsWith("\n") || s.endsWith("\r") ? strip(s.substring(0, s.length() - 1)) : s;
    }
}
