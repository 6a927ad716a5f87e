/*
 * Unpacks Android library archives for a plain Java build. main walks the scope directories in a
 * fixed order and passes each archive not yet handled to explode. explode copies resource entries
 * into a per-archive folder and copies the contents of the nested jars into one shared output
 * tree. A marker file makes reruns skip finished archives. A second pass reads back the resource
 * folders that explode filled and writes the package lists.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Maven puts no AAR on a class path. maven-dependency-plugin copies the AARs to
 * AAR_DIR/<scope>/*.aar; this explodes each AAR's classes.jar and libs/*.jar into
 * MAIN_OUT (scopes compile, provided, runtime) or TEST_OUT (scope test), which Maven
 * already has on the class paths. A META-INF/*.kotlin_module that another AAR already
 * wrote under the same name is renamed, so no library loses its top-level functions.
 * Each AAR's res/, AndroidManifest.xml and R.txt go to AAR_DIR/res/{main,test}/<aar>/, and
 * AAR_DIR/{main,test}-packages.txt list (colon-separated) the packages of the AARs that have
 * resources, for aapt --extra-packages (their R classes are not in classes.jar). In values
 * files aapt2's short form <id name=".."/> is rewritten as <item name=".." type="id"/> for aapt v1,
 * and <attr name="android:lStar"/> is dropped: Debian's framework-res.apk (API 29) lacks it.
 * Run by the build: java tools/ExplodeAars.java AAR_DIR MAIN_OUT TEST_OUT
 */
public class ExplodeAars {
    public static void main(String[] a) throws IOException {
        Path root = Paths.get(a[0]);
        // Order matters because explode never overwrites jar contents: within MAIN_OUT the first
        // archive to write a path wins, so compile beats provided and runtime.
        for (String scope : new String[] {"compile", "provided", "runtime", "test"}) {
            Path dir = root.resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            String group = scope.equals("test") ? "test" : "main";
            Path out = Paths.get(group.equals("test") ? a[2] : a[1]);
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path aar : aars) {
                    // The marker is created only after explode returns, so an archive that failed
                    // partway is redone on the next run. Files it already wrote are then kept
                    // rather than replaced.
                    Path done = dir.resolve(aar.getFileName() + ".exploded");
                    if (Files.exists(done)) continue;
                    explode(aar, out, root.resolve("res").resolve(group));
                    Files.createFile(done);
                }
            }
        }
        for (String group : new String[] {"main", "test"}) {
            Set<String> pkgs = new TreeSet<>();
            Path resRoot = root.resolve("res").resolve(group);
            if (Files.isDirectory(resRoot)) {
                try (DirectoryStream<Path> libs = Files.newDirectoryStream(resRoot)) {
                    for (Path lib : libs) {
                        Path rtxt = lib.resolve("R.txt"), manifest = lib.resolve("AndroidManifest.xml");
                        // A library with no R.txt, an empty R.txt or no manifest gives aapt no
                        // resources, so its package is left out.
                        if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(manifest)) continue;
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
                        // Only the first package attribute counts. The TreeSet sorts and removes
                        // duplicates, so two archives that both declare a.b give one entry.
                        if (m.find()) pkgs.add(m.group(1));
                    }
                }
            }
            // The file is written even when the set is empty, so with no packages it still exists,
            // with zero length.
            Files.write(root.resolve(group + "-packages.txt"),
                    String.join(":", pkgs).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void explode(Path aar, Path out, Path resRoot) throws IOException {
        // For example, foo-1.0.aar becomes foo-1.0, which names its resource folder and prefixes
        // any renamed module file.
        String base = aar.getFileName().toString().replaceAll("\\.aar$", "");
        try (ZipFile zf = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path t = resRoot.resolve(base).resolve(n);
                    Files.createDirectories(t.getParent());
                    byte[] b;
                    try (InputStream in = zf.getInputStream(e)) {
                        b = in.readAllBytes();
                    }
                    // This matches only xml directly inside a values or values-qualifier folder,
                    // such as res/values-v21/x.xml; layouts and drawables are copied unchanged.
                    if (n.matches("res/values[^/]*/.*\\.xml")) // aapt v1 lacks aapt2's <id name=".."/>
                        b = new String(b, StandardCharsets.UTF_8)
                                .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                .replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "")
                                .getBytes(StandardCharsets.UTF_8);
                    // Unlike jar contents, resources are truncated and rewritten, so a rerun
                    // refreshes them.
                    Files.write(t, b);
                    continue;
                }
                // Every other entry in the archive is ignored.
                if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                // The nested jar is read as a stream straight out of the outer zip, without being
                // extracted to disk.
                try (ZipInputStream in = new ZipInputStream(zf.getInputStream(e))) {
                    for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                        String cn = c.getName();
                        // Each jar's manifest is dropped, since every archive would write that
                        // same path.
                        if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF")) continue;
                        Path t = out.resolve(cn);
                        // For example, a second META-INF/x.kotlin_module from foo-1.0.aar becomes
                        // META-INF/foo-1.0-x.kotlin_module; if that name is taken too, the next
                        // check skips it.
                        if (cn.startsWith("META-INF/") && cn.endsWith(".kotlin_module") && Files.exists(t))
                            t = out.resolve("META-INF/" + base + "-" + t.getFileName());
                        // For every other path the first writer wins: a later duplicate class is
                        // skipped without being compared.
                        if (Files.exists(t)) continue;
                        Files.createDirectories(t.getParent());
                        // Files.copy stops at the end of the current entry, so the loop can go on
                        // to the next one.
                        Files.copy(in, t);
                    }
                }
            }
        }
    }
}
