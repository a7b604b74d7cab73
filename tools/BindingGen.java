// Stands in for the Android Gradle plugin's view binding / data binding generation (no AGP in a Maven build).
// Usage: java tools/BindingGen.java <appPackage> <resDir> <outResDir> <outJavaDir>
// - copies resDir to outResDir; a <layout> file loses its <layout>/<data> wrapper and its @{..}/@={..} attributes
//   (binding expressions are not evaluated);
// - writes <appPackage>.databinding.<Name>Binding for every layout (fields from the default layout/ file), a BR class,
//   <appPackage>.DataBinderMapperImpl, androidx.databinding.DataBinderMapperImpl and androidx.databinding.DataBindingComponent.
import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Fields from a <merge> root or an <include> of one are looked up under the given root view,
 * because a merge leaves no wrapper view of its own to find by id.
 */
public class BindingGen {
    /**
     * Field is one generated binding field; type is null for an include, whose field is typed as
     * the included layout's binding class, idRef is a fully qualified R.id expression, and isRoot
     * marks an id on the layout's root element.
     */
    record Field(String name, String type, String idRef, String include, boolean isRoot) {}
    /**
     * Layout records one layout name: data is true when the file had a <layout> wrapper, rootType
     * is what getRoot() returns, and vars maps each variable name to its type with import aliases
     * already expanded.
     */
    record Layout(String name, boolean data, boolean merge, String rootType, List<Field> fields, Map<String, String> vars) {}

    /**
     * Group 1 is set only for android: ids and group 2 is the id name, which may contain dots;
     * "@+id/header.title" gives group 2 "header.title".
     */
    static final Pattern ID = Pattern.compile("@\\+?(android:)?id/([\\w.]+)");
    static final Set<String> ANDROID_VIEW = Set.of("View", "ViewStub", "SurfaceView", "TextureView");
    /**
     * Set once by main before any parsing; collect, binding, inflaters and writeMappers all read
     * it.
     */
    static String pkg;

