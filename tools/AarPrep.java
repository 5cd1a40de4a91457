/*
 * main does all the work in one pass, and the helpers are called only from it or from each other.
 * Static fields carry the shared state: base, target and aaptDir are set first. loadFramework must
 * fill fwPublic before any XML is filtered, because badRef, badAndroidName and filterNode all test
 * names against it. filterNode counts each removal in dropped. Library manifests are parsed during
 * the AAR loop but merged only after it, and aapt then runs once over the app's res and each
 * library's filtered copy.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Turns the AARs that Maven resolved into something javac/kotlinc, aapt (v1) and Robolectric can use.
 * Run by exec-maven-plugin in generate-sources (java tools/AarPrep.java &lt;basedir&gt;); plain JDK, no deps.
 *  - classes.jar + libs/*.jar of runtime AARs -> target/classes, of test-only AARs -> target/test-classes
 *  - res/ of every AAR -> target/aapt/res/NAME (filtered so aapt v1 with API 29 framework accepts it)
 *  - manifest merge (library application components + permissions) -> target/aapt/AndroidManifest.xml
 *  - aapt package -> target/aapt/resources.ap_ and R.java for the app and every library package
 *  - com/android/tools/test_config.properties for Robolectric binary resources
 */
public class AarPrep {
    /**
     * Attributes are matched by this namespace URI rather than by their prefix, so a file that
     * binds the Android namespace to another prefix is still filtered.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static Path base, target, aaptDir;
    /**
     * Framework resources flagged public, keyed as type/name. The set is empty until loadFramework
     * runs, and while it is empty every android: attribute and reference would count as missing.
     */
    static Set<String> fwPublic = new HashSet<>(); // "attr/lStar", "color/white", ...
    /**
     * Counts removals made by filterNode. main prints it before the manifest merge, so removals
     * made during the merge are not in the printed figure.
     */
    static int dropped = 0;
    static final boolean VERBOSE = Boolean.getBoolean("aarprep.verbose");

