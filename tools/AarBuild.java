/*
 * Builds the class path and resource inputs without Gradle, all inside main. First it jetifies
 * each AAR in target/aar/support into target/aar/jetified, and this has to finish before that
 * folder is listed. Next it unpacks every main and jetified AAR into target/classes, and from each
 * one it adds its res and assets folders and its manifest package to a single aapt command. Test
 * AARs only add classes to target/test-classes. A single aapt run at the end then writes
 * resources.ap_ and the R sources.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build helper run by maven-antrun in generate-sources (no Gradle here): jetifies the support-library
 * AARs, unpacks every AAR's classes onto the class path and links all resources with aapt into
 * target/resources.ap_ and one R.java per package. Usage: AarBuild <target dir> <framework-res.apk>
 */
public class AarBuild {
    /**
     * Takes the value of the first package attribute in a manifest; that value becomes one of the
     * packages aapt writes an R class for.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches self-closing <id name="..."/> tags; unpack rewrites each one as an <item type="id">
     * entry before aapt reads the values files.
     */
    private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        File target = new File(args[0]);
        File aars = new File(target, "aar");
        File jetified = new File(aars, "jetified");
        jetified.mkdirs();
        // Each jetified copy keeps its original file name, so list(jetified) below finds exactly
        // these outputs.
        for (File in : list(new File(aars, "support"))) {
            File out = new File(jetified, in.getName());
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null)
                    .transform2(Set.of(new FileMapping(in, out)), true, false);
        }
        // Here -m makes aapt create package folders under -J, --non-constant-id makes the R fields
        // non-final, and --auto-add-overlay lets later -S folders add resources that earlier ones
        // lack.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-I", args[1],
                "-J", new File(target, "generated-sources/r").getPath(),
                "-F", new File(target, "resources.ap_").getPath(), "-S", "src/main/res", "-S", "stubs/res"));
        // A colon-separated list that starts with two fixed packages; an AAR whose manifest says
        // package="a.b" turns it into "...:a.b".
        StringBuilder packages = new StringBuilder("com.taldelor.h5:com.just.agentweb");
        // Main AARs come first, then jetified ones, and each group is sorted, so the order of the
        // -S and -A arguments stays the same from run to run.
        List<File> main = new ArrayList<>(list(new File(aars, "main")));
        main.addAll(list(jetified));
        for (File aar : main) {
            File dir = unpack(aar, new File(target, "classes"));
            if (new File(dir, "res").isDirectory()) {
                command.add("-S");
                command.add(new File(dir, "res").getPath());
            }
            if (new File(dir, "assets").isDirectory()) {
                command.add("-A");
                command.add(new File(dir, "assets").getPath());
            }
            // If an AAR has no AndroidManifest.xml, Files.readString throws and the build stops
            // here.
            Matcher m = PACKAGE.matcher(Files.readString(new File(dir, "AndroidManifest.xml").toPath()));
            if (m.find()) {
                packages.append(':').append(m.group(1));
            }
        }
        // Resources, assets and packages of test AARs never reach aapt.
        for (File aar : list(new File(aars, "test"))) {
            unpack(aar, new File(target, "test-classes"));
        }
        // The -J output folder has to exist before aapt writes into it.
        new File(target, "generated-sources/r").mkdirs();
        command.add("--extra-packages");
        command.add(packages.toString());
        // aapt output goes to the build log, and a nonzero exit fails this step with the full
        // command in the message.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }
    }

    private static List<File> list(File dir) {
        // A missing folder makes listFiles return null, which gives an empty list; the sort uses
        // the natural path order of File.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".aar"));
        List<File> result = new ArrayList<>();
        if (files != null) {
            result.addAll(List.of(files));
            result.sort(null);
        }
        return result;
    }

    /** Unzips the AAR beside it and extracts its jars into classesDir; returns the unzipped folder. */
    private static File unpack(File aar, File classesDir) throws IOException {
        // For example, target/aar/main/foo.aar unpacks to target/aar/main/x/foo; files left there
        // from an earlier run stay unless an entry overwrites them.
        File dir = new File(aar.getParentFile(), "x/" + aar.getName().replace(".aar", ""));
        extract(aar, dir);
        List<File> jars = new ArrayList<>(List.of(new File(dir, "classes.jar")));
        File[] libs = new File(dir, "libs").listFiles((d, name) -> name.endsWith(".jar"));
        if (libs != null) {
            jars.addAll(List.of(libs));
        }
        for (File jar : jars) {
            if (jar.isFile()) {
                extract(jar, classesDir);
            }
        }
        File res = new File(dir, "res");
        File[] values = res.listFiles((d, name) -> name.startsWith("values"));
        if (values != null) {
            for (File folder : values) {
                for (File xml : folder.listFiles()) {
                    String text = Files.readString(xml.toPath(), StandardCharsets.UTF_8);
                    String fixed = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    // The file is written only when at least one tag was rewritten.
                    if (!fixed.equals(text)) {
                        Files.writeString(xml.toPath(), fixed, StandardCharsets.UTF_8);
                    }
                }
            }
        }
        return dir;
    }

    private static void extract(File zip, File into) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Directories are created on demand below, and the jar manifest and signature
                // files are not copied into the merged folder.
                if (entry.isDirectory() || name.equals("META-INF/MANIFEST.MF")
                        || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                    continue;
                }
                // An entry whose normalized path leaves the target folder, such as "../a", is
                // skipped, which keeps every write under into.
                Path out = into.toPath().resolve(name).normalize();
                if (!out.startsWith(into.toPath().normalize())) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
