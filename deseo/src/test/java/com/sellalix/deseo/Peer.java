/*
 * Runs a loopback test server: an acceptor thread accepts connections and gives each one a daemon
 * thread that runs the handler, by default copying every byte read into one shared buffer. That
 * buffer is also the monitor. Each append and each ended connection calls notifyAll on it, so
 * await, awaitLines and awaitClosed wake and recheck their condition, each for up to 10 s. close
 * stops accepting and closes every accepted socket, which ends handlers blocked in read.
 */
package com.sellalix.deseo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A peer on 127.0.0.1 that accepts connections and keeps every byte it reads, or hands each
 * connection to a handler (RELP, HTTP CONNECT proxy).
 */
class Peer implements AutoCloseable {

    interface Handler { void handle(Socket s, Peer peer) throws IOException; }

    final ServerSocket server;
    /**
     * Every accepted socket is added before its handler starts, so close can reach it and tests
     * can count connections.
     */
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Also the lock and wait monitor for closed and for every await method.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Thread acceptor;
    private int closed;

    /**
     * Port 0 lets the system pick a free port, which port() reports; the backlog is 50.
     */
    Peer() throws IOException { this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), Peer::keep); }

    Peer(Handler handler) throws IOException { this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), handler); }

    Peer(ServerSocket server, Handler handler) {
        this.server = server;
        acceptor = new Thread(() -> {
            // The loop ends when accept throws, as it does once close has closed the server.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    Thread t = new Thread(() -> {
                        // Try-with-resources on the accepted socket closes it when the handler
                        // returns or throws; an IOException, such as one from a reset or from
                        // close, is dropped.
                        try (s) { handler.handle(s, this); } catch (IOException ignored) { }
                        // The connection is counted after its socket is closed, and the notify
                        // lets awaitClosed wake at once.
                        synchronized (received) { closed++; received.notifyAll(); }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static void keep(Socket s, Peer peer) throws IOException {
        InputStream in = s.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) peer.add(buf, 0, n);
    }

    int port() { return server.getLocalPort(); }

    String uri(String rest) { return "syslog://127.0.0.1:" + port() + rest; }

    void add(byte[] b, int off, int len) {
        synchronized (received) { received.write(b, off, len); received.notifyAll(); }
    }

    byte[] bytes() { synchronized (received) { return received.toByteArray(); } }

    String text() { return new String(bytes(), StandardCharsets.UTF_8); }

    /** Waits up to 10 s for the received text to pass the test, and returns it. */
    String await(Predicate<String> test) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // wait releases the lock so add can write. The 100 ms cap rechecks the deadline when no
        // data comes, and the last text is returned even if the test never passed.
        synchronized (received) {
            String t;
            while (!test.test(t = received.toString(StandardCharsets.UTF_8)) && System.currentTimeMillis() < end) received.wait(100);
            return t;
        }
    }

    /** Waits up to 10 s until n connections have ended, and returns the received bytes; fails if they have not. */
    byte[] awaitClosed(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Unlike await, this throws when the deadline passes short of n.
        synchronized (received) {
            while (closed < n && System.currentTimeMillis() < end) received.wait(100);
            if (closed < n) throw new AssertionError(closed + " of " + n + " connections ended within 10 s");
            return received.toByteArray();
        }
    }

    String awaitLines(int n) throws InterruptedException {
        // Counts newline characters in all the text kept so far, across every connection.
        return await(t -> t.chars().filter(c -> c == '\n').count() >= n);
    }

    @Override
    public void close() throws IOException {
        server.close();
        // Closing the accepted sockets makes handlers blocked in read fail and end.
        for (Socket s : sockets) s.close();
    }

    /**
     * Copies one direction on a daemon thread until end of stream or an I/O error.
     */
    static void pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try { in.transferTo(out); out.flush(); } catch (IOException ignored) { }
        });
        t.setDaemon(true);
        t.start();
    }
}
