/*
 * Prepares the Android inputs for a Maven build in one pass from main. The shared definedAttrs set
 * is filled first from the app's own values files, then from each main AAR in sorted file-name
 * order, so the first place an attr name is defined keeps it and every later copy is stripped.
 * Only AARs whose copy produced at least one res file add an -S folder and an --extra-packages
 * entry. aapt runs last, after every folder it reads has been written.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Build step run by Maven in generate-sources (java PrepareAndroid.java basedir target frameworkRes).
 * Maven puts no AAR on a class path, so this unpacks each AAR's classes.jar and libs/*.jar into
 * target/classes (test-only AARs into target/test-classes), copies each AAR's res with repeated
 * attr definitions dropped (aapt1 refuses them), and runs aapt, which writes R.java for the app
 * and every library with resources, and target/resources.ap_ for Robolectric.
 */
public class PrepareAndroid {

    /**
     * Matches the manifest's package attribute as plain text rather than parsing XML, taking the
     * first package="..." written with double quotes.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Attr names already defined, shared by every document seen in this run and never cleared, so
     * the order of calls decides which definition survives.
     */
    private static final Set<String> definedAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        // Arguments are positional and unchecked: project base folder, build output folder, then
        // the framework resource package passed to aapt -I; fewer than three throws
        // ArrayIndexOutOfBoundsException.
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        String frameworkRes = args[2];

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Must run before any AAR is copied, so the app's own definitions are recorded first and
        // an AAR repeating one gets stripped; the app's res files themselves are never rewritten.
        collectAttrs(base.resolve("res"));
        Path aarRes = target.resolve("aar-res");
        for (File aar : listAars(target.resolve("aars/main"))) {
            unpackClasses(aar, target.resolve("classes"));
            // Each AAR gets its own folder named after the file with .aar removed, e.g.
            // foo-1.0.aar copies to aar-res/foo-1.0/res/...
            Path res = aarRes.resolve(aar.getName().replace(".aar", ""));
            if (copyRes(aar, res)) {
                resDirs.add(res.resolve("res").toString());
                // Throws if an AAR with resources has no AndroidManifest.xml entry or no package
                // attribute in it.
                packages.add(readPackage(aar));
            }
        }
        // Test AARs only supply classes; their resources are neither copied nor passed to aapt.
        for (File aar : listAars(target.resolve("aars/test"))) {
            unpackClasses(aar, target.resolve("test-classes"));
        }

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m writes R.java under package folders inside -J, and --auto-add-overlay lets later -S
        // folders add resources the app lacks; the app's res is listed first, so aapt prefers it
        // over library folders on a clash.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", base.resolve("AndroidManifest.xml").toString(),
                "-S", base.resolve("res").toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        // --extra-packages joins library packages with colons, e.g. a.b:c.d, so aapt writes an
        // R.java for each; with no resource AARs the value is an empty string.
        cmd.addAll(Arrays.asList("-A", base.resolve("assets").toString(), "-I", frameworkRes,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        // inheritIO shows aapt's output on this console; waitFor blocks until it exits, and any
        // non-zero code fails the build step.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        int rc = process.waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed with exit code " + rc);
        }
    }

