// Build helper run by exec-maven-plugin in generate-sources, in JDK single-file source mode:
//   java tools/AndroidResources.java key=value ...
// 1. explodes classes.jar (+ libs/*.jar) of every AAR: main AARs -> target/classes, test-only -> target/test-classes
// 2. copies each AAR's res/ to target/android/aar-res/<aar>/res, dropping android:* attributes that the
//    API-29 framework-res.apk (the only android.jar aapt v1 can read here) does not know (android:lStar, ...)
// 3. runs aapt v1: app res first, then all AAR res; --extra-packages for every library that has an R.txt
// 4. checks the hand-written app R.java against aapt's ids, discards aapt's app R, javac's the library R's into target/classes
// 5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class AndroidResources {
    /**
     * Holds the key=value arguments in the order given; a repeated key keeps its last value.
     */
    static final Map<String, String> opt = new LinkedHashMap<>();

    static String opt(String k, String def) { return opt.getOrDefault(k, def); }

    public static void main(String[] args) throws Exception {
        // Splits only at the first '=', so values may contain '='. An argument without '=' makes
        // substring throw.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        long t0 = System.currentTimeMillis();
        // basedir and builddir resolve against the process's working directory. manifest, res and
        // rJava resolve against base.
        Path base = Paths.get(opt("basedir", ".")).toAbsolutePath();
        Path build = Paths.get(opt("builddir", base.resolve("target").toString())).toAbsolutePath();
        Path work = build.resolve("android");
        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        Path manifest = base.resolve(opt("manifest", "src/main/AndroidManifest.xml"));
        Path appRes = base.resolve(opt("res", "src/main/res"));
        Path handR = base.resolve(opt("rJava", "src/main/java/com/gx/wsclient/R.java"));
        String aapt = opt("aapt", "aapt");
        String fw = opt("frameworkRes", "/usr/share/android-framework-res/framework-res.apk");

        // aar-res and r-gen are rebuilt every run, so resources of an AAR taken off the lists do
        // not linger. The class directories are kept, and extracted classes overwrite them, and
        // framework-attrs.txt in work stays as a cache.
        deleteTree(work.resolve("aar-res"));
        deleteTree(work.resolve("r-gen"));
        Files.createDirectories(work);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // Must come before explodeAar, whose XML filtering needs this set.
        Set<String> knownAttrs = frameworkAttrs(aapt, fw, work);

        // The app's res comes first, then each AAR's res in list order; this is the order of the
        // -S arguments.
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(appRes);
        TreeSet<String> libPackages = new TreeSet<>();
        Map<String, String> kotlinModules = new HashMap<>();
        // stats counts AARs, AARs with res, and android:* entries dropped.
        int[] stats = new int[3];
        // Main AARs go to classes and test AARs to test-classes. Each list defaults to
        // build/android/mainAars.txt or testAars.txt.
        for (String[] set : new String[][] {{"mainAars", classes.toString()}, {"testAars", testClasses.toString()}}) {
            for (Path aar : readPathList(build.resolve(opt(set[0], "android/" + set[0] + ".txt")))) {
                explodeAar(aar, Paths.get(set[1]), work.resolve("aar-res"), knownAttrs, resDirs, libPackages, kotlinModules, stats);
            }
        }
        String appPackage = manifestPackage(Files.readString(manifest));
        // The app package already gets its R from the manifest, so it is kept out of
        // --extra-packages.
        libPackages.remove(appPackage);

        // aapt v1
        Path apk = work.resolve("resources.ap_");
        Path rGen = work.resolve("r-gen");
        Files.createDirectories(rGen);
        // -m puts R.java under package directories in -J. --auto-add-overlay lets a later -S add
        // resources that earlier ones lack, and -I supplies the android: resources.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", manifest.toString(), "-I", fw, "-F", apk.toString(), "-J", rGen.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // aapt writes one R.java for each listed package, all with the same ids, joined by ':'.
        if (!libPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPackages)); }
        run(cmd, work.resolve("aapt.log"));

        // hand-written app R must match what aapt assigned (public.xml pins them)
        Path genAppR = rGen.resolve(appPackage.replace('.', '/')).resolve("R.java");
        Map<String, Long> gen = parseR(Files.readString(genAppR));
        Map<String, Long> hand = parseR(Files.readString(handR));
        List<String> bad = new ArrayList<>();
        // R.java also names resources that no job uses and res/ leaves out; only those aapt built are checked
        hand.forEach((k, v) -> { if (gen.containsKey(k) && !v.equals(gen.get(k))) bad.add(k + " hand=" + hex(v) + " aapt=" + hex(gen.get(k))); });
        if (!bad.isEmpty()) throw new IllegalStateException("hand-written R.java disagrees with aapt (fix res/values/public.xml):\n  " + String.join("\n  ", bad));
        Files.delete(genAppR); // never compile a second com.gx.wsclient.R

        // compile library R classes straight into target/classes
        List<File> rSources;
        // After the app R is deleted, every remaining .java under r-gen is a library R.
        try (Stream<Path> s = Files.walk(rGen)) { rSources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList()); }
        if (!rSources.isEmpty()) {
            JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
            try (StandardJavaFileManager fm = jc.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
                // Compiles for release 8. -Xlint:-options keeps javac from warning about that old
                // release level.
                boolean ok = jc.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "8", "-nowarn", "-Xlint:-options"), null,
                        fm.getJavaFileObjectsFromFiles(rSources)).call();
                if (!ok) throw new IllegalStateException("javac of library R classes failed");
            }
        }

        // Robolectric build-system integration (binary resources)
        Path tc = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(tc.getParent());
        Files.writeString(tc, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");
        System.out.printf("[android-resources] %d AARs (%d with res), %d library R packages, %d android:* attrs dropped, %d ms%n",
                stats[0], stats[1], libPackages.size(), stats[2], System.currentTimeMillis() - t0);
    }

    // ---------------------------------------------------------------- AARs
    static void explodeAar(Path aar, Path classesOut, Path resRoot, Set<String> known, List<Path> resDirs,
                           Set<String> libPackages, Map<String, String> kotlinModules, int[] stats) throws IOException {
        // The file name without .aar names the AAR's res folder and is the owner recorded for
        // .kotlin_module files.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        stats[0]++;
        boolean hasRes = false, hasR = false;
        String pkg = null;
        Path resOut = resRoot.resolve(name).resolve("res");
        try (ZipFile zf = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ go into the same output tree.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zf.getInputStream(e)) { unjar(in, classesOut, name, kotlinModules); }
                } else if (n.equals("AndroidManifest.xml")) {
                    // manifestPackage throws if the AAR's manifest has no package attribute.
                    pkg = manifestPackage(new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                } else if (n.equals("R.txt")) {
                    // An R.txt counts only when it is non-empty.
                    hasR = zf.getInputStream(e).readAllBytes().length > 0;
                } else if (n.startsWith("res/")) {
                    hasRes = true;
                    // Drops the leading res/ so the tree matches a normal res directory. XML is
                    // filtered, and other files are copied byte for byte.
                    Path out = resOut.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zf.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml")) {
                        String s = new String(data, StandardCharsets.UTF_8);
                        String f = filterXml(s, known, stats);
                        data = f.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, data);
                }
            }
        }
        // A library joins --extra-packages only when it has R.txt or res and its manifest gave a
        // package.
        if ((hasR || hasRes) && pkg != null) libPackages.add(pkg);
        if (hasRes) { resDirs.add(resOut); stats[1]++; }
    }

    static void unjar(InputStream jar, Path out, String owner, Map<String, String> kotlinModules) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Module descriptors, jar manifests and signature files belong to each jar as a whole.
            // In the shared tree each would overwrite the previous jar's copy.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            if (n.endsWith(".kotlin_module")) {
                // A repeat from the same AAR is allowed, but the same module file from a different
                // AAR stops the build.
                String prev = kotlinModules.put(n, owner);
                if (prev != null && !prev.equals(owner))
                    throw new IllegalStateException(n + " exists in both " + prev + " and " + owner + " (top-level Kotlin functions would be lost)");
            }
            Path p = out.resolve(n).normalize();
            // An entry whose name leaves out through .. is refused.
            if (!p.startsWith(out)) throw new IOException("bad zip entry " + n);
            Files.createDirectories(p.getParent());
            // Classes with the same path overwrite the earlier copy, whether from another jar or
            // from the last run.
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---------------------------------------------------------------- resource filtering
    static final Pattern ATTR_DECL = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
    /**
     * Matches a self-closed <item name="android:…"/> or one with a body. The lazy .*? with DOTALL
     * stops at the first </item>, and group 2 holds the close or the body.
     */
    static final Pattern STYLE_ITEM = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
    /**
     * Also eats the whitespace before the attribute, so removal leaves no double space.
     * xmlns:android is never matched, because android: must follow whitespace directly.
     */
    static final Pattern XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*(\"[^\"]*\")");
    /**
     * Covers both ?android:attr/name and ?android:name; exactly one of the two groups is set per
     * match.
     */
    static final Pattern ATTR_REF = Pattern.compile("\\?android:attr/([A-Za-z0-9_]+)|\\?android:([A-Za-z0-9_]+)");

    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    /**
     * The <id> shorthand is rewritten first, then attr declarations, style items and element
     * attributes are dropped in turn.
     */
    static String filterXml(String s, Set<String> known, int[] stats) {
        s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>"); // aapt2 shorthand, unknown to aapt v1
        s = drop(ATTR_DECL, s, known, stats);
        s = drop(STYLE_ITEM, s, known, stats);
        s = drop(XML_ATTR, s, known, stats);
        return s;
    }

    /**
     * For example, <item name="android:lStar">…</item> is removed when lStar is unknown. A known
     * item is still removed when its body refers to an unknown ?android: attribute. Each removed
     * match counts once in stats[2], however many unknown references it has.
     */
    static String drop(Pattern p, String s, Set<String> known, int[] stats) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            boolean unknown = !known.contains(m.group(1));
            // also drop items whose value refers to an unknown framework attribute
            if (!unknown && m.groupCount() > 1 && m.group(2) != null) {
                Matcher r = ATTR_REF.matcher(m.group(2));
                while (r.find()) if (!known.contains(r.group(1) != null ? r.group(1) : r.group(2))) unknown = true;
            }
            if (unknown) stats[2]++;
            // quoteReplacement keeps any $ or \ in the kept text literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(unknown ? "" : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static Set<String> frameworkAttrs(String aapt, String fw, Path work) throws Exception {
        Path cache = work.resolve("framework-attrs.txt");
        // The dump is parsed once, and only the attr names of lines like spec resource 0x…
        // android:attr/name: are cached. Later runs read framework-attrs.txt without calling aapt.
        if (!Files.exists(cache)) {
            Path dump = work.resolve("framework-dump.txt");
            run(List.of(aapt, "dump", "resources", fw), dump);
            Pattern p = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+):");
            TreeSet<String> names = new TreeSet<>();
            for (String line : Files.readAllLines(dump)) { Matcher m = p.matcher(line); if (m.find()) names.add(m.group(1)); }
            Files.write(cache, names);
            Files.delete(dump);
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    // ---------------------------------------------------------------- utils
    static List<Path> readPathList(Path f) throws IOException {
        // A missing or blank list gives no AARs. Entries are split on the platform path separator,
        // and only those ending in .aar are kept.
        if (!Files.exists(f)) return List.of();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(Pattern.quote(File.pathSeparator))).map(String::trim).filter(x -> x.endsWith(".aar"))
                .map(Paths::get).collect(Collectors.toList());
    }

    static String manifestPackage(String xml) {
        // DOTALL lets the manifest tag span lines, and the required whitespace before package
        // keeps other attributes ending in package from matching.
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
        if (!m.find()) throw new IllegalStateException("no package in manifest");
        return m.group(1);
    }

    static Map<String, Long> parseR(String java) {
        Map<String, Long> out = new TreeMap<>();
        String cls = null;
        // Works line by line: the last class X { seen, other than R, names the section. static int
        // fields with decimal or hex values are recorded, while int[] styleable arrays do not
        // match because int must be followed by whitespace.
        for (String line : java.split("\n")) {
            Matcher c = Pattern.compile("class\\s+(\\w+)\\s*\\{").matcher(line);
            if (c.find() && !c.group(1).equals("R")) cls = c.group(1);
            Matcher f = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(line);
            if (f.find() && cls != null) out.put(cls + "." + f.group(1), Long.decode(f.group(2)));
        }
        return out;
    }

    /**
     * Zero-padded to eight hex digits.
     */
    static String hex(long v) { return String.format("0x%08x", v); }

    static void run(List<String> cmd, Path log) throws Exception {
        // stderr is merged into the log. On failure, the exception carries the last 40 log lines,
        // and cmd needs at least two elements for the message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        int rc = p.waitFor();
        if (rc != 0) {
            List<String> lines = Files.readAllLines(log);
            throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed (" + rc + "), see " + log + ":\n"
                    + String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size())));
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order lists children before their parents, so each directory is empty when
            // it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
