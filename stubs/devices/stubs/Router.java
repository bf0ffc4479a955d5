// Stand-in for the vehicle's RouterOS router (its API service), for tests and manual runs on loopback; not RouterOS.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RouterOS API server (same length-prefixed word encoding as the real one) answering the few
 * commands the app sends. A thread per connection serves sentences until the socket closes.
 *
 * Data file, read by start(): one entry a line, blank lines and lines starting with # ignored.
 * <pre>
 *   lease   ADDRESS MAC                   DHCP lease (e.g. lease 127.0.0.2 E8:AB:FA:00:00:01)
 *   radio   MAC SIGNAL [INTERFACE]        wireless registration (e.g. radio E8:AB:FA:00:00:01 -45)
 *   address ADDRESS/PREFIX INTERFACE DYNAMIC   IP address (e.g. address 127.0.0.9/32 ppp-out1 true)
 * </pre>
 * Commands: /login (any name and password) -> !done; until then every other command gets !trap.
 * /ip/dhcp-server/lease/getall (or print) -> !re per lease (=.id, =address, =mac-address first,
 * in that order, as the app splits on "=" by position), then !done.
 * /interface/wireless/registration-table/print (or getall) -> !re per radio, then !done.
 * /ip/address/print [?name=value ...] -> !re per matching address, then !done.
 * /quit -> !fatal and close. Anything else -> !trap =message=no such command, then !done.
 */
public class Router {
    private final String host;
    private final int port;
    private final File data;
    private final List<String[]> leases = new ArrayList<>();
    private final List<String[]> radios = new ArrayList<>();
    private final List<String[]> addresses = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket server;

    public Router(String host, int port, File data) {
        this.host = host;
        this.port = port;
        this.data = data;
    }

