// Server replacement (stand-in) for the IM server, which cannot be had; used by the app in the emulator and by the tests.
package imserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small IM server speaking the line protocol of the phone client. All state lives in memory,
 * is loaded from a seed file and is guarded by this object's lock.
 * Settings (system properties): im.port, im.domain, im.maxinline, im.supported.
 */
public final class ImServer {
    final String domain;
    final long maxInline = Long.getLong("im.maxinline", 1048576L);
    final String supported = System.getProperty("im.supported", "aim,gtalk,icq,live,yahoo,xmpp");
    final long started = System.currentTimeMillis();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    /** File transfers announced by sendfile, by session id. */
    final Map<String, Transfer> transfers = new HashMap<String, Transfer>();
    private final List<Client> clients = new ArrayList<Client>();
    private int nextFileId = 1;
    private ServerSocket server;
    int port;

    static final class Transfer {
        User from;
        User to;
        String name;
        String desc;
    }

    /** Loads the seed (format: see seed.txt). */
    public ImServer(Reader seed, String domain) {
        this.domain = domain == null ? "im.local" : domain;
        BufferedReader in = new BufferedReader(seed);
        try {
            int no = 0;
            for (String line; (line = in.readLine()) != null; ) {
                no++;
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                try {
                    seedRecord(line.replace("{domain}", this.domain).split("\\|", -1));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("seed line " + no + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void seedRecord(String[] r) {
        for (int i = 0; i < r.length; i++) r[i] = Wire.unesc(r[i]);
        if (r[0].equals("user")) {
            users.put(r[1], new User(r[1], r[2], r[3]));
            return;
        }
        User u = users.get(r[1]);
        if (u == null) throw new IllegalArgumentException("unknown user " + r[1]);
        if (r[0].equals("group")) {
            u.groups.add(r[2]);
        } else if (r[0].equals("contact")) {
            User.Contact c = new User.Contact();
            c.jid = r[2];
            c.name = r[3];
            c.service = r[4];
            c.groups = Wire.split(r[5]);
            if (r.length > 6) c.status = Integer.parseInt(r[6]);
            if (r.length > 7) c.features = r[7];
            if (r.length > 8) c.resources = r[8];
            if (r.length > 9) c.pending = r[9].equals("1");
            if (r.length > 10) c.auth = r[10].equals("1");
            u.contacts.put(c.jid, c);
        } else if (r[0].equals("service")) {
            u.services.put(r[2], new String[] {r[3], r.length > 4 ? r[4] : ""});
        } else if (r[0].equals("file")) {
            u.files.add(new User.StoredFile(r[2], r[3], r[4], Wire.utf8(r[5]), nextFileId++));
        } else if (r[0].equals("message")) {
            u.offline.add(new String[] {r[2], r[3], r.length > 4 ? r[4] : null});
        } else {
            throw new IllegalArgumentException("unknown record " + r[0]);
        }
    }

    /** Binds 127.0.0.1:port (0 = any free port), accepts in a daemon thread; returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = server.getLocalPort();
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "imserver-accept");
        t.setDaemon(true);
        t.start();
        return this.port;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Client c = new Client(this, s);
                synchronized (this) {
                    clients.add(c);
                }
                Thread t = new Thread(c, "imserver-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    /** Closes the listening socket and every connection. */
    public void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            for (Client c : new ArrayList<Client>(clients)) c.close();
            clients.clear();
        }
    }

    synchronized void gone(Client c) {
        signOut(c);
        clients.remove(c);
    }

    // ---- state helpers, called with this object's lock held ----

    String jid(User u) {
        return u.name + "@" + domain;
    }

    /** The registered user a jid (or bare user name) stands for, or null. */
    User userOf(String jid) {
        String s = jid.toLowerCase(Locale.ROOT);
        if (s.endsWith("@" + domain.toLowerCase(Locale.ROOT))) s = s.substring(0, s.length() - domain.length() - 1);
        return s.indexOf('@') < 0 ? users.get(s) : null;
    }

    /** Live status of a user as its contacts see it. */
    static int live(User u) {
        return u.client == null ? 5 : u.status;
    }

    static String features(int status) {
        return status >= 1 && status <= 4 ? "mobile" : "";
    }

    static String resources(int status) {
        return status >= 1 && status <= 4 ? "mobile:2:" + status + ":mobile" : "";
    }

    int statusOf(User.Contact c) {
        User u = userOf(c.jid);
        return u == null ? c.status : live(u);
    }

    String[] contactFields(User.Contact c) {
        User u = userOf(c.jid);
        int st = statusOf(c);
        return new String[] {"jid", c.jid, "name", u == null ? c.name : u.nick, "service", c.service,
            "groups", Wire.join(c.groups), "status", String.valueOf(st),
            "features", u == null ? c.features : features(st), "resources", u == null ? c.resources : resources(st),
            "pending", c.pending ? "1" : "0", "auth", c.auth ? "1" : "0"};
    }

    static String[] fileFields(User.StoredFile f) {
        return new String[] {"name", f.name, "size", String.valueOf(f.data.length), "from", f.from, "desc", f.desc,
            "fileid", String.valueOf(f.id)};
    }

    /** Pushes the presence of u to every signed-in user that has u as a contact. */
    void presence(User u, boolean withName) {
        int st = live(u);
        String line = Wire.line("presence", "0", "jid", jid(u), "status", String.valueOf(st),
            "name", withName ? u.nick : null, "features", features(st), "resources", resources(st));
        for (User w : users.values()) {
            if (w.client == null) continue;
            for (String cj : w.contacts.keySet()) {
                if (userOf(cj) == u) {
                    w.client.send(line);
                    break;
                }
            }
        }
    }

    void signOut(Client c) {
        User u = c.user;
        c.user = null;
        if (u != null && u.client == c) {
            u.client = null;
            presence(u, false);
        }
    }

    /** Stores a finished transfer for its recipient and pushes it if signed in. */
    void deliver(Transfer t, byte[] data) {
        User.StoredFile f = new User.StoredFile(t.name, jid(t.from), t.desc, data, nextFileId++);
        User.StoredFile old = t.to.file(t.name);
        if (old != null) t.to.files.remove(old);
        t.to.files.add(f);
        if (t.to.client != null) t.to.client.send(Wire.line("file", "0", fileFields(f)));
    }

    /** Usage: ImServer &lt;seed file&gt; [port]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java imserver.ImServer <seed file> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("im.port", 5222);
        ImServer s;
        try (Reader r = new InputStreamReader(new FileInputStream(args[0]), "UTF-8")) {
            s = new ImServer(r, System.getProperty("im.domain", "im.local"));
        }
        System.out.println("listening on 127.0.0.1:" + s.start(port));
        Thread.currentThread().join(); // the accept thread is a daemon: keep the JVM up until killed
    }
}
