// Stand-in for one of the vehicle's IP cameras (its CGI over HTTP and FTP access to its SD card), for tests and manual runs on loopback; not camera firmware.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One camera bound to its own loopback address: HTTP CGI on port 88 and FTP on port 50021 by
 * default (other ports, or 0 for any free one, through the four-argument constructor).
 *
 * Data folder: camara.properties (initial state: every key below such as devName, record,
 * brightness.., factoryDDNS, ddnsIsEnable; plus duracionMinutos and desfaseHoras for FTP times;
 * missing keys take built-in defaults), picture.jpg (served by snapPicture2) and sd/ (the card,
 * served by FTP, e.g. sd/IPCamera/FOLDER/record/yyyyMMdd/yyyyMMdd_HHmmss/schedule_yyyyMMdd_HHmmss.avi,
 * with a companion NAME.avi_idx marking an interrupted recording).
 *
 * HTTP: GET /cgi-bin/CGIProxy.fcgi?cmd=..&usr=..&pwd=.. (any credentials). A query with no "="
 * but "%3D" (the app sends some fully percent-encoded) is decoded once, then parsed; keys without
 * "=" (cache busters) are ignored. Reply: text/plain XML, one element a line:
 * "&lt;CGI_Result&gt;", "&lt;result&gt;0&lt;/result&gt;", elements, "&lt;/CGI_Result&gt;"; an unknown
 * cmd gets result -1. Setters change what getters return; setContrast takes "constrast" (as the
 * app sends it) or "contrast"; the DDNS isEnable/hostName are kept as ddnsIsEnable/ddnsHostName.
 *
 * FTP (active mode: PORT; PASV/EPSV refused with 502): USER, PASS (any), SYST, TYPE, MODE, STRU,
 * PORT, LIST/NLST [path] (of a folder or of one file), RETR with REST, SIZE, PWD, CWD, CDUP, FEAT,
 * NOOP, QUIT; 502 to anything else. LIST lines are laid out so that " Mon dd" is at columns
 * [48,55), "HH:MM" at [56,61) and the name starts at column 62, as the app reads them:
 * "-rw-r--r--   1 root     root                2048 Mar  9 11:10 schedule_20240309_080000.avi".
 * Listed time: git keeps no mtimes, so a name holding yyyyMMdd[_HHmmss] is taken as the camera's
 * local time (UTC-desfaseHoras, default UTC-3) and listed in UTC, i.e. plus desfaseHoras (3)
 * hours, plus duracionMinutos (default 10) for .avi and .avi_idx files (a recording's end time).
 * Other names show the file's mtime in UTC. Always "Mon dd HH:MM", never the year form.
 */
public class Camara {
    public static final int HTTP_PORT = 88, FTP_PORT = 50021;

    private static final String DEFAULTS = "devName=CAMARA-CAM01;IOAlarm=0;motionDetectAlarm=0;soundAlarm=0;record=1;"
        + "sdState=1;sdFreeSpace=7000000k;sdTotalSpace=7600000k;infraLedState=0;brightness=50;contrast=50;hue=50;"
        + "saturation=50;sharpness=50;mode=0;isMirror=0;isFlip=0;isEnable=1;recordLevel=3;spaceFullMode=0;"
        + "isEnableAudio=0;freq=0;ddnsIsEnable=1;ddnsHostName=;ddnsServer=0;factoryDDNS=;duracionMinutos=10;desfaseHoras=3";
    private static final String[] IMAGE = {"brightness", "contrast", "hue", "saturation", "sharpness"};
    private static final String[] INFRA_SCHEDULE = seq(new String[] {"startHour", "startMin", "endHour", "endMin"}, 3);
    private static final String[] RECORD_SCHEDULE = concat(new String[] {"isEnable", "recordLevel", "spaceFullMode", "isEnableAudio"},
        seq(new String[] {"schedule"}, 7));
    private static final String[] DDNS = {"isEnable=ddnsIsEnable", "hostName=ddnsHostName", "ddnsServer"};
    /** Getters: cmd, then the elements shown ("element=stateKey" when the key differs). */
    private static final String[][] GETTERS = {
        {"getDevName", "devName"},
        {"getDevState", "IOAlarm", "motionDetectAlarm", "soundAlarm", "record", "sdState", "sdFreeSpace", "sdTotalSpace", "infraLedState"},
        concat(new String[] {"getImageSetting"}, IMAGE),
        {"getInfraLedConfig", "mode"},
        concat(new String[] {"getScheduleInfraLedConfig"}, INFRA_SCHEDULE),
        {"getMirrorAndFlipSetting", "isMirror", "isFlip"},
        concat(new String[] {"getScheduleRecordConfig"}, RECORD_SCHEDULE),
        {"getPwrFreq", "freq"},
        concat(new String[] {"getDDNSConfig"}, concat(DDNS, new String[] {"factoryDDNS"})),
    };
    /** Setters: cmd, then the parameters taken ("param=stateKey" when the key differs). */
    private static final String[][] SETTERS = {
        {"setDevName", "devName"},
        {"setBrightness", "brightness"}, {"setContrast", "constrast=contrast", "contrast"}, {"setHue", "hue"},
        {"setSaturation", "saturation"}, {"setSharpness", "sharpness"},
        {"setInfraLedConfig", "mode"},
        concat(new String[] {"setScheduleInfraLedConfig"}, INFRA_SCHEDULE),
        {"mirrorVideo", "isMirror"}, {"flipVideo", "isFlip"},
        concat(new String[] {"setScheduleRecordConfig"}, RECORD_SCHEDULE),
        {"setPwrFreq", "freq"},
        concat(new String[] {"setDDNSConfig"}, DDNS),
    };
    private static final Pattern FECHA = Pattern.compile("(\\d{8})(?:_(\\d{6}))?");

    private final String ip;
    private final File folder;
    private final int httpPortWanted, ftpPortWanted;
    private final Map<String, String> defaults = new LinkedHashMap<>();
    private final Map<String, String> state = new LinkedHashMap<>();
    private final List<Map<String, String>> received = new ArrayList<>();
    private final List<String> ftpReceived = new ArrayList<>();
    private final Set<Socket> sessions = Collections.synchronizedSet(new HashSet<Socket>());
    private HttpServer http;
    private ExecutorService pool;
    private ServerSocket ftp;

    public Camara(String ip, File dataFolder) {
        this(ip, dataFolder, HTTP_PORT, FTP_PORT);
    }

    /** Reads dataFolder/camara.properties (if present) into the initial state. */
    public Camara(String ip, File dataFolder, int httpPort, int ftpPort) {
        this.ip = ip;
        this.folder = dataFolder;
        this.httpPortWanted = httpPort;
        this.ftpPortWanted = ftpPort;
        for (String kv : DEFAULTS.split(";")) defaults.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        for (String[] g : GETTERS) for (int i = 1; i < g.length; i++) defaults.putIfAbsent(g[i].replaceAll(".*=", ""), "0");
        File f = new File(dataFolder, "camara.properties");
        if (f.isFile()) {
            Properties p = new Properties();
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String k : p.stringPropertyNames()) defaults.put(k, p.getProperty(k).trim());
        }
        state.putAll(defaults);
    }

    /** Binds HTTP and FTP on the camera's address; returns once both listen. */
    public synchronized void start() throws IOException {
        InetAddress addr = InetAddress.getByName(ip);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camara-" + ip);
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(addr, httpPortWanted), 0);
        http.createContext("/", this::cgi);
        http.setExecutor(pool);
        ftp = new ServerSocket();
        ftp.setReuseAddress(true);
        ftp.bind(new InetSocketAddress(addr, ftpPortWanted));
        http.start();
        pool.execute(() -> {
            while (!ftp.isClosed()) {
                try {
                    Socket s = ftp.accept();
                    sessions.add(s);
                    pool.execute(() -> ftpSession(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public synchronized void close() {
        if (http != null) http.stop(0);
        try { if (ftp != null) ftp.close(); } catch (IOException ignored) { }
        synchronized (sessions) {
            for (Socket s : sessions) try { s.close(); } catch (IOException ignored) { }
            sessions.clear();
        }
        if (pool != null) pool.shutdownNow();
    }

    public String ip() { return ip; }
    public int httpPort() { return http.getAddress().getPort(); }
    public int ftpPort() { return ftp.getLocalPort(); }
    public File sd() { return new File(folder, "sd"); }

    /** Current value of a state key (e.g. "devName", "record", "contrast", "ddnsIsEnable"), or null. */
    public synchronized String valor(String nombre) { return state.get(nombre); }
    /** Changes a state key, e.g. fijar("record", "0") for a camera that stopped recording. */
    public synchronized void fijar(String nombre, String valor) { state.put(nombre, valor); }
    public synchronized Map<String, String> estado() { return new LinkedHashMap<>(state); }

    /** Every CGI request received: "cmd" first, then its other parameters (usr, pwd, ...). */
    public synchronized List<Map<String, String>> recibidos() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> m : received) l.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
        return l;
    }

    /** Every FTP command line received, e.g. "REST 1024", "RETR /IPCamera/...". */
    public synchronized List<String> ftpRecibidos() { return new ArrayList<>(ftpReceived); }

    // ---------------------------------------------------------------- HTTP

    private void cgi(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/cgi-bin/CGIProxy.fcgi")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String cmd = q.containsKey("cmd") ? q.get("cmd") : "";
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("cmd", cmd);
            entry.putAll(q);
            byte[] body;
            String type = "text/plain; charset=UTF-8";
            synchronized (this) {
                received.add(entry);
                if (cmd.equals("snapPicture2")) {
                    File pic = new File(folder, "picture.jpg");
                    body = pic.isFile() ? Files.readAllBytes(pic.toPath()) : null;
                    if (body != null) type = "image/jpeg";
                    else body = xml("-4", null).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = xml(run(cmd, q), cmd).getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /** Applies a command to the state; returns the CGI result code. */
    private String run(String cmd, Map<String, String> q) {
        for (String[] g : GETTERS) if (g[0].equals(cmd)) return "0";
        for (String[] s : SETTERS) {
            if (!s[0].equals(cmd)) continue;
            for (int i = 1; i < s.length; i++) {
                String[] pk = s[i].split("=", 2);
                if (q.containsKey(pk[0])) state.put(pk.length > 1 ? pk[1] : pk[0], q.get(pk[0]));
            }
            return "0";
        }
        switch (cmd) {
            case "openInfraLed": state.put("infraLedState", "1"); return "0";
            case "closeInfraLed": state.put("infraLedState", "0"); return "0";
            case "resetImageSetting":
                for (String k : IMAGE) state.put(k, defaults.get(k));
                return "0";
            default: return "-1";
        }
    }

    private String xml(String result, String cmd) {
        StringBuilder sb = new StringBuilder("<CGI_Result>\n<result>").append(result).append("</result>\n");
        for (String[] g : GETTERS) {
            if (!"0".equals(result) || !g[0].equals(cmd)) continue;
            for (int i = 1; i < g.length; i++) {
                String[] ek = g[i].split("=", 2);
                String v = state.get(ek.length > 1 ? ek[1] : ek[0]);
                v = v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                sb.append('<').append(ek[0]).append('>').append(v).append("</").append(ek[0]).append(">\n");
            }
        }
        return sb.append("</CGI_Result>\n").toString();
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        boolean whole = raw.indexOf('=') < 0 && raw.toUpperCase(Locale.ROOT).contains("%3D");
        if (whole) raw = URLDecoder.decode(raw, "UTF-8");
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String k = part.substring(0, eq), v = part.substring(eq + 1);
            if (!whole) {
                k = URLDecoder.decode(k, "UTF-8");
                v = URLDecoder.decode(v, "UTF-8");
            }
            q.put(k, v);
        }
        return q;
    }

    // ---------------------------------------------------------------- FTP

    private void ftpSession(Socket s) {
        String cwd = "/";
        InetSocketAddress port = null;
        long rest = 0;
        boolean logged = false;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            reply(out, "220 IPCamera FTP stand-in ready");
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (this) { ftpReceived.add(line); }
                int sp = line.indexOf(' ');
                String verb = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
                String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
                if (!logged && !Arrays.asList("USER", "PASS", "QUIT", "SYST", "FEAT", "NOOP").contains(verb)) {
                    reply(out, "530 Please login with USER and PASS");
                    continue;
                }
                switch (verb) {
                    case "USER": reply(out, "331 Password required"); break;
                    case "PASS": logged = true; reply(out, "230 Login successful"); break;
                    case "SYST": reply(out, "215 UNIX Type: L8"); break;
                    case "FEAT": reply(out, "211 No features"); break;
                    case "NOOP": reply(out, "200 NOOP ok"); break;
                    case "TYPE": case "MODE": case "STRU": reply(out, "200 " + verb + " set to " + arg); break;
                    case "PWD": case "XPWD": reply(out, "257 \"" + cwd + "\" is the current directory"); break;
                    case "CWD": case "CDUP": {
                        String p = resolve(cwd, verb.equals("CDUP") ? ".." : arg);
                        if (file(p).isDirectory()) { cwd = p; reply(out, "250 Directory changed to " + p); }
                        else reply(out, "550 No such directory");
                        break;
                    }
                    case "PORT": {
                        String[] n = arg.split(",");
                        try {
                            port = new InetSocketAddress(n[0] + "." + n[1] + "." + n[2] + "." + n[3],
                                Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()));
                            reply(out, "200 PORT command successful");
                        } catch (RuntimeException e) {
                            reply(out, "501 Bad PORT");
                        }
                        break;
                    }
                    case "REST":
                        try {
                            rest = Long.parseLong(arg);
                            reply(out, "350 Restarting at " + rest + ". Send RETR");
                        } catch (NumberFormatException e) {
                            reply(out, "501 Bad REST");
                        }
                        break;
                    case "SIZE": {
                        File f = file(resolve(cwd, arg));
                        reply(out, f.isFile() ? "213 " + f.length() : "550 No such file");
                        break;
                    }
                    case "LIST": case "NLST": case "RETR": {
                        long off = rest;
                        rest = 0;
                        while (!verb.equals("RETR") && arg.startsWith("-")) {
                            int i = arg.indexOf(' ');
                            arg = i < 0 ? "" : arg.substring(i + 1).trim();
                        }
                        File f = file(resolve(cwd, arg));
                        if (verb.equals("RETR") ? !f.isFile() : !f.exists()) { reply(out, "550 No such file or directory"); break; }
                        if (port == null) { reply(out, "425 Use PORT first"); break; }
                        InetSocketAddress target = port;
                        port = null;
                        reply(out, "150 Opening BINARY mode data connection");
                        try (Socket d = new Socket()) {
                            d.bind(new InetSocketAddress(s.getLocalAddress(), 0));
                            d.connect(target, 5000);
                            OutputStream o = d.getOutputStream();
                            if (verb.equals("RETR")) {
                                try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                                    r.seek(Math.min(off, r.length()));
                                    byte[] b = new byte[8192];
                                    for (int n; (n = r.read(b)) > 0; ) o.write(b, 0, n);
                                }
                            } else {
                                File[] list = f.isDirectory() ? f.listFiles() : new File[] {f};
                                Arrays.sort(list);
                                StringBuilder sb = new StringBuilder();
                                for (File e : list) sb.append(verb.equals("NLST") ? e.getName() : listLine(e)).append("\r\n");
                                o.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                            }
                            o.flush();
                        } catch (IOException e) {
                            reply(out, "425 Can't open data connection");
                            break;
                        }
                        reply(out, "226 Transfer complete");
                        break;
                    }
                    case "QUIT": reply(out, "221 Goodbye"); return;
                    default: reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            // session ended
        } finally {
            sessions.remove(s);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    /** Absolute, normalised card path for arg seen from cwd; never above "/". */
    private static String resolve(String cwd, String arg) {
        String p = arg.isEmpty() ? cwd : arg.startsWith("/") ? arg : cwd + "/" + arg;
        List<String> parts = new ArrayList<>();
        for (String x : p.split("/")) {
            if (x.isEmpty() || x.equals(".")) continue;
            if (x.equals("..")) { if (!parts.isEmpty()) parts.remove(parts.size() - 1); }
            else parts.add(x);
        }
        return "/" + String.join("/", parts);
    }

    private File file(String path) {
        return new File(sd(), path);
    }

    /** One "ls -l" line with the date at column 48 and the name at column 62. */
    String listLine(File f) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        c.setTimeInMillis(listedTime(f));
        String mon = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        return String.format(Locale.ROOT, "%s %3d %-8s %-8s %15d %s %2d %02d:%02d %s",
            f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--", f.isDirectory() ? 2 : 1, "root", "root",
            f.isDirectory() ? 4096L : f.length(), mon, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), f.getName());
    }

    private synchronized long listedTime(File f) {
        Matcher m = FECHA.matcher(f.getName());
        if (!m.find()) return f.lastModified();
        SimpleDateFormat p = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        p.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long t = p.parse(m.group(1) + (m.group(2) != null ? m.group(2) : "000000")).getTime();
            t += Long.parseLong(state.get("desfaseHoras")) * 3600000L;
            if (f.isFile() && (f.getName().endsWith(".avi") || f.getName().endsWith(".avi_idx")))
                t += Long.parseLong(state.get("duracionMinutos")) * 60000L;
            return t;
        } catch (ParseException | NumberFormatException e) {
            return f.lastModified();
        }
    }

    // ---------------------------------------------------------------- helpers and main

    private static String[] seq(String[] names, int n) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) for (String x : names) l.add(x + i);
        return l.toArray(new String[0]);
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Args: ip, data folder, optional HTTP port (88), optional FTP port (50021). */
    public static void main(String[] a) throws Exception {
        if (a.length < 2) {
            System.err.println("usage: Camara IP DATA_FOLDER [HTTP_PORT [FTP_PORT]]");
            System.exit(2);
        }
        Camara c = new Camara(a[0], new File(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : HTTP_PORT,
            a.length > 3 ? Integer.parseInt(a[3]) : FTP_PORT);
        c.start();
        System.out.println("Camara stand-in " + a[0] + " http " + c.httpPort() + " ftp " + c.ftpPort());
        Thread.currentThread().join();
    }
}