    /** Reads the data file, binds and returns once listening. */
    public void start() throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s+");
                if (f[0].equals("lease") && f.length >= 3) leases.add(f);
                else if (f[0].equals("radio") && f.length >= 3) radios.add(f);
                else if (f[0].equals("address") && f.length >= 4) addresses.add(f);
                else throw new IOException("bad line in " + data + ": " + line);
            }
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread t = new Thread(this::acceptLoop, "router-accept");
        t.setDaemon(true);
        t.start();
    }

    /** The bound port (useful when constructed with port 0). */
    public int port() {
        return server.getLocalPort();
    }

    /** Every sentence received so far, its words joined by "\n" (e.g. "/ip/address/print\n?dynamic=true"). */
    public List<String> recibidos() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void close() throws IOException {
        if (server != null) server.close();
        synchronized (clients) {
            for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "router-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean logged = false;
            while (true) {
                List<String> words = new ArrayList<>();
                for (String w; !(w = readWord(in)).isEmpty(); ) words.add(w);
                if (words.isEmpty()) continue;
                received.add(String.join("\n", words));
                String cmd = words.get(0);
                List<String[]> reply = new ArrayList<>();
                if (cmd.equals("/login")) {
                    logged = true;
                } else if (cmd.equals("/quit")) {
                    write(out, new String[] {"!fatal", "=message=session terminated on request"});
                    break;
                } else if (!logged) {
                    reply.add(new String[] {"!trap", "=message=not logged in"});
                } else if (cmd.equals("/ip/dhcp-server/lease/getall") || cmd.equals("/ip/dhcp-server/lease/print")) {
                    int i = 1;
                    for (String[] l : leases) {
                        reply.add(new String[] {"!re", "=.id=*" + Integer.toHexString(i++).toUpperCase(), "=address=" + l[1],
                            "=mac-address=" + l[2], "=client-id=1:" + l[2].toLowerCase(), "=server=dhcp1",
                            "=status=bound", "=dynamic=true", "=disabled=false"});
                    }
                } else if (cmd.equals("/interface/wireless/registration-table/print")
                        || cmd.equals("/interface/wireless/registration-table/getall")) {
                    int i = 1;
                    for (String[] r : radios) {
                        reply.add(new String[] {"!re", "=.id=*" + Integer.toHexString(i++).toUpperCase(),
                            "=interface=" + (r.length > 3 ? r[3] : "wlan1"), "=mac-address=" + r[1],
                            "=ap=false", "=signal-strength-ch0=" + r[2], "=uptime=1h2m3s"});
                    }
                } else if (cmd.equals("/ip/address/print") || cmd.equals("/ip/address/getall")) {
                    int i = 1;
                    for (String[] a : addresses) {
                        String[] re = {"!re", "=.id=*" + Integer.toHexString(i++).toUpperCase(), "=address=" + a[1],
                            "=network=" + network(a[1]), "=interface=" + a[2], "=invalid=false",
                            "=dynamic=" + a[3], "=disabled=false"};
                        if (matches(re, words)) reply.add(re);
                    }
                } else {
                    reply.add(new String[] {"!trap", "=message=no such command"});
                }
                for (String[] re : reply) write(out, re);
                write(out, new String[] {"!done"});
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            clients.remove(s);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    /** True when every "?name=value" query word of the command is an attribute of the reply. */
    private static boolean matches(String[] re, List<String> words) {
        for (String w : words) {
            if (!w.startsWith("?")) continue;
            String want = "=" + w.substring(1);
            boolean found = false;
            for (String attr : re) {
                if (want.indexOf('=', 1) < 0 ? attr.startsWith(want + "=") : attr.equals(want)) found = true;
            }
            if (!found) return false;
        }
        return true;
    }

    private static String network(String cidr) {
        String[] p = cidr.split("/");
        int bits = p.length > 1 ? Integer.parseInt(p[1]) : 32;
        String[] o = p[0].split("\\.");
        long ip = 0;
        for (String x : o) ip = (ip << 8) | Integer.parseInt(x);
        long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
        ip &= mask;
        return (ip >> 24) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
    }

    private static void write(OutputStream out, String[] words) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String w : words) {
            byte[] d = w.getBytes(StandardCharsets.UTF_8);
            int n = d.length;
            if (n < 0x80) b.write(n);
            else if (n < 0x4000) { b.write((n >> 8) | 0x80); b.write(n); }
            else if (n < 0x200000) { b.write((n >> 16) | 0xC0); b.write(n >> 8); b.write(n); }
            else if (n < 0x10000000) { b.write((n >> 24) | 0xE0); b.write(n >> 16); b.write(n >> 8); b.write(n); }
            else { b.write(0xF0); b.write(n >> 24); b.write(n >> 16); b.write(n >> 8); b.write(n); }
            b.write(d, 0, n);
        }
        b.write(0);
        synchronized (out) {
            out.write(b.toByteArray());
            out.flush();
        }
    }

    private static String readWord(DataInputStream in) throws IOException {
        int c = in.readUnsignedByte();
        int n;
        if ((c & 0x80) == 0) n = c;
        else if ((c & 0xC0) == 0x80) n = ((c & 0x3F) << 8) | in.readUnsignedByte();
        else if ((c & 0xE0) == 0xC0) n = ((c & 0x1F) << 16) | in.readUnsignedShort();
        else if ((c & 0xF0) == 0xE0) n = ((c & 0x0F) << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        else n = in.readInt();
        if (n < 0 || n > (1 << 20)) throw new IOException("word too long: " + n);
        byte[] d = new byte[n];
        in.readFully(d);
        return new String(d, StandardCharsets.UTF_8);
    }

    /** Args: data file, optional host (default 127.0.0.1), optional port (default 8728). */
    public static void main(String[] a) throws Exception {
        if (a.length < 1) {
            System.err.println("usage: Router DATA_FILE [HOST [PORT]]");
            System.exit(2);
        }
        Router r = new Router(a.length > 1 ? a[1] : "127.0.0.1", a.length > 2 ? Integer.parseInt(a[2]) : 8728, new File(a[0]));
        r.start();
        System.out.println("Router stand-in listening on " + r.server.getLocalSocketAddress());
        Thread.currentThread().join();
    }
}
