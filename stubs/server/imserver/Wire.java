// Server replacement (stand-in) for the IM server, which cannot be had; used by the app in the emulator and by the tests.
package imserver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The line format: TYPE TAB ID TAB key=value ..., with \\ \t \n \r escapes; file data as lowercase hex. */
final class Wire {
    private Wire() {
    }

    /** One parsed request line. */
    static final class Msg {
        String type = "";
        String id = "0";
        final Map<String, String> f = new LinkedHashMap<String, String>();

        /** Field value, "" when absent. */
        String get(String key) {
            String v = f.get(key);
            return v == null ? "" : v;
        }
    }

    static Msg parse(String line) {
        Msg m = new Msg();
        String[] parts = line.split("\t", -1);
        m.type = unesc(parts[0]);
        if (parts.length > 1) m.id = unesc(parts[1]);
        for (int i = 2; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) m.f.put(unesc(parts[i]), "");
            else m.f.put(unesc(parts[i].substring(0, eq)), unesc(parts[i].substring(eq + 1)));
        }
        return m;
    }

    /** Builds a line from alternating keys and values; a pair with a null value is left out. */
    static String line(String type, String id, String... kv) {
        StringBuilder b = new StringBuilder(esc(type)).append('\t').append(esc(id));
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) b.append('\t').append(esc(kv[i])).append('=').append(esc(kv[i + 1]));
        }
        return b.toString();
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') b.append("\\\\");
            else if (c == '\t') b.append("\\t");
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else b.append(c);
        }
        return b.toString();
    }

    static String unesc(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static String hex(byte[] data) {
        StringBuilder b = new StringBuilder(data.length * 2);
        for (byte x : data) b.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return b.toString();
    }

    /** Decodes hex; IllegalArgumentException on odd length or a bad digit. */
    static byte[] unhex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex digit");
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Comma list to names (empty names dropped); null or "" gives an empty list. */
    static List<String> split(String list) {
        List<String> out = new ArrayList<String>();
        if (list != null) for (String s : list.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    static String join(List<String> names) {
        StringBuilder b = new StringBuilder();
        for (String s : names) b.append(b.length() == 0 ? "" : ",").append(s);
        return b.toString();
    }
}
