import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step: unpacks every AAR in a folder into a class folder that Maven can put on a class
 * path, and writes each AAR's R class from its R.txt.
 *
 * Arguments: aarDir classesDir workDir idBase [frameworkRes manifest apkOut]
 *
 * With the last three, the default-configuration values of the AARs (strings, styles and the
 * like) are packed by aapt into the resources apk that Robolectric loads, and their R fields take
 * the ids aapt gave them, so library code finds its own strings and themes. Every other R field
 * gets a unique id counted up from idBase.
 */
public class ExtractAars {

    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Pattern SYMBOL = Pattern.compile("int (\\w+) (\\w+) (0x[0-9a-fA-F]+)");
    private static final List<String> KEPT_VALUES =
            List.of("string", "plurals", "integer", "bool", "dimen", "color", "style", "item");

    private final Path classes;
    private final Map<String, StringBuilder> services = new TreeMap<>();
    private final Map<String, List<String>> rText = new TreeMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, Integer> ids = new TreeMap<>();
    private int nextId;

    private ExtractAars(Path classes, int idBase) {
        this.classes = classes;
        this.nextId = idBase;
    }

    public static void main(String[] args) throws Exception {
        ExtractAars step = new ExtractAars(Path.of(args[1]), Integer.decode(args[3]));
        Path work = Path.of(args[2]);
        Files.createDirectories(step.classes);
        try (var files = Files.list(Path.of(args[0]))) {
            for (Path aar : files.sorted().toList()) step.unpack(aar);
        }
        step.writeServices();
        if (args.length > 4) step.packResources(work, args[4], args[5], args[6]);
        step.writeRClasses(work.resolve("r"));
    }

    private void unpack(Path aar) throws Exception {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unpackJar(in, name);
                    }
                }
            }
            String manifest = read(zip, "AndroidManifest.xml");
            Matcher m = PACKAGE.matcher(manifest == null ? "" : manifest);
            String r = read(zip, "R.txt");
            if (m.find() && r != null && !r.isBlank()) {
                rText.computeIfAbsent(m.group(1), k -> new ArrayList<>()).addAll(r.lines().toList());
            }
            String valuesXml = read(zip, "res/values/values.xml");
            if (valuesXml != null) collectValues(valuesXml);
        }
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) return null;
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void unpackJar(InputStream jar, String owner) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("module-info.class") || n.startsWith("META-INF/versions/")
                    || n.equals("META-INF/MANIFEST.MF")) continue;
            byte[] bytes = in.readAllBytes();
            if (n.startsWith("META-INF/services/")) {
                services.computeIfAbsent(n, k -> new StringBuilder())
                        .append(new String(bytes, StandardCharsets.UTF_8)).append('\n');
                continue;
            }
            // Kotlin reads every META-INF/*.kotlin_module to find top-level functions, so each
            // AAR's file keeps its own name instead of overwriting another's.
            if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) {
                n = "META-INF/" + owner + "-" + n.substring("META-INF/".length());
            }
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            Files.write(out, bytes);
        }
    }

    private void writeServices() throws IOException {
        for (var e : services.entrySet()) {
            Path out = classes.resolve(e.getKey());
            Files.createDirectories(out.getParent());
            Files.writeString(out, e.getValue());
        }
    }

    private void collectValues(String xml) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        var doc = factory.newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element el) || !KEPT_VALUES.contains(el.getTagName())) continue;
            String type = el.getTagName().equals("item") ? el.getAttribute("type") : el.getTagName();
            if (!type.equals("id") && el.getTagName().equals("item")) continue;
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(el), new StreamResult(out));
            values.putIfAbsent(type + " " + el.getAttribute("name"), out.toString());
        }
    }

    private void packResources(Path work, String frameworkRes, String manifest, String apk)
            throws Exception {
        Path res = work.resolve("res/values");
        Files.createDirectories(res);
        Files.writeString(res.resolve("values.xml"),
                "<resources>\n" + String.join("\n", values.values()) + "\n</resources>\n");
        Path symbols = work.resolve("symbols");
        Files.createDirectories(symbols);
        Files.createDirectories(work.resolve("gen"));
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest, "-I", frameworkRes,
                "-S", work.resolve("res").toString(), "-F", apk, "-J", work.resolve("gen").toString(),
                "--output-text-symbols", symbols.toString())
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            Matcher m = SYMBOL.matcher(line);
            if (m.matches()) ids.put(m.group(1) + " " + m.group(2), Integer.decode(m.group(3)));
        }
    }

    private void writeRClasses(Path src) throws Exception {
        List<Path> sources = new ArrayList<>();
        for (var e : rText.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : e.getValue()) {
                String[] f = line.trim().split(" ", 4);
                if (f.length < 4) continue;
                String value;
                if (f[0].equals("int[]")) {
                    value = "{" + f[3].replaceAll("[{}]", "") + "}";
                } else if (f[1].equals("styleable")) {
                    value = f[3];
                } else {
                    value = "0x" + Integer.toHexString(ids.computeIfAbsent(f[1] + " " + f[2], k -> nextId++));
                }
                StringBuilder body = types.computeIfAbsent(f[1], k -> new StringBuilder());
                String field = "        public static " + f[0] + " " + f[2] + " = ";
                if (body.indexOf(field) < 0) body.append(field).append(value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> java.append("    public static final class ").append(type)
                    .append(" {\n").append(body).append("    }\n"));
            java.append("}\n");
            Path file = src.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java);
            sources.add(file);
        }
        if (sources.isEmpty()) return;
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        sources.forEach(s -> javac.add(s.toString()));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, err, javac.toArray(new String[0]));
        if (rc != 0) throw new IllegalStateException("R classes failed to compile:\n" + err);
    }
}
