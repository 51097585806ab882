// Server replacement (stand-in) for the IM server, which cannot be had; used by the app in the emulator and by the tests.
package imserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A registered user of the server and everything the server keeps for it. */
final class User {
    final String name;
    String password;
    String nick;
    /** Presence while signed in (1 online, 2 away, 3 extended away, 4 dnd, 5 invisible). */
    int status = 1;
    String statusText = "";
    /** The signed-in connection, null while signed out. */
    Client client;
    final List<String> groups = new ArrayList<String>();
    final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
    /** IM-service registrations: service id to {user name, password}. */
    final Map<String, String[]> services = new LinkedHashMap<String, String[]>();
    final List<StoredFile> files = new ArrayList<StoredFile>();
    /** Messages queued while signed out: {sender jid, body}. */
    final List<String[]> offline = new ArrayList<String[]>();

    User(String name, String password, String nick) {
        this.name = name;
        this.password = password;
        this.nick = nick;
    }

    StoredFile file(String fileName) {
        for (StoredFile f : files) if (f.name.equals(fileName)) return f;
        return null;
    }

    /** A roster entry. For jids of registered users the live fields are computed by the server instead. */
    static final class Contact {
        String jid;
        String name;
        String service;
        List<String> groups = new ArrayList<String>();
        int status;
        String features = "";
        String resources = "";
        boolean pending;
        boolean auth = true;
    }

    static final class StoredFile {
        final String name;
        final String from;
        final String desc;
        final byte[] data;
        final int id;

        StoredFile(String name, String from, String desc, byte[] data, int id) {
            this.name = name;
            this.from = from;
            this.desc = desc;
            this.data = data;
            this.id = id;
        }
    }
}
