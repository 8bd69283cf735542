// Stand-in for the app's servers (appserver.kammer.example, portal.kammer.example, punkte.eiv-fobi.de,
// reports.example): one HTTPS server on 127.0.0.1:443; every answer is computed from the request and stubs/data.
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

public final class StandInServer {
    /**
     * Robolectric may load this class once per sandbox, but the port and the logger record exist once per
     * JVM, so both are kept as system properties (strings only), guarded by the shared Properties object.
     */
    private static final String STARTED = "stubs.started", CALLS = "stubs.loggerCalls";
    private static final DateTimeFormatter GERMAN = DateTimeFormatter.ofPattern("dd.MM.uuuu");
    /** Participants sent to the participant list: vnr -> efn (or name, without EFN) -> participant, in order. */
    private static final Map<String, Map<String, Participant>> LISTS = new HashMap<>();

    private record Participant(String efn, String name, byte[] png) {}

    private record Reply(int status, String type, byte[] body) {}

    private StandInServer() {}

    /** Starts the server once per JVM with the key from the properties stubs.keystore / stubs.password. */
    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            try {
                char[] password = System.getProperty("stubs.password", "").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(Objects.requireNonNull(
                        System.getProperty("stubs.keystore"), "system property stubs.keystore is not set"))) {
                    keys.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                // Sets up the JDK's TLS classes now: later, Robolectric puts Conscrypt first among the
                // security providers, and their set-up then fails on the server's threads.
                tls.createSSLEngine();
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", StandInServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubs-worker");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread inherits the daemon flag of the thread that starts it.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.setProperty(STARTED, "true");
            } catch (Exception e) {
                throw new RuntimeException("stand-in server did not start: " + e, e);
            }
        }
    }

    /** Args: [keystore path [password]], else the system properties. Runs until the JVM is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("stubs.keystore", args[0]);
        if (args.length > 1) System.setProperty("stubs.password", args[1]);
        start();
        Path hosts = Path.of("stubs", "hosts.txt");
        System.out.println("Stand-in server on https://127.0.0.1:443 for: "
                + (Files.exists(hosts) ? String.join(", ", Files.readAllLines(hosts)) : "(stubs/hosts.txt not found)"));
        Thread.currentThread().join();
    }

    /** The "vnr" values the logger address received, in order. */
    public static List<String> loggerCalls() {
        String calls = System.getProperty(CALLS, "");
        return calls.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(calls.split("\n", -1)));
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath(), type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> p = form(ex.getRequestURI().getRawQuery(), UTF_8);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(form(new String(body, ISO_8859_1), charset(type)));
            }
            String prefix = "/app-server/rest/barcode/";
            reply = path.startsWith(prefix) ? barcode(path.substring(prefix.length()), p) : switch (path) {
                case "/fbsuche.do" -> search(p, ex.getRequestHeaders().getFirst("Host"));
                case "/app-server/controller.do" -> controller(p);
                case "/app-server/punktekonto/controller.do" -> "getActiveAerztekammerAsText".equals(p.get("cmd"))
                        ? jsonReply("{" + quote("\u00c4rztekammer") + ": [" + chambers(true).values().stream()
                                .map(StandInServer::quote).collect(Collectors.joining(", ")) + "]}")
                        : text(400, "Unbekanntes Kommando");
                case "/app-server/api/punktekonto/validate" -> account(p.get("token")).isEmpty()
                        ? text(404, "Zugangscode unbekannt") : text(200, "Zugangscode g\u00fcltig");
                case "/app-server/api/punktekonto/json" -> points(p);
                case "/app-server/fobiapp/TeilnehmerlisteReport" -> post ? addParticipant(p) : participantList(p);
                case "/app-server/fobiapp/TeilnahmebescheinigungReport" -> certificate(p);
                case "/upload/upload.do" -> upload(multipart(body, type));
                case "/pages/rest/fobiappler/call" -> logger(p.get("vnr"));
                case "/app-server/TeilnehmerlisteReport" -> signature(p);
                default -> text(404, "Unbekannte Adresse: " + path);
            };
        } catch (IllegalArgumentException | DateTimeException e) {
            reply = text(400, "Fehlerhafte Anfrage: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, "Serverfehler: " + e);
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        }
    }

    // --- addresses ---

    /** PNG barcode of the content: CODE_39 for ?type=ean39, QR_CODE when it holds "#;#", else CODE_128. */
    private static Reply barcode(String content, Map<String, String> p) throws Exception {
        boolean qr = content.contains("#;#"), code39 = "ean39".equals(p.get("type"));
        BarcodeFormat format = code39 ? BarcodeFormat.CODE_39 : qr ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128;
        var matrix = new MultiFormatWriter().encode(content, format, qr && !code39 ? 400 : 600,
                qr && !code39 ? 400 : 200, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(matrix, "PNG", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /** cmd=getXml: one page of 50 matching events from "start"; cmd=getAnzahlVeranstaltungen: the count. */
    private static Reply search(Map<String, String> p, String host) throws IOException {
        List<String[]> events = data("events.txt");
        if ("getAnzahlVeranstaltungen".equals(p.get("cmd"))) return text(200, String.valueOf(events.size()));
        if (!"getXml".equals(p.get("cmd"))) return text(400, "Unbekanntes Kommando");
        String term = lower(p.get("suchbegriff")), ort = lower(p.get("ort")), kategorie = p.getOrDefault("kategorie", "");
        String von = isoDate(p.get("von"), "0000-01-01"), bis = isoDate(p.get("bis"), "9999-12-31");
        Map<String, String> chambers = chambers(false);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<veranstaltungen>\n");
        events.stream()
                .filter(e -> lower(e[2]).contains(term) && lower(e[3]).contains(ort)
                        && (kategorie.isEmpty() || e[1].equalsIgnoreCase(kategorie))
                        && e[5].compareTo(von) >= 0 && e[4].compareTo(bis) <= 0)
                .skip(number(p.get("start"), 0)).limit(50)
                .forEach(e -> {
                    String code = e[0].substring(3, 6);
                    String[] v = {e[0], e[1], "AEK" + code, chambers.getOrDefault(code, "Veranstalter " + code),
                            "https://" + Objects.requireNonNullElse(host, "appserver.kammer.example")
                                    + "/app-server/controller.do?cmd=getVeranstaltungsDetailsAsHtmlMobile&vnr=" + e[0],
                            e[2], e[3], e[4], e[5], e[6]};
                    String[] tags = {"vnr", "kategorie", "kuerzel", "name", "url", "titel", "ort", "beginn", "ende", "punkte"};
                    xml.append("<veranstaltung>");
                    for (int i = 0; i < tags.length; i++) xml.append('<').append(tags[i]).append('>')
                            .append(esc(v[i])).append("</").append(tags[i]).append('>');
                    xml.append("</veranstaltung>\n");
                });
        return new Reply(200, "application/xml; charset=UTF-8", xml.append("</veranstaltungen>\n").toString().getBytes(UTF_8));
    }

    /** Active chambers as JSON keyed by code, or the HTML detail page of one event. */
    private static Reply controller(Map<String, String> p) throws IOException {
        if ("getActiveAerztekammerAsJson".equals(p.get("cmd"))) {
            return jsonReply("{" + chambers(true).entrySet().stream().map(c -> quote(c.getKey()) + ": " + quote(c.getValue()))
                    .collect(Collectors.joining(", ")) + "}");
        }
        if (!"getVeranstaltungsDetailsAsHtmlMobile".equals(p.get("cmd"))) return text(400, "Unbekanntes Kommando");
        String[] e = data("events.txt").stream().filter(r -> r[0].equals(p.get("vnr"))).findFirst().orElse(null);
        if (e == null) return text(404, "Veranstaltung unbekannt");
        String code = e[0].substring(3, 6);
        String[][] rows = {{"VNR", e[0]}, {"Ort", e[3]}, {"Beginn", german(e[4])}, {"Ende", german(e[5])},
                {"Punkte", e[6]}, {"Kategorie", e[1]}, {"Veranstalter", chambers(false).getOrDefault(code, code)}};
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(esc(e[2])).append("</title></head><body><h1>").append(esc(e[2])).append("</h1><table>");
        for (String[] r : rows) html.append("<tr><th>").append(r[0]).append("</th><td>").append(esc(r[1])).append("</td></tr>");
        return new Reply(200, "text/html; charset=UTF-8", html.append("</table></body></html>").toString().getBytes(UTF_8));
    }

    /** The entries of an access code between datumVon and datumBis holding the term; pages of 10 from startRow. */
    private static Reply points(Map<String, String> p) throws IOException {
        List<String[]> entries = account(p.get("token"));
        if (entries.isEmpty()) return text(404, "Zugangscode unbekannt");
        LocalDate von = germanDate(p.get("datumVon"), LocalDate.MIN), bis = germanDate(p.get("datumBis"), LocalDate.MAX);
        String term = lower(p.get("suchbegriff"));
        List<String[]> hits = entries.stream().filter(e -> !LocalDate.parse(e[1]).isBefore(von)
                && !LocalDate.parse(e[1]).isAfter(bis) && (lower(e[2]).contains(term) || lower(e[3]).contains(term))).toList();
        BigDecimal sum = hits.stream().map(e -> new BigDecimal(e[4])).reduce(BigDecimal.ZERO, BigDecimal::add);
        String page = hits.stream().skip(Math.max(1, number(p.get("startRow"), 1)) - 1).limit(10)
                .map(e -> "{\"beginn\": " + quote(e[1]) + ", \"titel\": " + quote(e[2]) + ", \"ort\": " + quote(e[3])
                        + ", \"punkte\": " + new BigDecimal(e[4]) + "}")
                .collect(Collectors.joining(", "));
        return jsonReply("{\"punkte\": " + sum.toPlainString() + ", \"veranstaltungen\": {\"veranstaltung\": [" + page + "]}}");
    }

    private static Reply addParticipant(Map<String, String> p) {
        String vnr = required(p, "vnr"), efn = p.getOrDefault("efn", ""), name = p.getOrDefault("name", "");
        byte[] png = image(p.get("base64EncodedImage"));
        synchronized (LISTS) {
            LISTS.computeIfAbsent(vnr, k -> new LinkedHashMap<>())
                    .put(efn.isEmpty() ? "Name " + name : efn, new Participant(efn, name, png));
        }
        // No body: the app posts every participant and then gets the PDF on one DefaultHttpClient without reading
        // the answers; httpclient 4.0.3 refuses the next request while a body is unread, so the answer is 204.
        return new Reply(204, "text/plain; charset=UTF-8", new byte[0]);
    }

    private static Reply participantList(Map<String, String> p) throws IOException {
        List<Participant> list;
        synchronized (LISTS) {
            list = new ArrayList<>(LISTS.getOrDefault(required(p, "vnr"), Map.of()).values());
        }
        try (Pdf pdf = new Pdf()) {
            pdf.line("Teilnehmerliste", 18);
            fields(pdf, p, "VNR", "Thema", "Beginn", "Ende", "Ort", "Leiter");
            pdf.line("Teilnehmer: " + list.size(), 13);
            for (Participant t : list) {
                pdf.line("EFN: " + t.efn() + "   Name: " + t.name(), 11);
                if (t.png() != null) pdf.image(t.png());
            }
            return new Reply(200, "application/pdf", pdf.bytes());
        }
    }

    private static Reply certificate(Map<String, String> p) throws IOException {
        try (Pdf pdf = new Pdf()) {
            pdf.line("Teilnahmebescheinigung", 18);
            fields(pdf, p, "Name", "EFN", "VNR", "Thema", "Beginn", "Ende", "Ort", "Punkte", "Leiter");
            return new Reply(200, "application/pdf", pdf.bytes());
        }
    }

    /** The EIV checks of an upload, in order; every verdict is a 200 text. */
    private static Reply upload(Map<String, byte[]> parts) throws IOException {
        String vnr = new String(parts.getOrDefault("vnr", new byte[0]), UTF_8);
        String[] event = data("eiv.txt").stream().filter(r -> r[0].equals(vnr)).findFirst().orElse(null);
        if (event == null) return text(200, "Fehler: Veranstaltung ist unbekannt (VNR " + vnr + ").");
        if (!event[1].equals(new String(parts.getOrDefault("passwd", new byte[0]), UTF_8))) {
            return text(200, "Fehler: Passwort ist falsch.");
        }
        if (LocalDate.parse(event[2]).isBefore(LocalDate.now())) {
            return text(200, "Fehler: Veranstaltung ist abgelaufen (Ende " + german(event[2]) + ").");
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // report errors by exception only, print nothing
            Document xml = builder.parse(new ByteArrayInputStream(parts.getOrDefault("myFile", new byte[0])));
            var vnrTag = xml.getElementsByTagName("VNR").item(0);
            if (vnrTag == null || !vnr.equals(vnrTag.getTextContent().trim())) {
                return text(200, "Unbekannter Fehler: die VNR der Datei passt nicht zur VNR " + vnr + ".");
            }
            return text(200, "Die Meldung zur Veranstaltung " + vnr + " wurde erfolgreich verarbeitet: "
                    + xml.getElementsByTagName("Teilnehmer").getLength() + " Teilnehmer.");
        } catch (Exception e) {
            return text(200, "Unbekannter Fehler: " + e.getMessage());
        }
    }

    private static Reply logger(String vnr) {
        if (vnr == null || vnr.isBlank() || vnr.contains("\n")) throw new IllegalArgumentException("vnr fehlt");
        synchronized (System.getProperties()) {
            String calls = System.getProperty(CALLS, "");
            System.setProperty(CALLS, calls.isEmpty() ? vnr : calls + "\n" + vnr);
        }
        return text(200, "OK");
    }

    private static Reply signature(Map<String, String> p) throws IOException {
        byte[] png = image(p.get("image"));
        try (Pdf pdf = new Pdf()) {
            pdf.line("Teilnehmerliste", 18);
            pdf.line("EFN: " + required(p, "efn"), 11);
            if (png != null) pdf.image(png);
            return new Reply(200, "application/pdf", pdf.bytes());
        }
    }

    // --- data ---

    /** The non-comment lines of a data file, split at ';'. */
    private static List<String[]> data(String file) throws IOException {
        return Files.readAllLines(Path.of(System.getProperty("stubs.data", "stubs/data"), file), UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split(";", -1)).toList();
    }

    /** Chamber code -> name, of all chambers or only the active ones. */
    private static Map<String, String> chambers(boolean activeOnly) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String[] c : data("chambers.txt")) if (!activeOnly || "ja".equals(c[2])) m.put(c[0], c[1]);
        return m;
    }

    private static List<String[]> account(String token) throws IOException {
        return data("accounts.txt").stream().filter(r -> r[0].equals(token)).toList();
    }

    // --- helpers ---

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(UTF_8));
    }

    private static Reply jsonReply(String json) {
        return new Reply(200, "application/json; charset=UTF-8", json.getBytes(UTF_8));
    }

    /** A JSON string in pure ASCII (\\u escapes), so it reads right whatever charset the client assumes. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : c);
        }
        return b.append('"').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(java.util.Locale.GERMAN);
    }

    private static int number(String s, int absent) {
        return s == null || s.isEmpty() ? absent : Integer.parseInt(s.trim());
    }

    private static String required(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException(key + " fehlt");
        return v;
    }

    private static String isoDate(String s, String absent) {
        return s == null || s.isEmpty() ? absent : LocalDate.parse(s).toString();
    }

    private static LocalDate germanDate(String s, LocalDate absent) {
        return s == null || s.isEmpty() ? absent : LocalDate.parse(s, DateTimeFormatter.ofPattern("d.M.uuuu"));
    }

    private static String german(String iso) {
        return LocalDate.parse(iso).format(GERMAN);
    }

    /** Base64 (line breaks allowed) of an image, checked to be readable; null when absent or empty. */
    private static byte[] image(String base64) {
        if (base64 == null || base64.isBlank()) return null;
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        try {
            if (ImageIO.read(new ByteArrayInputStream(bytes)) != null) return bytes;
        } catch (IOException e) {
            // not an image, reported below
        }
        throw new IllegalArgumentException("das Bild ist nicht lesbar");
    }

    private static void fields(Pdf pdf, Map<String, String> p, String... labels) throws IOException {
        for (String label : labels) pdf.line(label + ": " + p.getOrDefault(label.toLowerCase(), ""), 11);
    }

    private static Map<String, String> form(String s, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), cs),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), cs));
        }
        return m;
    }

    private static Charset charset(String type) {
        Matcher m = Pattern.compile("charset=\"?([^\";]+)").matcher(type);
        return m.find() ? Charset.forName(m.group(1).trim()) : UTF_8;
    }

    /** The parts of a multipart/form-data body by name (content bytes as sent). */
    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) throw new IllegalArgumentException("kein multipart/form-data");
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) parts.put(name.group(1), part.substring(head + 4, part.lastIndexOf("\r\n")).getBytes(ISO_8859_1));
        }
        return parts;
    }
}
