// Server replacement (stand-in) for the IM server, which cannot be had; used by the app in the emulator and by the tests.
package imserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** One client connection: reads request lines, answers them from the server state; also takes HTTP uploads. */
final class Client implements Runnable {
    private static final String[] STATUS = {"unknown", "online", "away", "extended away", "do not disturb", "offline"};
    private final ImServer srv;
    private final Socket sock;
    private final InputStream in;
    private final OutputStream out;
    /** The signed-in user of this connection, or null. */
    User user;
    private Wire.Msg req;

    Client(ImServer srv, Socket sock) throws IOException {
        this.srv = srv;
        this.sock = sock;
        this.in = new BufferedInputStream(sock.getInputStream());
        this.out = sock.getOutputStream();
    }

    public void run() {
        try {
            String line = readLine();
            if (line != null && (line.startsWith("POST /") || line.startsWith("PUT /"))) {
                httpUpload(line);
                return;
            }
            for (boolean more = true; more && line != null; line = more ? readLine() : null) {
                if (line.isEmpty()) continue;
                synchronized (srv) {
                    req = Wire.parse(line);
                    try {
                        more = handle();
                    } catch (RuntimeException e) {
                        error(500, "server error: " + e);
                    }
                }
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            srv.gone(this);
            close();
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                if (b.size() == 0) return null;
                break;
            }
            b.write(c);
        }
        String s = b.toString("UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    synchronized void send(String line) {
        try {
            out.write(Wire.utf8(line + "\n"));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            sock.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void push(String type, String... kv) {
        send(Wire.line(type, "0", kv));
    }

    private boolean result(String... kv) {
        String[] all = new String[kv.length + 2];
        all[0] = "status";
        all[1] = "3";
        System.arraycopy(kv, 0, all, 2, kv.length);
        send(Wire.line("result", req.id, all));
        return true;
    }

    private boolean error(int code, String text) {
        send(Wire.line("error", req.id, "code", String.valueOf(code), "text", text));
        return true;
    }

    private boolean text(String body) {
        send(Wire.line("text", req.id, "body", body));
        return true;
    }

    private String f(String key) {
        return req.get(key);
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Answers the current request; false closes the connection. */
    private boolean handle() {
        String t = req.type;
        if (t.equals("login")) return login();
        if (t.equals("ping")) return ping();
        if (user == null) return error(401, "not signed in");
        if (t.equals("presence")) return presence();
        if (t.equals("account")) return account();
        if (t.equals("statusupdate")) return statusUpdate();
        if (t.equals("sync")) return result("syncdata", "contacts-" + user.name + ".dat");
        if (t.equals("updategroups")) return updateGroups();
        if (t.equals("rosteritem")) return rosterItem();
        if (t.equals("query")) return query();
        if (t.equals("services")) return result("names", String.join(",", user.services.keySet()));
        if (t.equals("addservice")) return addService();
        if (t.equals("removeservice")) return removeService();
        if (t.equals("nick")) return nick();
        if (t.equals("msg")) return msg();
        if (t.equals("sendfile")) return sendFile();
        if (t.equals("confirm")) return confirm();
        if (t.equals("upload")) return upload();
        if (t.equals("acceptfile")) return acceptFile();
        if (t.equals("deletefile")) return deleteFile();
        if (t.equals("logout")) {
            result();
            srv.signOut(this);
            return false;
        }
        return error(404, "unknown request " + t);
    }

    private boolean login() {
        User u = srv.userOf(f("user"));
        if (u == null || !u.password.equals(f("password"))) return error(401, "wrong user name or password");
        if (user != null) srv.signOut(this);
        if (u.client != null && u.client != this) { // signed in elsewhere: this connection takes over
            u.client.user = null;
            u.client.close();
        }
        user = u;
        for (String g : u.groups) push("group", "name", g);
        for (User.Contact c : u.contacts.values()) push("contact", srv.contactFields(c));
        for (String s : u.services.keySet()) push("service", "name", s);
        for (User.StoredFile sf : u.files) push("file", ImServer.fileFields(sf));
        for (String[] m : u.offline) push("msg", "from", m[0], "body", m[1], "offline", "1", "contacts", m.length > 2 ? m[2] : null);
        u.offline.clear();
        u.client = this;
        u.status = 1;
        u.statusText = "";
        srv.presence(u, false);
        return result("nick", u.nick, "jid", srv.jid(u), "domain", srv.domain, "supported", srv.supported);
    }

    private boolean ping() {
        int on = 0;
        for (User u : srv.users.values()) if (u.client != null) on++;
        return text("Connection test: OK\nServer: imserver at " + srv.domain
            + "\nUptime: " + (System.currentTimeMillis() - srv.started) / 1000 + " seconds"
            + "\nUsers signed in: " + on + " of " + srv.users.size());
    }

    private boolean presence() {
        int s = num(f("status"), -1);
        if (s == 0) s = 1; // the request's 0 is "online", which contacts see as 1
        if (s < 1 || s > 5) return error(406, "bad status " + f("status"));
        user.status = s;
        user.statusText = f("show");
        srv.presence(user, false);
        return result();
    }

    private boolean account() {
        StringBuilder svc = new StringBuilder();
        for (String id : user.services.keySet()) {
            svc.append(svc.length() == 0 ? "" : ", ").append(id).append(" (").append(user.services.get(id)[0]).append(')');
        }
        return text("Account: " + srv.jid(user) + "\nNickname: " + user.nick
            + "\nStatus: " + STATUS[user.status] + (user.statusText.isEmpty() ? "" : " (" + user.statusText + ")")
            + "\nContacts: " + user.contacts.size()
            + "\nGroups: " + user.groups.size() + (user.groups.isEmpty() ? "" : " (" + String.join(", ", user.groups) + ")")
            + "\nActive services: " + (svc.length() == 0 ? "none" : svc.toString())
            + "\nStored files: " + user.files.size());
    }

    private boolean statusUpdate() {
        int online = 0, queued = 0;
        for (User.Contact c : user.contacts.values()) {
            int st = srv.statusOf(c);
            if (st >= 1 && st <= 4) online++;
        }
        String me = srv.jid(user);
        for (User u : srv.users.values()) for (String[] m : u.offline) if (m[0].equals(me)) queued++;
        return text("Contacts online: " + online + " of " + user.contacts.size()
            + "\nFiles waiting: " + user.files.size()
            + "\nOffline messages waiting for delivery: " + (queued + user.offline.size()));
    }

    private Set<String> usedGroups() {
        Set<String> used = new HashSet<String>();
        for (User.Contact c : user.contacts.values()) used.addAll(c.groups);
        return used;
    }

    private void addGroups(List<String> names) {
        for (String g : names) if (!user.groups.contains(g)) user.groups.add(g);
    }

    private boolean updateGroups() {
        Set<String> before = usedGroups(), named = new HashSet<String>();
        List<String> added = new ArrayList<String>();
        for (int k = 0, n = num(f("n"), 0); k < n; k++) {
            List<String> groups = Wire.split(req.f.get("groups" + k));
            named.addAll(groups);
            added.addAll(groups);
            User.Contact c = user.contacts.get(f("id" + k));
            if (c == null) continue; // not in the roster: nothing to update
            c.groups = groups;
            if (!f("name" + k).isEmpty()) c.name = f("name" + k);
            push("contact", srv.contactFields(c));
        }
        Set<String> after = usedGroups();
        for (Iterator<String> it = user.groups.iterator(); it.hasNext(); ) {
            String g = it.next();
            if (before.contains(g) && !after.contains(g) && !named.contains(g)) it.remove();
        }
        addGroups(added);
        return result();
    }

    private boolean rosterItem() {
        String jid = f("jid");
        if (jid.isEmpty()) return error(406, "no jid");
        if (num(f("action"), 0) == 4) {
            if (user.contacts.remove(jid) == null) return error(404, "no contact " + jid);
            push("remove", "jid", jid);
            return result();
        }
        User.Contact c = user.contacts.get(jid);
        if (c == null) c = newContact(user, jid);
        if (!f("name").isEmpty()) c.name = f("name");
        if (req.f.containsKey("groups")) {
            c.groups = Wire.split(f("groups"));
            addGroups(c.groups);
        }
        if (num(f("action"), 0) == 2) askAuthorization(c);
        push("contact", srv.contactFields(c));
        return result();
    }

    /**
     * Action 2: this user asks the contact for its authorization. A user of this server gets this
     * user as a waiting contact; when the contact was the one waiting, this answers it, and both
     * are authorized.
     */
    private void askAuthorization(User.Contact c) {
        boolean answer = c.pending;
        c.pending = false;
        c.auth |= answer;
        User to = srv.userOf(c.jid);
        if (to == null) return;
        User.Contact back = to.contacts.get(srv.jid(user));
        if (back == null) {
            back = newContact(to, srv.jid(user));
            back.pending = true;
            if (!to.groups.isEmpty()) back.groups.add(to.groups.get(to.groups.size() - 1));
        }
        back.auth |= answer;
        if (to.client != null) to.client.send(Wire.line("contact", "0", srv.contactFields(back)));
    }

    /** A new roster entry of owner, not authorized until the contact authorizes owner. */
    private User.Contact newContact(User owner, String jid) {
        User.Contact c = new User.Contact();
        c.jid = jid;
        c.name = jid.indexOf('@') > 0 ? jid.substring(0, jid.indexOf('@')) : jid;
        c.service = srv.userOf(jid) != null ? "nimbuzz" : "xmpp";
        c.auth = false;
        owner.contacts.put(jid, c);
        return c;
    }

    /** "icq.im.local" gives "icq". */
    private String serviceId() {
        String s = f("service");
        return s.indexOf('.') < 0 ? s : s.substring(0, s.indexOf('.'));
    }

    private boolean query() {
        String[] reg = user.services.get(serviceId());
        if (reg == null) return result("registered", "0");
        return result("registered", "1", serviceId().equals("msn") ? "user" : "username", reg[0]);
    }

    private boolean addService() {
        String id = serviceId();
        if (id.isEmpty()) return error(406, "no service");
        if (user.services.containsKey(id)) return error(406, id + " is already registered");
        if (f("password").length() < 4) return error(406, "password too short");
        user.services.put(id, new String[] {f("username"), f("password")});
        push("service", "name", id);
        return result();
    }

    private boolean removeService() {
        if (user.services.remove(serviceId()) == null) return error(404, serviceId() + " is not registered");
        return result();
    }

    private boolean nick() {
        // a blank nickname clears it: the user name shows instead
        user.nick = f("nick").trim().isEmpty() ? user.name : f("nick");
        srv.presence(user, true);
        return result("nick", user.nick);
    }

    private boolean msg() {
        User to = srv.userOf(f("to"));
        if (to == null) {
            // a contact of an outside service: accepted, but there is no network to pass it on to
            return user.contacts.containsKey(f("to")) ? result() : error(404, "unknown recipient " + f("to"));
        }
        if (to.client != null) to.client.send(Wire.line("msg", "0", "from", srv.jid(user), "body", f("body")));
        else to.offline.add(new String[] {srv.jid(user), f("body")});
        return result();
    }

    private boolean sendFile() {
        String sid = f("session");
        User to = srv.userOf(f("to"));
        if (to == null) return result("type", "rejected", "session", sid);
        ImServer.Transfer t = new ImServer.Transfer();
        t.from = user;
        t.to = to;
        t.name = f("name");
        t.desc = f("desc");
        srv.transfers.put(sid, t);
        long size;
        try {
            size = Long.parseLong(f("size").trim());
        } catch (NumberFormatException e) {
            size = 0;
        }
        if (size > srv.maxInline) {
            return result("type", "redirect", "session", sid, "path", "http://127.0.0.1:" + srv.port + "/upload/" + sid);
        }
        return result("type", "offer", "session", sid);
    }

    /** The transfer of this user with the request's session id, or null. */
    private ImServer.Transfer transfer() {
        ImServer.Transfer t = srv.transfers.get(f("session"));
        return t != null && t.from == user ? t : null;
    }

    private boolean confirm() {
        return result("type", transfer() == null ? "closed" : "ready", "session", f("session"));
    }

    private boolean upload() {
        ImServer.Transfer t = transfer();
        if (t == null) return result("type", "closed", "session", f("session"));
        byte[] data;
        try {
            data = Wire.unhex(f("data"));
        } catch (IllegalArgumentException e) {
            return error(406, "bad data: " + e.getMessage());
        }
        srv.transfers.remove(f("session"));
        srv.deliver(t, data);
        return result("type", "complete", "session", f("session"));
    }

    private boolean acceptFile() {
        User.StoredFile sf = user.file(f("name"));
        if (sf == null) return error(404, "no file " + f("name"));
        return result("type", "filedata", "name", sf.name, "data", Wire.hex(sf.data));
    }

    private boolean deleteFile() {
        User.StoredFile sf = user.file(f("name"));
        if (sf == null) return error(404, "no file " + f("name"));
        user.files.remove(sf);
        return result();
    }

    /** Body of "POST|PUT /upload/&lt;session&gt;" (the redirect path of a large sendfile) completes that transfer. */
    private void httpUpload(String requestLine) throws IOException {
        String path = requestLine.split(" ")[1];
        int len = 0;
        for (String h = readLine(); h != null && !h.isEmpty(); h = readLine()) {
            if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
        }
        byte[] body = new byte[len];
        new DataInputStream(in).readFully(body);
        String sid = path.startsWith("/upload/") ? path.substring(8) : "";
        boolean ok;
        synchronized (srv) {
            ImServer.Transfer t = srv.transfers.remove(sid);
            ok = t != null;
            if (ok) srv.deliver(t, body);
        }
        String text = ok ? "complete\n" : "closed\n";
        out.write(Wire.utf8("HTTP/1.0 " + (ok ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/plain\r\nContent-Length: "
            + text.length() + "\r\nConnection: close\r\n\r\n" + text));
        out.flush();
    }
}
