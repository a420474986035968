/*
 * STAND-IN for the outside syslog collector org.scoja.server.Scoja, which is on no registry.
 * It only has the members the relay daemon calls (Scoja(), processArguments, prepare, start, stop),
 * so that the relay's data path runs: while started it listens on the internal port named in the
 * "-j" configuration files (UDP on 127.0.0.1) and on the ports of their ports file (TCP and UDP),
 * and forwards every line it receives over TCP to the collector named in the rendered local.py.
 *
 * Configuration files ("-j"): lines "key = value", '#' starts a comment; keys:
 *   internal.udp.port  UDP port on 127.0.0.1 for the relay's own events
 *   ports.file         ports file ("tcp|514|601", "udp|514"), relative to the configuration file
 *   collector.conf     file with COLLECTOR_ENDPOINT / COLLECTOR_PORT, relative to the configuration file
 * "-r 5s": every 5 seconds the ports files are read again and new ports get a listener.
 */
package org.scoja.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scoja {

    private final List<Path> configFiles = new ArrayList<>();
    private final List<Path> portsFiles = new ArrayList<>();
    private final List<Integer> internalUdpPorts = new ArrayList<>();
    private final Set<Integer> tcpPorts = new HashSet<>();
    private final Set<Integer> udpPorts = new HashSet<>();
    private long reloadSeconds;
    private Timer reloader;
    private final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
    private String collectorHost;
    private int collectorPort;
    private Socket collector;
    private volatile boolean running;

    public Scoja() {
    }

    public void processArguments(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if ("-j".equals(args[i])) {
                configFiles.add(Path.of(args[++i]));
            } else if ("-r".equals(args[i])) {
                reloadSeconds = Long.parseLong(args[++i].replaceAll("s$", ""));
            } else if (args[i].startsWith("-")) {
                i++;
            }
        }
    }

    public void prepare() throws IOException {
        for (Path conf : configFiles) {
            if (!Files.isRegularFile(conf)) {
                throw new IOException("Configuration file not found: " + conf);
            }
            Map<String, String> keys = readKeys(conf);
            Path dir = conf.toAbsolutePath().getParent();
            if (keys.containsKey("internal.udp.port")) {
                internalUdpPorts.add(Integer.parseInt(keys.get("internal.udp.port")));
            }
            if (keys.containsKey("ports.file")) {
                portsFiles.add(dir.resolve(keys.get("ports.file")));
            }
            if (keys.containsKey("collector.conf")) {
                Map<String, String> local = readKeys(dir.resolve(keys.get("collector.conf")));
                collectorHost = local.get("COLLECTOR_ENDPOINT");
                collectorPort = Integer.parseInt(local.get("COLLECTOR_PORT"));
            }
        }
        if (collectorHost == null || collectorHost.isEmpty()) {
            throw new IOException("No collector configured in " + configFiles);
        }
    }

    public void start() throws IOException {
        running = true;
        for (int port : internalUdpPorts) {
            listenUdp(new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        }
        openPorts();
        if (reloadSeconds > 0) {
            reloader = new Timer("scoja-stand-in-reload", true);
            reloader.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        openPorts();
                    } catch (IOException e) {
                        // a port in use or an unreadable ports file: tried again on the next round
                    }
                }
            }, reloadSeconds * 1000, reloadSeconds * 1000);
        }
    }

    /** Opens a listener for each port of the ports files that has none yet. */
    private synchronized void openPorts() throws IOException {
        Set<Integer> tcp = new HashSet<>();
        Set<Integer> udp = new HashSet<>();
        for (Path file : portsFiles) {
            readPorts(file, tcp, udp);
        }
        udp.removeAll(udpPorts);
        tcp.removeAll(tcpPorts);
        for (int port : udp) {
            listenUdp(new DatagramSocket(port));
            udpPorts.add(port);
        }
        for (int port : tcp) {
            ServerSocket server = new ServerSocket(port);
            tcpPorts.add(port);
            open.add(server);
            daemon(() -> {
                while (running) {
                    Socket client = server.accept();
                    open.add(client);
                    daemon(() -> {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                        for (String line = in.readLine(); line != null; line = in.readLine()) {
                            forward(line);
                        }
                    });
                }
            });
        }
    }

    public void stop() {
        running = false;
        if (reloader != null) {
            reloader.cancel();
        }
        for (AutoCloseable c : open) {
            try {
                c.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
        open.clear();
        synchronized (this) {
            collector = null;
        }
    }

    private void closeCollector() {
        try {
            if (collector != null) {
                collector.close();
            }
        } catch (IOException ignored) {
            // nothing left to close
        }
        collector = null;
    }

    private void listenUdp(DatagramSocket socket) {
        open.add(socket);
        daemon(() -> {
            byte[] buf = new byte[65536];
            while (running) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                for (String line : text.split("\r?\n")) {
                    forward(line);
                }
            }
        });
    }

    /** Sends one line to the collector, reconnecting once; a line the collector refuses is dropped. */
    private synchronized void forward(String line) {
        if (line.isEmpty() || !running) {
            return;
        }
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        for (int attempt = 0; ; attempt++) {
            try {
                if (collector == null) {
                    collector = new Socket(collectorHost, collectorPort);
                    open.add(collector);
                }
                OutputStream out = collector.getOutputStream();
                out.write(bytes);
                out.flush();
                return;
            } catch (IOException e) {
                closeCollector();
                if (attempt > 0) {
                    return;
                }
            }
        }
    }

    private static void readPorts(Path file, Set<Integer> tcp, Set<Integer> udp) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.trim().split("\\|");
            Set<Integer> target = "tcp".equalsIgnoreCase(parts[0]) ? tcp : "udp".equalsIgnoreCase(parts[0]) ? udp : null;
            for (int i = 1; target != null && i < parts.length; i++) {
                target.add(Integer.parseInt(parts[i].trim()));
            }
        }
    }

    private static Map<String, String> readKeys(Path file) throws IOException {
        Map<String, String> keys = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file)) {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'"))) {
                value = value.substring(1, value.length() - 1);
            }
            keys.put(line.substring(0, eq).trim(), value);
        }
        return keys;
    }

    private interface IoTask {
        void run() throws IOException;
    }

    private void daemon(IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the socket was closed by stop(), or the peer went away
            }
        }, "scoja-stand-in");
        t.setDaemon(true);
        t.start();
    }
}