    private static List<File> listAars(Path dir) {
        // listFiles gives null when the folder is missing, which becomes an empty list so a
        // project without AARs still builds.
        File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".aar"));
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        // Sorting by path makes the order fixed, and with it which AAR's attr wins and which jar's
        // copy of a class file is written last.
        list.sort(null);
        return list;
    }

    private static void unpackClasses(File aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry entry : zip.stream().toList()) {
                String name = entry.getName();
                // Only the top-level classes.jar and jars under libs/ are unpacked; every other
                // entry is ignored.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                        for (ZipEntry e = jar.getNextEntry(); e != null; e = jar.getNextEntry()) {
                            // Folder entries are skipped because createDirectories makes parents
                            // anyway, and META-INF entries are skipped so no jar's manifest or
                            // signatures land among the classes.
                            if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                                continue;
                            }
                            Path file = out.resolve(e.getName());
                            Files.createDirectories(file.getParent());
                            // Copies only the current nested entry; with REPLACE_EXISTING a class
                            // present in several jars ends up from the last one unpacked.
                            Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    private static String readPackage(File aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            InputStream in = zip.getInputStream(zip.getEntry("AndroidManifest.xml"));
            Matcher m = PACKAGE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // find() is not checked, so with no match group(1) throws IllegalStateException.
            m.find();
            return m.group(1);
        }
    }

    /** Copies the AAR's res folder; values files lose attr definitions made earlier. */
    private static boolean copyRes(File aar, Path out) throws Exception {
        boolean any = false;
        try (ZipFile zip = new ZipFile(aar)) {
            // Sorting by name fixes the order of values files within one AAR, which decides which
            // of two repeated attrs there is kept.
            for (ZipEntry entry : zip.stream().sorted((a, b) -> a.getName().compareTo(b.getName())).toList()) {
                String name = entry.getName();
                if (!name.startsWith("res/") || entry.isDirectory()) {
                    continue;
                }
                Path file = out.resolve(name);
                Files.createDirectories(file.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    // Only XML under values folders (values, values-v21, ...) is parsed and
                    // rewritten; everything else is copied byte for byte.
                    if (name.startsWith("res/values") && name.endsWith(".xml")) {
                        writeWithoutRepeatedAttrs(in, file);
                    } else {
                        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // Stays false for an AAR with no res files, and main then leaves that AAR out of
                // aapt's inputs.
                any = true;
            }
        }
        return any;
    }

    private static void collectAttrs(Path res) throws Exception {
        File[] dirs = res.toFile().listFiles((d, name) -> name.startsWith("values"));
        for (File dir : dirs == null ? new File[0] : dirs) {
            // The parsed documents only serve to record names; the removals dropRepeatedAttrs
            // makes in them are never written back.
            for (File file : dir.listFiles((d, name) -> name.endsWith(".xml"))) {
                dropRepeatedAttrs(parse(Files.newInputStream(file.toPath())));
            }
        }
    }

    private static Document parse(InputStream in) throws Exception {
        try (in) {
            // try (in) closes the stream once parsing ends, including the one collectAttrs opens.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static void writeWithoutRepeatedAttrs(InputStream in, Path file) throws Exception {
        Document doc = parse(in);
        dropRepeatedAttrs(doc);
        // A Transformer with no stylesheet copies the edited DOM to the file unchanged apart from
        // the removals.
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(file.toFile()));
    }

    /**
     * A top-level repeated definition is removed; inside a declare-styleable it is kept as a bare
     * reference.
     */
    private static void dropRepeatedAttrs(Document doc) {
        // The list is live and in document order, so it is walked backwards: removing while going
        // forward would shift later indexes. Going backwards, the last definition in a document is
        // recorded first, e.g. two top-level definitions of x in one file keep the second and
        // remove the first.
        NodeList attrs = doc.getElementsByTagName("attr");
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Element attr = (Element) attrs.item(i);
            String name = attr.getAttribute("name");
            // A definition is a non-android: attr with a format or child elements such as enum or
            // flag; a bare attr with only a name is a reference and is never changed.
            boolean isDefinition = !name.startsWith("android:")
                    && (attr.hasAttribute("format") || attr.getElementsByTagName("*").getLength() > 0);
            if (!isDefinition || !attr.getParentNode().getNodeName().matches("resources|declare-styleable")) {
                continue;
            }
            // add is true the first time a name is seen, so that definition stays intact.
            if (definedAttrs.add(name)) {
                continue;
            }
            if (attr.getParentNode().getNodeName().equals("resources")) {
                attr.getParentNode().removeChild(attr);
            } else {
                // Stripping format and children turns the repeat into a reference to the existing
                // definition, so the styleable still lists the attr.
                attr.removeAttribute("format");
                while (attr.getFirstChild() != null) {
                    attr.removeChild(attr.getFirstChild());
                }
            }
        }
    }
}