    public static void main(String[] args) throws Exception {
        base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        target = base.resolve("target");
        aaptDir = target.resolve("aapt");
        String aapt = System.getProperty("aapt", "aapt");
        String framework = System.getProperty("framework", "/usr/share/android-framework-res/framework-res.apk");
        String appPackage = System.getProperty("appPackage", "com.example");
        // main.txt lists the runtime AARs and all.txt lists every AAR; an AAR found only in
        // all.txt is treated as test-only.
        List<Path> mainAars = list(target.resolve("aar/main.txt")), allAars = list(target.resolve("aar/all.txt"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());

        // Up-to-date check: same AAR set, app inputs older than the stamp.
        Path stamp = aaptDir.resolve("stamp.txt");
        // The text holds the AAR names one per line, then the runtime names joined by commas. For
        // all = a.aar, b.aar and main = b.aar it is a.aar, b.aar, b.aar on three lines, so adding,
        // removing or rescoping an AAR changes it.
        String stampText = allAars.stream().map(p -> p.getFileName().toString()).sorted().collect(Collectors.joining("\n"))
                + "\n" + mainNames.stream().sorted().collect(Collectors.joining(","));
        // The run is skipped only if the AAR set matches, nothing under src/main or tools is newer
        // than the stamp, and both class output directories exist.
        if (Files.exists(stamp) && Files.readString(stamp).equals(stampText)
                && newest(base.resolve("src/main")) < Files.getLastModifiedTime(stamp).toMillis()
                && newest(base.resolve("tools")) < Files.getLastModifiedTime(stamp).toMillis()
                && Files.exists(target.resolve("classes")) && Files.exists(target.resolve("test-classes"))) {
            System.out.println("[AarPrep] up to date");
            return;
        }
        // Clearing the whole directory, stamp included, keeps the resources of an AAR that is no
        // longer listed away from aapt, and leaves no stamp behind if a later step fails.
        deleteTree(aaptDir);
        Files.createDirectories(aaptDir.resolve("res"));
        loadFramework(aapt, framework);

        // ServiceLoader files from every jar, keyed by their path below target. They are written
        // only once all AARs have been read, so each file holds the lines of every jar that
        // provided it.
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        List<Document> libManifests = new ArrayList<>();
        for (Path aar : allAars) {
            // The file name without .aar becomes the library's own resource directory, so two
            // libraries with the same res file never overwrite each other.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            boolean main = mainNames.contains(aar.getFileName().toString());
            Path classesOut = target.resolve(main ? "classes" : "test-classes");
            try (ZipFile z = new ZipFile(aar.toFile())) {
                Path resOut = aaptDir.resolve("res").resolve(name);
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // All jars unpack into one tree; when two AARs hold the same class file, the
                    // AAR that comes later in sorted path order wins.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = z.getInputStream(e)) { unjar(in, classesOut, services, main); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        Document d = parse(z.getInputStream(e));
                        String pkg = d.getDocumentElement().getAttribute("package");
                        // Library packages other than the app's own are passed to aapt as extra
                        // packages, which gives each of them an R class with the merged ids.
                        if (!pkg.isEmpty() && !pkg.equals(appPackage)) packages.add(pkg);
                        libManifests.add(d);
                    } else if (n.startsWith("res/")) {
                        Path out = resOut.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = z.getInputStream(e)) {
                            // Only XML is parsed and filtered. values is true for every values
                            // directory, including qualified ones such as values-v21. Other files
                            // are copied unchanged.
                            if (n.endsWith(".xml")) filterXml(in, out, n.startsWith("res/values"));
                            else Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        hasRes = true;
                    }
                }
                if (hasRes) resDirs.add(resOut.resolve("res").toString());
            }
        }
        for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
            Path p = target.resolve(s.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, s.getValue().toByteArray());
        }
        System.out.println("[AarPrep] " + allAars.size() + " AARs, " + resDirs.size() + " with res, "
                + packages.size() + " packages, " + dropped + " unsupported attrs/items dropped");

        Path manifest = aaptDir.resolve("AndroidManifest.xml");
        mergeManifest(base.resolve("src/main/AndroidManifest.xml"), libManifests, manifest, appPackage);

        Path genDir = target.resolve("generated-sources/aapt");
        deleteTree(genDir);
        Files.createDirectories(genDir);
        Path assets = base.resolve("src/main/assets");
        // Uses src/main/assets when it exists and otherwise an empty directory under aaptDir, so
        // -A always names an existing directory.
        Files.createDirectories(assets.toFile().exists() ? assets : aaptDir.resolve("assets"));
        if (!assets.toFile().exists()) assets = aaptDir.resolve("assets");
        // aapt lets the first -S directory that holds a resource win, so the app's res, listed
        // first, overrides the libraries. --auto-add-overlay lets the later directories add
        // resources that the app lacks.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "--no-version-vectors", "-M", manifest.toString(), "-I", framework,
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-A", assets.toString(), "-J", genDir.toString(), "--custom-package", appPackage,
                "-F", aaptDir.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        Path argfile = aaptDir.resolve("aapt-cmd.txt");
        Files.writeString(argfile, String.join("\n", cmd));
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = pr.waitFor();
        // The output is checked for ERROR even when the exit code is zero, and it is printed only
        // on failure.
        if (rc != 0 || out.contains("ERROR")) {
            System.out.println(out);
            throw new RuntimeException("aapt failed (" + rc + "), command in " + argfile);
        }

        // The app's own R (with the ids pinned in res/values/public.xml) is src/main/java/com/example/R.java.
        Files.deleteIfExists(genDir.resolve(appPackage.replace('.', '/')).resolve("R.java"));

        Path props = target.resolve("generated-test-resources/aapt/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Files.writeString(props, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + aaptDir.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + appPackage + "\n");
        Files.writeString(stamp, stampText);
    }

    /** AAR paths written by maven-dependency-plugin:build-classpath. */
    static List<Path> list(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        return Arrays.stream(Files.readString(file).trim().split(File.pathSeparator))
                .filter(x -> x.endsWith(".aar")).map(Paths::get).sorted().collect(Collectors.toList());
    }

    /**
     * Returns the latest modification time, in milliseconds, of anything under dir, the directory
     * itself included. A missing dir gives 0, so a missing src/main never blocks the up-to-date
     * check.
     */
    static long newest(Path dir) throws IOException {
        if (!Files.exists(dir)) return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order puts every child before its parent, so each directory is already empty by
        // the time it is deleted.
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    /**
     * Skips directories, the jar manifest and module-info.class, which several jars can carry and
     * which would overwrite one another in the shared tree.
     */
    static void unjar(InputStream in, Path out, Map<String, ByteArrayOutputStream> services, boolean main) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            if (n.startsWith("META-INF/services/")) { // merge ServiceLoader files instead of overwriting
                // The prefix picks the output tree. Each copy gets a trailing newline so that one
                // jar's last line cannot run into the next jar's first.
                services.computeIfAbsent((main ? "classes/" : "test-classes/") + n, k -> new ByteArrayOutputStream())
                        .write((new String(zin.readAllBytes(), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
                continue;
            }
            Path p = out.resolve(n);
            Files.createDirectories(p.getParent());
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void loadFramework(String aapt, String framework) throws Exception {
        Process pr = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
        // Matches spec lines of package 0x01 and captures type, name and flags. Flag bit
        // 0x40000000 marks a public resource, and only those resources are kept.
        Pattern p = Pattern.compile("^\\s+spec resource 0x01[0-9a-f]{6} android:([a-z]+)/(\\S+?): flags=0x([0-9a-f]{8})");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = p.matcher(line);
                if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) fwPublic.add(m.group(1) + "/" + m.group(2));
            }
        }
        pr.waitFor();
        // The exit code is not read, so this count is what tells a failed dump from a good one;
        // fewer than 1000 public entries stops the build.
        if (fwPublic.size() < 1000) throw new RuntimeException("could not read framework resources from " + framework);
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        try (in) { return f.newDocumentBuilder().parse(in); }
    }

    /** true if the value references an android: framework resource that API 29 lacks. */
    static boolean badRef(String v) {
        if (v == null) return false;
        v = v.trim();
        // Accepts @ or ? references with an optional * and an optional type. @android:color/white
        // checks color/white, and ?android:textColorPrimary checks attr/textColorPrimary. App
        // references and plain values never match, so they are never bad.
        Matcher m = Pattern.compile("^[@?]\\*?android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)$").matcher(v);
        if (!m.find()) return false;
        String type = m.group(1) == null ? "attr" : m.group(1);
        return !fwPublic.contains(type + "/" + m.group(2));
    }

    static boolean badAndroidName(String name) {
        return name != null && name.startsWith("android:") && !fwPublic.contains("attr/" + name.substring(8));
    }

    /**
     * Elements that only aapt2 understands. They are removed at any depth and in any resource
     * file, whether it is a values file or not.
     */
    static final Set<String> AAPT2_ONLY = Set.of("macro", "overlayable", "staging-public-group", "staging-public-group-final");

    static void filterXml(InputStream in, Path out, boolean values) throws Exception {
        Document d = parse(in);
        filterNode(d.getDocumentElement(), values);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(d), new StreamResult(out.toFile()));
    }

    static void filterNode(Element e, boolean values) {
        // attributes android:foo="..." that API 29 doesn't know, or values pointing at missing framework resources
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because removing an attribute shifts the indexes of the attributes after
        // it.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // Applies in every XML file: an attribute is bad if it is an android: attribute the
            // framework lacks, or if its value references a missing framework resource.
            boolean bad = (ANDROID_NS.equals(a.getNamespaceURI()) && !fwPublic.contains("attr/" + a.getLocalName()))
                    || badRef(a.getValue());
            if (bad) { e.removeAttributeNode(a); dropped++; if (VERBOSE) System.out.println("[AarPrep] drop attribute " + a.getName() + "=" + a.getValue() + " on <" + e.getTagName() + ">"); }
        }
        List<Element> kids = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) kids.add((Element) n);
        for (Element k : kids) {
            String tag = k.getTagName();
            boolean drop = AAPT2_ONLY.contains(tag);
            if (values && !drop) {
                // <item name="android:lStar"> in styles, <attr name="android:lStar"/> in declare-styleable,
                // <item>/<color>/... whose value is a missing framework resource
                drop = badAndroidName(k.getAttribute("name"))
                        || (k.getChildNodes().getLength() == 1 && badRef(k.getTextContent()));
            }
            if (drop) { e.removeChild(k); dropped++; if (VERBOSE) System.out.println("[AarPrep] drop <" + tag + " name=" + k.getAttribute("name") + "> in <" + e.getTagName() + " " + e.getAttribute("name") + ">"); continue; }
            // Rewrites <id name="x"/> as <item type="id" name="x"/>. k takes the renamed node so
            // that the recursion below visits it.
            if (values && tag.equals("id") && e.getTagName().equals("resources")) { // aapt2 shorthand <id name=x/>
                Element item = (Element) k.getOwnerDocument().renameNode(k, null, "item");
                item.setAttribute("type", "id");
                k = item;
            }
            filterNode(k, values);
        }
    }

    /** Minimal manifest merger: library application components, permissions and queries go into the app manifest. */
    static void mergeManifest(Path appManifest, List<Document> libs, Path out, String appPackage) throws Exception {
        Document app = parse(Files.newInputStream(appManifest));
        Element root = app.getDocumentElement();
        Element application = (Element) root.getElementsByTagName("application").item(0);
        // Keys of the form tag:name for what the app manifest already declares, both at top level
        // and inside application, so that library copies are not added twice.
        Set<String> seen = new HashSet<>();
        for (Element c : children(application)) seen.add(c.getTagName() + ":" + c.getAttributeNS(ANDROID_NS, "name"));
        for (Element c : children(root)) seen.add(c.getTagName() + ":" + c.getAttributeNS(ANDROID_NS, "name"));
        for (Document lib : libs) {
            Element lroot = lib.getDocumentElement();
            String lpkg = lroot.getAttribute("package");
            for (Element c : children(lroot)) {
                String tag = c.getTagName();
                if (tag.equals("uses-permission") && seen.add(tag + ":" + c.getAttributeNS(ANDROID_NS, "name"))) {
                    root.insertBefore(app.importNode(c, true), application);
                }
                if (!tag.equals("application")) continue;
                for (Element comp : children(c)) {
                    // The key uses the qualified name, so .Foo in two libraries with different
                    // packages counts as two components.
                    String key = comp.getTagName() + ":" + qualify(comp.getAttributeNS(ANDROID_NS, "name"), lpkg);
                    if (!seen.add(key)) { // same component from several libraries: merge its <meta-data> children
                        for (Element existing : children(application)) {
                            if (!(existing.getTagName() + ":" + existing.getAttributeNS(ANDROID_NS, "name")).equals(key)) continue;
                            // Only meta-data names that the existing element lacks are copied, so
                            // the first value seen for a name is kept.
                            Set<String> metas = new HashSet<>();
                            for (Element m : children(existing)) metas.add(m.getAttributeNS(ANDROID_NS, "name"));
                            for (Element m : children(comp))
                                if (m.getTagName().equals("meta-data") && metas.add(m.getAttributeNS(ANDROID_NS, "name")))
                                    existing.appendChild(app.importNode(m, true));
                        }
                        continue;
                    }
                    Element imported = (Element) app.importNode(comp, true);
                    // A relative name would resolve against the app's package in the merged
                    // manifest, so it is rewritten with the library's package.
                    if (imported.hasAttributeNS(ANDROID_NS, "name"))
                        imported.setAttributeNS(ANDROID_NS, "android:name", qualify(imported.getAttributeNS(ANDROID_NS, "name"), lpkg));
                    stripToolsAttrs(imported);
                    application.appendChild(imported);
                }
            }
        }
        stripToolsAttrs(root);
        filterNode(root, false);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(app), new StreamResult(sw));
        // ${applicationId} in any element becomes the app manifest's package attribute.
        Files.writeString(out, sw.toString().replace("${applicationId}", root.getAttribute("package")));
    }

    static String qualify(String name, String pkg) {
        // qualify(".Foo", "com.lib") gives com.lib.Foo. A name that does not start with a dot,
        // including an empty one, comes back unchanged.
        return name.startsWith(".") ? pkg + name : name;
    }

    static void stripToolsAttrs(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())) e.removeAttributeNode(a);
        }
        for (Element k : children(e)) stripToolsAttrs(k);
    }

    static List<Element> children(Element e) {
        List<Element> r = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) r.add((Element) n);
        return r;
    }
}
