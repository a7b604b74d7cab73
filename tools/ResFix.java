/*
 * Prepares unzipped library resources for linking by an older aapt. main collects each library's
 * res directory except _resfix, deletes API-qualified directories above MAXAPI and gathers the XML
 * files left directly inside the others. A first pass reads every <macro> from values files into
 * macros, so references resolve whatever file defines them; a second pass rewrites values files
 * with fixValues and others with fixOther, then inlines @macro references. Both passes fill the
 * shared localAttrs and ids, which main writes out last as resfix.xml.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Rewrites unzipped AAR resources (AARSDIR/NAME/res) so that Debian's aapt 10 (API 29) links them:
 * - res dirs qualified -vNN with NN above MAXAPI are deleted;
 * - {@code <macro>}s are removed and {@code @macro/x} inlined;
 * - {@code <id name="x"/>} becomes {@code <item type="id" name="x"/>};
 * - a percentage {@code <dimen>} becomes a fraction item;
 * - {@code <attr name="android:x" format=..>} (in styleables) loses its format; if x is unknown to the framework it
 *   becomes a local attr resfix_android_x (android-prep.sh renames the R fields back to ..._android_x);
 * - style items and XML attributes naming an unknown android:x are removed;
 * - every {@code @+id/x} in non-values XML is declared as an id (aapt 1 rejects forward references).
 * Local attrs and ids are declared in AARSDIR/_resfix/res/values/resfix.xml.
 * usage: java ResFix.java AARSDIR FRAMEWORK_ATTRS_FILE MAXAPI
 */
public class ResFix {
    /**
     * Framework attribute names read one per line and compared against bare names without the
     * android: prefix.
     */
    static Set<String> known;
    static final Map<String, String> localAttrs = new TreeMap<>(); // name -> format attribute text (may be "")
    /**
     * Ids from @+id references in non-values files; the sorted set removes duplicates across all
     * libraries.
     */
    static final Set<String> ids = new TreeSet<>();
    /**
     * Macro name to its trimmed body, filled before any file is rewritten.
     */
    static final Map<String, String> macros = new TreeMap<>();

    /**
     * The lookahead makes -vNN match only as a whole qualifier, so "values-v31" yields 31.
     */
    static final Pattern QUALIFIER_API = Pattern.compile("-v(\\d+)(?=-|$)");
    /**
     * The match takes leading whitespace so a removed macro leaves no blank indented line; DOTALL
     * lets a body span lines.
     */
    static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([\\w.]+)");
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches values such as 50% or 10%p.
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[\\d.]+%p?)\\s*</dimen>");
    /**
     * Groups 1 and 3 hold the attributes before and after name, and group 4 is "/" for a
     * self-closing tag.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\s+([^>]*?)name=\"android:(\\w+)\"([^>]*?)(/?)>");
    static final Pattern FORMAT = Pattern.compile("\\s*format=\"[^\"]*\"");
    static final Pattern ANDROID_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:(\\w+)\\s*=\\s*\"[^\"]*\"");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([\\w.]+)");

    public static void main(String[] args) throws IOException {
        Path aars = Path.of(args[0]);
        known = new HashSet<>(Files.readAllLines(Path.of(args[1])));
        int maxApi = Integer.parseInt(args[2]);
        List<Path> resDirs = new ArrayList<>();
        try (Stream<Path> s = Files.list(aars)) {
            // The generated _resfix directory is skipped so output of an earlier run is not
            // processed as a library.
            s.filter(d -> !d.getFileName().toString().equals("_resfix")).map(d -> d.resolve("res"))
                    .filter(Files::isDirectory).sorted().forEach(resDirs::add);
        }
        List<Path> files = new ArrayList<>();
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.list(res)) {
                for (Path dir : (Iterable<Path>) s::iterator) {
                    Matcher m = QUALIFIER_API.matcher(dir.getFileName().toString());
                    // With MAXAPI 29, values-v31 is deleted whole while values-v28 is kept.
                    if (m.find() && Integer.parseInt(m.group(1)) > maxApi) delete(dir);
                    else if (Files.isDirectory(dir)) try (Stream<Path> f = Files.list(dir)) {
                        f.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
                    }
                }
            }
        }
        for (Path f : files) {
            if (!isValues(f)) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String fixed = isValues(f) ? fixValues(text) : fixOther(text);
            // Runs after either fix so macro references are inlined in every kind of file.
            fixed = replace(MACRO_REF, fixed, m -> Matcher.quoteReplacement(macro(m.group(1))));
            // Files are written only when some rule changed their text.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each local attr is declared with the format text kept for it, which may be empty.
        localAttrs.forEach((name, format) -> out.append("    <attr name=\"resfix_android_").append(name).append('"')
                .append(format).append("/>\n"));
        ids.forEach(id -> out.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n"));
        out.append("</resources>\n");
        Path values = aars.resolve("_resfix/res/values");
        Files.createDirectories(values);
        Files.writeString(values.resolve("resfix.xml"), out);
    }

    static boolean isValues(Path f) {
        return f.getParent().getFileName().toString().startsWith("values");
    }

    static String macro(String name) {
        String v = macros.get(name);
        if (v == null) throw new IllegalStateException("unknown macro " + name);
        // Expands macros that reference other macros; an undefined name stops the whole run with
        // an exception.
        return replace(MACRO_REF, v, m -> Matcher.quoteReplacement(macro(m.group(1))));
    }

    static String fixValues(String text) {
        text = MACRO.matcher(text).replaceAll("");
        text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
        text = FRACTION_DIMEN.matcher(text).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        text = replace(ANDROID_ATTR, text, m -> {
            // attrs holds every attribute of the tag except name.
            String attrs = m.group(1) + m.group(3), format = "", name = "android:" + m.group(2);
            Matcher f = FORMAT.matcher(attrs);
            if (f.find()) format = " " + f.group().trim();
            if (!known.contains(m.group(2))) {
                name = "resfix_android_" + m.group(2);
                // merge keeps the first non-empty format, so a first use with no format and a
                // later one with format="color" give format="color".
                localAttrs.merge(m.group(2), format, (a, b) -> a.isEmpty() ? b : a);
            }
            // The format is dropped for known and local names alike; other attributes are kept,
            // and quoteReplacement stops $ or \ in them acting as group references.
            String rest = FORMAT.matcher(attrs).replaceAll("").trim();
            return Matcher.quoteReplacement("<attr name=\"" + name + "\"" + (rest.isEmpty() ? "" : " " + rest) + m.group(4) + ">");
        });
        // Style items for unknown android attributes are removed together with their leading
        // whitespace; known ones are kept verbatim.
        return replace(ANDROID_ITEM, text, m -> known.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
    }

    static String fixOther(String text) {
        Matcher m = NEW_ID.matcher(text);
        while (m.find()) ids.add(m.group(1));
        // XML attributes naming unknown android attributes are removed together with their leading
        // whitespace.
        return replace(ANDROID_XML_ATTR, text, a -> known.contains(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
    }

    static String replace(Pattern p, String text, Function<MatchResult, String> f) {
        return p.matcher(text).replaceAll(f);
    }

    static void delete(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order deletes children before their directory, which Files.delete needs
            // empty.
            for (Path x : (Iterable<Path>) s.sorted((a, b) -> b.compareTo(a))::iterator) Files.delete(x);
        }
    }
}
