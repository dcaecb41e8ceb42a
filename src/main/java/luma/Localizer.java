/*
 * Loads one language table from a resource and looks strings up in it; each load replaces the
 * whole table.
 */
package luma;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Language strings, read from the UTF-8 resource "/" + code + ".txt" of KEY=value lines. Unknown
 * keys give "???", which callers test for.
 */
final class Localizer {

    private static Hashtable strings = new Hashtable();

    static void load(String code) {
        Hashtable table = new Hashtable();
        try {
            InputStreamReader in = new InputStreamReader(Localizer.class.getResourceAsStream("/" + code + ".txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // End of stream also ends a line, so a last line without a trailing newline is
                // still read.
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // Lines without '=' or with an empty key are skipped; the value is everything
                    // after the first '=', and a repeated key keeps its last value.
                    if (eq > 0) {
                        table.put(s.substring(0, eq), s.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            in.close();
        } catch (IOException e) {
        }
        strings = table;
    }

    static String get(String key) {
        String value = (String) strings.get(key);
        return value == null ? "???" : value;
    }
}