    public static void main(String[] a) throws Exception {
        pkg = a[0];
        Path res = Path.of(a[1]), outRes = Path.of(a[2]), outJava = Path.of(a[3]);
        // Both output trees are cleared first so files from an earlier run, such as the binding of
        // a layout since deleted, do not survive.
        wipe(outRes);
        wipe(outJava);
        Map<String, Layout> layouts = new TreeMap<>();
        List<Path> files;
        // Files are sorted so the visiting order, and with it which variant of a layout is stored,
        // does not depend on the file system.
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            // Maps the source path into the output tree, so res/layout/main.xml goes to
            // outRes/layout/main.xml.
            Path dest = outRes.resolve(res.relativize(f).toString());
            Files.createDirectories(dest.getParent());
            String dir = f.getParent().getFileName().toString(), file = f.getFileName().toString();
            // Only XML files directly inside layout or layout-* directories are parsed; everything
            // else, values files included, is copied unchanged.
            if (!(dir.equals("layout") || dir.startsWith("layout-")) || !file.endsWith(".xml")) { Files.copy(f, dest); continue; }
            // The default factory is not namespace aware, so attributes are read by their literal
            // prefixed names such as "android:id" and "tools:viewBindingIgnore".
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
            Element root = doc.getDocumentElement();
            boolean data = root.getTagName().equals("layout");
            Map<String, String> vars = new LinkedHashMap<>();
            // unwrap edits doc in place, so the copy written below already has the plain root view
            // and no binding expressions.
            if (data) root = unwrap(doc, root, vars);
            String name = file.substring(0, file.length() - 4);
            // A qualified variant is stored only if no file of that name is stored yet, while the
            // layout/ file always replaces it; a name like layout-land/x.xml sorts before
            // layout/x.xml, so the default file still wins when both exist.
            if (!"true".equals(root.getAttribute("tools:viewBindingIgnore")) && (dir.equals("layout") || !layouts.containsKey(name)))
                layouts.put(name, parse(name, data, root, vars));
            // Plain layouts are copied byte for byte; only <layout> files are written out again
            // from the edited DOM.
            if (!data) { Files.copy(f, dest); continue; }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            t.transform(new DOMSource(doc), new StreamResult(dest.toFile()));
        }
        // Data layouts get a ViewDataBinding subclass and plain ones a ViewBinding class; the full
        // map is passed so include fields can check whether the included layout is a <merge>.
        for (Layout l : layouts.values()) write(outJava, pkg + ".databinding", binding(l), l.data ? binding(l, layouts) : viewBinding(l, layouts));
        writeMappers(outJava, layouts);
    }

    // <layout> -> its real root view (xmlns moved onto it); collects <variable>s, drops @{..} attributes everywhere
    static Element unwrap(Document doc, Element layout, Map<String, String> vars) {
        Element view = null;
        Map<String, String> imports = new HashMap<>();
        for (Element c : children(layout)) {
            // The first child other than <data> becomes the root view; any later such children are
            // dropped along with <layout>.
            if (!c.getTagName().equals("data")) { if (view == null) view = c; continue; }
            for (Element d : children(c)) if (d.getTagName().equals("import")) {
                String type = d.getAttribute("type"), alias = d.getAttribute("alias");
                // Without an alias the key is the simple class name, so type "java.util.List" is
                // keyed "List".
                imports.put(alias.isEmpty() ? type.substring(type.lastIndexOf('.') + 1) : alias, type);
            }
            // The import loop runs first, so each identifier not preceded by a word character or
            // dot is swapped for its import; with User imported as com.example.User,
            // "java.util.List<User>" becomes "java.util.List<com.example.User>".
            for (Element d : children(c)) if (d.getTagName().equals("variable"))
                vars.put(d.getAttribute("name"), Pattern.compile("(?<![\\w.])[A-Za-z_]\\w*").matcher(d.getAttribute("type"))
                        .replaceAll(m -> Matcher.quoteReplacement(imports.getOrDefault(m.group(), m.group()))));
        }
        NamedNodeMap attrs = layout.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr at = (Attr) attrs.item(i);
            // Namespace declarations are plain attributes here; copying them onto the view keeps
            // prefixes like android: declared once <layout> is gone, unless the view already
            // declares the same prefix.
            if (at.getName().startsWith("xmlns") && !view.hasAttribute(at.getName())) view.setAttribute(at.getName(), at.getValue());
        }
        // The view is detached from <layout> first, then takes its place as the document element.
        layout.removeChild(view);
        doc.replaceChild(view, layout);
        stripExpressions(view);
        return view;
    }

    static void stripExpressions(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // The map is live and shrinks on each removal, so walking it backwards keeps the remaining
        // indexes valid.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            String v = attrs.item(i).getNodeValue().trim();
            if (v.startsWith("@{") || v.startsWith("@={")) e.removeAttribute(attrs.item(i).getNodeName());
        }
        for (Element c : children(e)) stripExpressions(c);
    }

    static Layout parse(String name, boolean data, Element root, Map<String, String> vars) {
        boolean merge = root.getTagName().equals("merge");
        List<Field> fields = new ArrayList<>();
        collect(root, true, fields);
        // Duplicate ids yield one field, keeping the first occurrence in document order.
        Map<String, Field> unique = new LinkedHashMap<>();
        for (Field f : fields) unique.putIfAbsent(f.name, f);
        // A <merge> root has no single view, so getRoot() is typed as android.view.View.
        return new Layout(name, data, merge, merge ? "android.view.View" : viewType(root), new ArrayList<>(unique.values()), vars);
    }

    static void collect(Element e, boolean isRoot, List<Field> out) {
        String tag = e.getTagName();
        // These tags and their whole subtrees produce no fields.
        if (tag.equals("requestFocus") || tag.equals("tag") || tag.equals("fragment")) return;
        Matcher m = ID.matcher(e.getAttribute("android:id"));
        // A <merge> with an id gets no field of its own, but its children are still walked.
        if (m.matches() && !tag.equals("merge")) {
            // Dots in the id become underscores to match the R field, so "@+id/a.b" refers to
            // pkg.R.id.a_b.
            String idRef = (m.group(1) != null ? "android" : pkg) + ".R.id." + m.group(2).replace('.', '_');
            Matcher inc = Pattern.compile("@layout/(\\w+)").matcher(e.getAttribute("layout"));
            // An <include> without a @layout/name reference gets no field; a matching one is named
            // after the include's own id.
            if (tag.equals("include")) { if (inc.matches()) out.add(new Field(camel(m.group(2)), null, idRef, inc.group(1), false)); }
            else out.add(new Field(camel(m.group(2)), viewType(e), idRef, null, isRoot));
        }
        // Only the top call passes isRoot true, so just the root element can be marked as the
        // root.
        for (Element c : children(e)) collect(c, false, out);
    }

    // the class LayoutInflater creates for a tag
    static String viewType(Element e) {
        String tag = e.getTagName();
        // A <view> tag takes its class from the class attribute, falling back to plain View.
        if (tag.equals("view")) tag = e.getAttribute("class").isEmpty() ? "View" : e.getAttribute("class");
        if (tag.contains(".")) return tag;
        // Names with a dot are kept as written; otherwise TextView gives android.widget.TextView
        // and ViewStub gives android.view.ViewStub.
        return (ANDROID_VIEW.contains(tag) ? "android.view." : tag.equals("WebView") ? "android.webkit." : "android.widget.") + tag;
    }

    static String viewBinding(Layout l, Map<String, Layout> all) {
        String cls = binding(l), type = l.rootType;
        StringBuilder s = new StringBuilder("public final class " + cls + " implements androidx.viewbinding.ViewBinding {\n");
        s.append("  private final ").append(type).append(" rootView_;\n");
        fieldDecls(s, l);
        s.append("\n  private ").append(cls).append("(android.view.View rootView) {\n");
        // Each field comes from lookup, with req as the plain case, so a missing required view
        // throws naming its id instead of leaving null.
        for (Field f : l.fields) s.append("    this.").append(f.name).append(" = ").append(lookup(f, all, "rootView", "req(rootView, " + f.idRef + ")")).append(";\n");
        s.append("    this.rootView_ = (").append(type).append(") rootView;\n");
        s.append("  }\n\n  @Override public ").append(type).append(" getRoot() { return rootView_; }\n");
        inflaters(s, l, cls);
        s.append("  public static ").append(cls).append(" bind(android.view.View rootView) {\n");
        s.append("    if (rootView == null) throw new NullPointerException(\"rootView\");\n");
        s.append("    return new ").append(cls).append("(rootView);\n  }\n\n");
        s.append("  private static <T extends android.view.View> T req(android.view.View root, int id) {\n");
        s.append("    T view = androidx.viewbinding.ViewBindings.findChildViewById(root, id);\n");
        s.append("    if (view == null) throw new NullPointerException(\"Missing required view with ID: \" + root.getResources().getResourceName(id));\n");
        return s.append("    return view;\n  }\n}\n").toString();
    }

    static String binding(Layout l, Map<String, Layout> all) {
        String cls = binding(l);
        StringBuilder s = new StringBuilder("public class " + cls + " extends androidx.databinding.ViewDataBinding {\n");
        fieldDecls(s, l);
        // Each variable gets a protected backing field with an m prefix, so variable "user"
        // becomes mUser.
        l.vars.forEach((n, t) -> s.append("  protected ").append(t).append(" m").append(cap(n)).append(";\n"));
        s.append("\n  public ").append(cls).append("(androidx.databinding.DataBindingComponent component, android.view.View root) {\n");
        s.append("    super(component, root, 0);\n    android.view.View v;\n");
        for (Field f : l.fields) {
            String find = "androidx.viewbinding.ViewBindings.findChildViewById(root, " + f.idRef + ")";
            // An include of a non-merge layout is bound only if its view is found, otherwise the
            // field stays null; other fields go through lookup with the nullable
            // findChildViewById, not req.
            s.append("    this.").append(f.name).append(" = ").append(f.include == null || merge(f, all) ? lookup(f, all, "root", find)
                    : "(v = " + find + ") == null ? null : " + binding(f.include) + ".bind(v)").append(";\n");
        }
        s.append("    setRootTag(root);\n  }\n\n");
        l.vars.forEach((n, t) -> {
            s.append("  public void set").append(cap(n)).append("(").append(t).append(" ").append(n).append(") { this.m").append(cap(n)).append(" = ").append(n).append("; }\n");
            s.append("  public ").append(t).append(" get").append(cap(n)).append("() { return m").append(cap(n)).append("; }\n");
        });
        s.append("\n  @Override public boolean setVariable(int variableId, Object variable) {\n");
        // Each variable is matched against its BR constant; an id matching none of them returns
        // false.
        l.vars.forEach((n, t) -> s.append("    if (").append(pkg).append(".BR.").append(n).append(" == variableId) { set").append(cap(n))
                .append("((").append(t).append(") variable); return true; }\n"));
        s.append("    return false;\n  }\n\n");
        // With these no-op overrides the binding never reports pending work, so variable state
        // lives only in the setters and getters.
        s.append("  @Override protected void executeBindings() {}\n");
        s.append("  @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }\n");
        s.append("  @Override public boolean hasPendingBindings() { return false; }\n");
        s.append("  @Override public void invalidateAll() {}\n");
        inflaters(s, l, cls);
        s.append("  public static ").append(cls).append(" bind(android.view.View view) {\n");
        s.append("    return new ").append(cls).append("(androidx.databinding.DataBindingUtil.getDefaultComponent(), view);\n  }\n}\n");
        return s.toString();
    }

    static void fieldDecls(StringBuilder s, Layout l) {
        // Include fields are typed as the included layout's binding class, all others as the view
        // class.
        for (Field f : l.fields) s.append("  public final ").append(f.include != null ? binding(f.include) : f.type).append(" ").append(f.name).append(";\n");
    }

    static boolean merge(Field f, Map<String, Layout> all) {
        // False when the included layout has no entry, for example when it is ignored via
        // tools:viewBindingIgnore, so such an include is bound through the view found by its id.
        return all.containsKey(f.include) && all.get(f.include).merge;
    }

    // the root's own id is the root; an include of a <merge> layout binds the views it added under the root
    static String lookup(Field f, Map<String, Layout> all, String root, String find) {
        // For the root element's own id the field is simply the root view, cast to its type.
        if (f.isRoot) return "(" + f.type + ") " + root;
        if (f.include == null) return find;
        return binding(f.include) + ".bind(" + (merge(f, all) ? root : find) + ")";
    }

    /**
     * Merge layouts get only a parent-taking inflate that attaches to parent and binds it, data
     * layouts delegate to DataBindingUtil.inflate, and plain layouts inflate and bind the new
     * root.
     */
    static void inflaters(StringBuilder s, Layout l, String cls) {
        String id = pkg + ".R.layout." + l.name;
        s.append("\n");
        if (l.merge) {
            s.append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent) {\n");
            s.append("    if (parent == null) throw new NullPointerException(\"parent\");\n");
            s.append("    inflater.inflate(").append(id).append(", parent);\n    return bind(parent);\n  }\n\n");
            return;
        }
        s.append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n");
        s.append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n");
        if (l.data) {
            s.append("    return androidx.databinding.DataBindingUtil.inflate(inflater, ").append(id).append(", parent, attachToParent);\n  }\n\n");
            return;
        }
        // Inflating with attachToRoot false returns the layout's own root rather than parent; it
        // is added by hand when requested and then bound.
        s.append("    android.view.View root = inflater.inflate(").append(id).append(", parent, false);\n");
        s.append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n");
    }

    static void writeMappers(Path out, Map<String, Layout> layouts) throws Exception {
        StringBuilder m = new StringBuilder("public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {\n");
        m.append("  @Override public androidx.databinding.ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent component, android.view.View view, int layoutId) {\n");
        // Only data layouts get a mapper entry; R.layout needs no package because the mapper is
        // generated in pkg.
        for (Layout l : layouts.values()) if (l.data)
            m.append("    if (layoutId == R.layout.").append(l.name).append(") return new ").append(pkg).append(".databinding.").append(binding(l)).append("(component, view);\n");
        m.append("    return null;\n  }\n\n");
        // The remaining mapper methods return null or 0, so only lookup by a single root view and
        // layout id is served.
        m.append("  @Override public androidx.databinding.ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent component, android.view.View[] views, int layoutId) { return null; }\n");
        m.append("  @Override public int getLayoutId(String tag) { return 0; }\n");
        m.append("  @Override public String convertBrIdToString(int id) { return null; }\n}\n");
        write(out, pkg, "DataBinderMapperImpl", m.toString());
        // The androidx.databinding mapper just wraps the app's mapper in a MergedDataBinderMapper.
        write(out, "androidx.databinding", "DataBinderMapperImpl", "public class DataBinderMapperImpl extends MergedDataBinderMapper {\n"
                + "  DataBinderMapperImpl() { addMapper(new " + pkg + ".DataBinderMapperImpl()); }\n}\n");
        write(out, "androidx.databinding", "DataBindingComponent", "public interface DataBindingComponent {}\n");
        StringBuilder br = new StringBuilder("public class BR {\n  public static final int _all = 0;\n");
        // Variables from all layouts are deduplicated and sorted, then numbered from 1 after _all
        // = 0; names item and user give item = 1 and user = 2, and a name shared by two layouts
        // gets one id.
        List<String> names = layouts.values().stream().flatMap(l -> l.vars.keySet().stream()).distinct().sorted().collect(Collectors.toList());
        for (int i = 0; i < names.size(); i++) br.append("  public static final int ").append(names.get(i)).append(" = ").append(i + 1).append(";\n");
        write(out, pkg, "BR", br.append("}\n").toString());
    }

    static void write(Path out, String pack, String cls, String body) throws Exception {
        // Package com.example.databinding with class MainBinding is written to
        // out/com/example/databinding/MainBinding.java.
        Path f = out.resolve(pack.replace('.', '/')).resolve(cls + ".java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "// Generated by tools/BindingGen.java\npackage " + pack + ";\n\n" + body);
    }

    static List<Element> children(Element e) {
        List<Element> r = new ArrayList<>();
        // Only element nodes are kept, skipping text, whitespace and comments.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) r.add((Element) n);
        return r;
    }

    static String binding(Layout l) { return binding(l.name); }

    static String binding(String layout) {
        // Each underscore-separated part is capitalized, so activity_main gives
        // ActivityMainBinding.
        return Arrays.stream(layout.split("_")).map(BindingGen::cap).collect(Collectors.joining()) + "Binding";
    }

    // AGP: tv_name -> tvName (the first part kept as written)
    static String camel(String id) {
        // Runs of non-alphanumeric characters, underscores and dots included, split the id, so
        // "header.title" gives headerTitle.
        String[] p = id.split("[^A-Za-z0-9]+");
        StringBuilder s = new StringBuilder(p[0]);
        for (int i = 1; i < p.length; i++) s.append(cap(p[i]));
        return s.toString();
    }

    /**
     * Only the first character is uppercased; the rest stays as written.
     */
    static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    static void wipe(Path p) throws Exception {
        if (!Files.exists(p)) return;
        // Reverse order deletes children before their parent directory, so each directory is empty
        // when its turn comes.
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
    }
}
