import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin) with the JDK's single-file source launcher:
 *   java build/AndroidLibs.java LIBS_DIR WORK_DIR CLASSES_DIR R_DIR RES_APK MANIFEST APP_RES FRAMEWORK_RES ASSETS
 * For every *.aar and *.jar that the dependency plugin put in LIBS_DIR:
 *   - the classes (an AAR's classes.jar and libs/*.jar, or the jar itself) are unpacked into
 *     CLASSES_DIR (target/classes), so they are on the compile and test class path; old support
 *     library names are rewritten to AndroidX on the way (a tiny Jetifier, see SUPPORT_TO_ANDROIDX);
 *   - an AAR's res/ and AndroidManifest.xml go to WORK_DIR/name/.
 * Then aapt compiles MANIFEST, APP_RES, ASSETS and every library res/ into RES_APK and writes into R_DIR
 * R.java for the app package and (--extra-packages) for each library package whose R class the
 * library code references (AARs do not ship their R classes).
 */
public class AndroidLibs {
    /** Old support-library classes referenced by the libraries used here, and their AndroidX names. */
    static final Map<String, String> SUPPORT_TO_ANDROIDX = Map.of(
            "android/support/v4/app/Fragment", "androidx/fragment/app/Fragment",
            "android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity",
            "android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager",
            "android/support/v4/app/FragmentTransaction", "androidx/fragment/app/FragmentTransaction",
            "android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat",
            "android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager",
            "android/support/v4/widget/DrawerLayout", "androidx/drawerlayout/widget/DrawerLayout",
            "android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat");
    static final Pattern SUPPORT = Pattern.compile("android/support/[A-Za-z0-9_/]+");
    static final Pattern R_REF = Pattern.compile("([a-z][A-Za-z0-9_]*(?:/[A-Za-z0-9_]+)*)/R\\$[a-z]+");
    static final Set<String> referencedR = new HashSet<>(), unmapped = new TreeSet<>();

    public static void main(String[] a) throws Exception {
        Path libs = Paths.get(a[0]), work = Paths.get(a[1]), classes = Paths.get(a[2]);
        Files.createDirectories(classes);
        Files.createDirectories(Paths.get(a[3]));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", a[5], "-S", a[6]));
        Set<String> packages = new TreeSet<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        List<Path> files;
        try (Stream<Path> s = Files.list(libs)) {
            files = s.filter(p -> p.toString().matches(".*\\.(aar|jar)")).sorted().collect(Collectors.toList());
        }
        for (Path lib : files) {
            if (lib.toString().endsWith(".jar")) {
                try (InputStream in = Files.newInputStream(lib)) { unjar(in, classes); }
                continue;
            }
            Path dir = work.resolve(lib.getFileName().toString().replaceFirst("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(lib.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                        Path out = dir.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                cmd.add("-S");
                cmd.add(dir.resolve("res").toString());
            }
            Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
        }
        unmapped.removeIf(n -> Files.exists(classes.resolve(n + ".class")));  // AndroidX keeps a few
        if (!unmapped.isEmpty()) {
            System.out.println("WARNING: support-library classes with no AndroidX mapping: " + unmapped);
        }
        packages.retainAll(referencedR);
        if (Files.isDirectory(Paths.get(a[8]))) cmd.addAll(List.of("-A", a[8]));
        cmd.addAll(List.of("-I", a[7], "-J", a[3], "-F", a[4],
                "--extra-packages", String.join(":", packages)));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            System.err.println("aapt failed (" + rc + "): " + String.join(" ", cmd));
            System.exit(rc);
        }
        System.out.println("aapt: " + files.size() + " libraries, R for " + packages);
    }

    private static void unjar(InputStream jar, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dest.resolve(e.getName()).normalize();
            if (!out.startsWith(dest)) continue;
            byte[] bytes = zin.readAllBytes();
            if (e.getName().endsWith(".class")) bytes = scanAndJetify(bytes);
            Files.createDirectories(out.getParent());
            Files.write(out, bytes);
        }
    }

    /** Notes the R classes a class refers to and renames support-library classes in its constant pool. */
    private static byte[] scanAndJetify(byte[] b) throws IOException {
        String text = new String(b, StandardCharsets.ISO_8859_1);
        for (Matcher m = R_REF.matcher(text); m.find(); ) referencedR.add(m.group(1).replace('/', '.'));
        if (!text.contains("android/support/")) return b;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bout = new ByteArrayOutputStream(b.length + 256);
        DataOutputStream out = new DataOutputStream(bout);
        out.writeInt(in.readInt());                       // magic
        out.writeInt(in.readInt());                       // minor, major version
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: {                                 // CONSTANT_Utf8 (class names are ASCII)
                    byte[] s = new byte[in.readUnsignedShort()];
                    in.readFully(s);
                    String str = new String(s, StandardCharsets.ISO_8859_1);
                    Matcher m = SUPPORT.matcher(str);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) {
                        String to = SUPPORT_TO_ANDROIDX.get(m.group());
                        if (to == null) unmapped.add(m.group());
                        m.appendReplacement(sb, Matcher.quoteReplacement(to == null ? m.group() : to));
                    }
                    m.appendTail(sb);
                    byte[] t = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
                    out.writeShort(t.length);
                    out.write(t);
                    break;
                }
                case 5: case 6: out.writeLong(in.readLong()); i++; break;   // long, double: 2 slots
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                default: throw new IOException("bad constant pool tag " + tag);
            }
        }
        in.transferTo(out);                               // the rest only uses constant pool indices
        return bout.toByteArray();
    }
}
