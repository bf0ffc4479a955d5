// Stand-in replacement of the RouterOS API client library (libAPI.ApiConn), written from the app's calls; not the original library.
package libAPI;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Minimal RouterOS API client. Use: new ApiConn(host, port); start(); join(); isConnected();
 * login(user, password); sendCommand("/cmd\n?query=x"); getData() for each reply sentence until
 * one contains "!done"; disconnect().
 *
 * Wire format: each word is its UTF-8 bytes preceded by a length (1 byte below 0x80, 2 bytes
 * 0x80|.. below 0x4000, 3 bytes 0xC0|.. below 0x200000, 4 bytes 0xE0|.. below 0x10000000, else
 * 0xF0 and 4 bytes); a sentence ends with a zero-length word.
 */
public class ApiConn extends Thread {
    private final String host;
    private final int port;
    private volatile boolean connected;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    public ApiConn(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Opens the connection (5 s connect timeout); isConnected() tells the outcome. */
    @Override
    public void run() {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            s.setSoTimeout(30000);
            socket = s;
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            connected = true;
        } catch (IOException e) {
            connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Sends /login with name and password and reads the reply up to !done; returns its text. */
    public String login(String user, char[] password) {
        send(new String[] {"/login", "=name=" + user, "=password=" + new String(password)});
        StringBuilder sb = new StringBuilder();
        String s;
        while ((s = getData()) != null) {
            sb.append(s);
            if (s.startsWith("!done") || s.startsWith("!fatal")) break;
        }
        return sb.toString();
    }

    /** Sends one sentence whose words are the lines of cmd (e.g. "/ip/address/print\n?dynamic=true"). */
    public void sendCommand(String cmd) {
        send(cmd.split("\n"));
    }

    /**
     * Blocks for the next reply sentence and returns its words, each followed by "\n", in the
     * order received (e.g. "!re\n=.id=*1\n=address=...\n"); "!done\n..." ends a reply. Returns
     * null when not connected, on end of stream or on a read error/timeout.
     */
    public String getData() {
        if (!connected) return null;
        try {
            StringBuilder sb = new StringBuilder();
            String w;
            while (!(w = readWord()).isEmpty()) sb.append(w).append('\n');
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    public void disconnect() throws IOException {
        connected = false;
        if (socket != null) socket.close();
    }

    private synchronized void send(String[] words) {
        if (!connected) return;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (String w : words) {
                if (w.isEmpty()) continue;
                byte[] d = w.getBytes(StandardCharsets.UTF_8);
                writeLength(b, d.length);
                b.write(d, 0, d.length);
            }
            b.write(0);
            out.write(b.toByteArray());
            out.flush();
        } catch (IOException e) {
            connected = false;
        }
    }

    private static void writeLength(ByteArrayOutputStream b, int n) {
        if (n < 0x80) {
            b.write(n);
        } else if (n < 0x4000) {
            b.write((n >> 8) | 0x80); b.write(n);
        } else if (n < 0x200000) {
            b.write((n >> 16) | 0xC0); b.write(n >> 8); b.write(n);
        } else if (n < 0x10000000) {
            b.write((n >> 24) | 0xE0); b.write(n >> 16); b.write(n >> 8); b.write(n);
        } else {
            b.write(0xF0); b.write(n >> 24); b.write(n >> 16); b.write(n >> 8); b.write(n);
        }
    }

    private String readWord() throws IOException {
        int c = in.readUnsignedByte();
        int n;
        if ((c & 0x80) == 0) n = c;
        else if ((c & 0xC0) == 0x80) n = ((c & 0x3F) << 8) | in.readUnsignedByte();
        else if ((c & 0xE0) == 0xC0) n = ((c & 0x1F) << 16) | (in.readUnsignedShort());
        else if ((c & 0xF0) == 0xE0) n = ((c & 0x0F) << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
        else n = in.readInt();
        byte[] d = new byte[n];
        in.readFully(d);
        return new String(d, StandardCharsets.UTF_8);
    }
}
