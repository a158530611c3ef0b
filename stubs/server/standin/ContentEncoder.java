// Part of the STAND-IN SERVER (see StandInServer.java), which replaces the product's server for local runs and tests.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/*
 * Content format: a plain-text file that this encoder turns into the bytes the client reads.
 * One directive per line; leading blanks are ignored; a line starting with '#' is a comment.
 *
 * Section files (content/<section>.txt):
 *   section <name>         section name (default: the file name without .txt)
 *   include <file>         the lines of another file of the same folder, read in place
 *   kind <0|1>             0 = full content (default), 1 = partial update of a loaded section
 *   start <target>         start target (item type 6)
 *   prop <name> <value>    section property (item type 46): style, theme, parent, delobj, ...
 *   rebuild <screen>       screen to rebuild in a partial update (item type 21)
 *   element <code> <name>  an element (item type 1): i16 code and UTF name, then its field lines
 *
 * Field lines, in the client's read order of that element code (content.md section 4). A file
 * with field lines only (resources/<name>.txt, e.g. a theme) is encoded as those bytes alone.
 *   utf <text>             UTF string = rest of the line, may be empty; escapes \n \t \\
 *   i8|i16|i32|i64 <n>     signed big-endian integers; i64 also takes now, now+N, now-N (ms)
 *   bool <true|false>
 *   pairs                  i16 count, then (UTF key, UTF value) for each following line
 *     <key> <value>        "key value" (key without blanks; value = rest of the line)
 *   end                    ends the pairs block
 * Every other count (i16 n before n entries) is written by hand as an i16/i32 line.
 */
final class ContentEncoder {

    String name;
    int kind = 0;
    final List<byte[]> items = new ArrayList<byte[]>();
    private final Wire.Out fields = new Wire.Out();
    private Wire.Out element;
    private List<String[]> pairs;

    private final File dir;

    private ContentEncoder(String name, File dir) {
        this.name = name;
        this.dir = dir;
    }

    /** Encodes a file; the default section name is the file name without ".txt". */
    static ContentEncoder parse(File file) throws IOException {
        String base = file.getName().endsWith(".txt") ? file.getName().substring(0, file.getName().length() - 4) : file.getName();
        ContentEncoder c = new ContentEncoder(base, file.getParentFile());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            try {
                c.line(lines.get(i));
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        if (c.pairs != null) {
            throw new IOException(file + ": pairs without end");
        }
        c.closeElement();
        return c;
    }

    /** Body of the type-5 section packet. */
    byte[] sectionBody() throws IOException {
        Wire.Out o = new Wire.Out();
        o.writeUTF(name);
        o.writeByte(kind);
        o.writeInt(items.size());
        for (byte[] item : items) {
            o.write(item);
        }
        return o.bytes();
    }

    /** The bytes of the field lines outside any element. */
    byte[] fieldBytes() {
        return fields.bytes();
    }

    private void line(String raw) throws IOException {
        String s = raw.replaceAll("^\\s+", "");
        if (s.length() == 0 || s.startsWith("#")) {
            return;
        }
        int sp = s.indexOf(' ');
        String word = sp < 0 ? s : s.substring(0, sp);
        String rest = sp < 0 ? "" : s.substring(sp + 1);
        if (pairs != null) {
            if (word.equals("end")) {
                Wire.Out o = out();
                o.writeShort(pairs.size());
                for (String[] p : pairs) {
                    o.writeUTF(p[0]);
                    o.writeUTF(p[1]);
                }
                pairs = null;
            } else {
                pairs.add(new String[] { unescape(word), unescape(rest) });
            }
            return;
        }
        Wire.Out o = out();
        switch (word) {
        case "section": name = rest.trim(); break;
        case "include":
            for (String l : Files.readAllLines(new File(dir, rest.trim()).toPath(), StandardCharsets.UTF_8)) {
                line(l);
            }
            break;
        case "kind": kind = Integer.parseInt(rest.trim()); break;
        case "start": closeElement(); items.add(Wire.frame(6, utf(rest.trim()))); break;
        case "rebuild": closeElement(); items.add(Wire.frame(21, utf(rest.trim()))); break;
        case "prop": {
            closeElement();
            String[] kv = splitKey(rest);
            Wire.Out p = new Wire.Out();
            p.writeUTF(kv[0]);
            p.writeUTF(kv[1]);
            items.add(Wire.frame(46, p.bytes()));
            break;
        }
        case "element": {
            closeElement();
            String[] kv = splitKey(rest);
            element = new Wire.Out();
            element.writeShort(Integer.parseInt(kv[0]));
            element.writeUTF(kv[1]);
            break;
        }
        case "utf": o.writeUTF(unescape(rest)); break;
        case "i8": o.writeByte(Integer.parseInt(rest.trim())); break;
        case "i16": o.writeShort(Integer.parseInt(rest.trim())); break;
        case "i32": o.writeInt(Integer.parseInt(rest.trim())); break;
        case "i64": o.writeLong(longValue(rest.trim())); break;
        case "bool": o.writeBoolean(Boolean.parseBoolean(rest.trim())); break;
        case "pairs": pairs = new ArrayList<String[]>(); break;
        default: throw new IllegalArgumentException("unknown directive " + word);
        }
    }

    private Wire.Out out() {
        return element != null ? element : fields;
    }

    private void closeElement() {
        if (element != null) {
            items.add(Wire.frame(1, element.bytes()));
            element = null;
        }
    }

    private static byte[] utf(String s) throws IOException {
        Wire.Out o = new Wire.Out();
        o.writeUTF(s);
        return o.bytes();
    }

    private static String[] splitKey(String rest) {
        int sp = rest.indexOf(' ');
        return sp < 0 ? new String[] { rest, "" } : new String[] { rest.substring(0, sp), unescape(rest.substring(sp + 1)) };
    }

    private static long longValue(String v) {
        if (v.startsWith("now")) {
            return System.currentTimeMillis() + (v.length() > 3 ? Long.parseLong(v.substring(v.charAt(3) == '+' ? 4 : 3)) : 0);
        }
        return Long.parseLong(v);
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                sb.append(d == 'n' ? '\n' : d == 't' ? '\t' : d);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
