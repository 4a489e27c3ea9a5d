/*
 * Runs the web application from its source directory in an embedded Jetty with JSP support, then
 * drives its pages and JSON endpoints over plain HTTP. start() must run before any test because it
 * fills the shared server and base fields, and every Client.send builds its URL from base. Each
 * test walks one flow: load a template or sample, parse it, load a file, recognize it, then check
 * status codes, redirect paths, JSON fields or report text. Helper methods build expert-mode JSON
 * bodies and small PDFs, and Client keeps one cookie jar per instance so sessions stay apart.
 */
package com.talsarix.pdf2data.webapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web jobs over HTTP: the war's web.xml runs in an embedded Jetty, each test in its own session.
 * The licence check refuses, so template parsing and recognition end in the licence message.
 */
public class WebAppTest {
    /**
     * Reports and answer pages are searched for this text to show that processing ran as far as
     * the licence check; CRASH_REPORT must not appear alongside it.
     */
    private static final String LICENCE_MESSAGE = "Loaded license key is invalid.";
    private static final String CRASH_REPORT = "Exception occured";
    /**
     * Shared by json(), which every JSON assertion goes through.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Three fields of the quick-start sample, in expert mode. */
    private static final String INVOICE_NO = field("InvoiceNo", 67.75, 684.75, 200.25, 700.25, "pattern: prefix=\\\"Invoice No:\\\"");
    /**
     * The doubled backslashes become JSON escapes, so the server reads a two-line comment,
     * "boundary" then "date"; in INVOICE_NO the escaped quotes likewise become real quote
     * characters.
     */
    private static final String DATE = field("InvoiceDate?", 434.75, 694.75, 500.25, 712.25, "boundary\\ndate");
    private static final String CUSTOMER = field("Customer+", 67.75, 631.75, 300.25, 646.25, "boundary\\nline");

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back once the server has
        // started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Serves the source webapp directory, with its web.xml, at the root context, so paths such
        // as "loadTemplate" resolve directly under base.
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Classes load from the test classpath first, so the app and the test helpers share the
        // same library classes.
        app.setParentLoaderPriority(true);
        // A failing servlet or listener makes server.start() throw, so the class setup fails
        // instead of the server answering every request with an error.
        app.setThrowUnavailableOnStartupException(true);
        // Jasper looks up an InstanceManager under this attribute name to create JSP servlets and
        // tags.
        app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        // Jetty scans no annotations here, so JSP support is started by this bean.
        app.addBean(new JspStarter(app));
        server.setHandler(app);
        server.start();
        // getLocalPort gives the bound port only after start(); the address constructor creates
        // exactly one connector.
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void uploadedTemplateIsParsedUpToTheLicenceCheck() throws Exception {
        Client c = new Client();
        Reply page = c.get("loadTemplate");
        assertEquals(200, page.code);
        assertTrue(page.body.contains("action=\"loadTemplate\""));
        // With no template in the session, the endpoint returns the JSON literal null.
        assertEquals("null", c.get("viewTemplate").body);

        // The annotation comment holds three lines: the field name, the "regExp" method and a
        // pattern with a named group.
        c.upload("loadTemplate", "my invoice.pdf", invoice(true, "Total", "regExp", "Total\\s+(?<amount>[\\d.,]+)"));
        // The uploaded file name, space included, comes back as the template name.
        assertEquals("my invoice.pdf", json(c.get("viewTemplate")).get("name").asText());

        c.post("parseTemplate", "");
        String report = c.post("viewTemplate", "").body;
        assertTrue(report, report.contains(LICENCE_MESSAGE));
        assertFalse(report, report.contains(CRASH_REPORT));
        // The document's rights pass, but the licence itself is reported as "not found".
        JsonNode permission = json(c.get("permission"));
        assertEquals("ok", permission.get("permission").asText());
        assertEquals("not found", permission.get("license").asText());
    }

    @Test
    public void templateWithoutExtractionRightsIsRefused() throws Exception {
        Client c = new Client();
        // The protected PDF forbids content extraction, so parsing stops before the licence check
        // and the report shows an error alert instead.
        c.upload("loadTemplate", "locked.pdf", invoice(false, "Total", "boundary"));
        c.post("parseTemplate", "");
        String report = c.post("viewTemplate", "").body;
        assertTrue(report, report.contains("alert-danger"));
        assertFalse(report, report.contains(LICENCE_MESSAGE));
        assertEquals("denied", json(c.get("permission")).get("permission").asText());
    }

    @Test
    public void quickStartSampleAndThumbnails() throws Exception {
        Client c = new Client();
        // Without templates, each thumbnail request redirects to the other step's page.
        assertEquals("/parseFile", c.get("thumbnail/template").location);
        assertEquals("/loadTemplate", c.get("thumbnail/recFile").location);

        c.post("loadQuickStartSample", "");
        assertEquals("quick_start_sample.pdf", json(c.get("viewTemplate")).get("name").asText());
        // The thumbnail decodes as an image 153 pixels wide.
        assertEquals(153, thumbnail(c.get("thumbnail/template")).getWidth());

        // Sample 2 becomes the file to recognize, so a recognition-file thumbnail now exists.
        c.post("loadStartSampleTest", "2");
        assertEquals(153, thumbnail(c.get("thumbnail/recFile")).getWidth());
    }

    @Test
    public void fileIsRecognizedUpToTheLicenceCheck() throws Exception {
        Client c = new Client();
        editTemplate(c);
        // Removing a field stores the edited template for recognition without running it.
        c.post("editor/expertModeRemove", expert(DATE, CUSTOMER));
        Reply page = c.get("parseFile");
        assertEquals(200, page.code);
        assertTrue(page.body.contains("action=\"loadFile\""));

        // No field lines are given, so this PDF carries no annotation.
        c.upload("loadFile", "invoice.pdf", invoice(true));
        c.post("parseFile", "");
        String answers = c.post("viewAnswers", "").body;
        assertTrue(answers, answers.contains(LICENCE_MESSAGE));
        assertFalse(answers, answers.contains(CRASH_REPORT));

        assertEquals("quick_sample_test1.pdf", json(c.post("loadStartSampleTest", "1")).get("name").asText());
        // Sample 3 yields a null name, while sample 1 is known.
        assertTrue(json(c.post("loadStartSampleTest", "3")).get("name").isNull());
        // Loads sample 1 again so that recognition runs on a sample rather than the upload.
        c.post("loadStartSampleTest", "1");
        c.post("parseFile", "");
        assertTrue(c.post("viewAnswers", "").body.contains(LICENCE_MESSAGE));
    }

    @Test
    public void failedUploadIsReportedOnTheRecognitionPage() throws Exception {
        Client c = new Client();
        c.post("loadQuickStartSample", "");
        // A multipart request without a boundary cannot be read.
        c.send("POST", "loadFile", "multipart/form-data", new byte[0]);
        // The failed upload leaves a retry message on the answers page.
        String answers = c.post("viewAnswers", "").body;
        assertTrue(answers, answers.contains("try to upload your file again"));
    }

    @Test
    public void downloadsWithNothingRecognizedGoBackToTheRecognitionPage() throws Exception {
        Client c = new Client();
        c.post("loadQuickStartSample", "");
        // first before any file is loaded, then with a file in which nothing was recognized
        for (int round = 0; round < 2; round++) {
            for (String download : new String[]{"downloadRecXML", "downloadRecFile"}) {
                // Both the POST form and the GET form redirect back.
                assertEquals(download, "/parseFile", c.post(download, "true").location);
                assertEquals(download, "/parseFile", c.get(download).location);
            }
            c.post("loadStartSampleTest", "1");
            c.post("parseFile", "");
        }
    }

    @Test
    public void helpAndPrivacyPages() throws Exception {
        Client c = new Client();
        String help = c.get("help").body;
        assertTrue(help, help.contains("<h1>How to make a template</h1>"));
        // Multi-line code spans become pre blocks.
        assertTrue(help, help.contains("<pre>InvoiceDate\nboundary\ndate</pre>"));
        assertTrue(c.get("privacyPolicy").body.contains("<h1>Privacy policy</h1>"));
    }

    @Test
    public void editorPagesAndSelectors() throws Exception {
        Client c = new Client();
        // Without a template, the editor redirects to the upload page and both mode endpoints
        // answer with an empty body.
        assertEquals("/loadTemplate", c.get("editor/editTemplate").location);
        assertEquals("", c.get("editor/userMode").body);
        assertEquals("", c.get("editor/expertMode").body);

        List<String> types = new ArrayList<>();
        json(c.get("editor/selectors")).get("selectors").forEach(s -> types.add(s.get("type").asText()));
        // The selector list has 24 entries, from fontFamily first to barcode last.
        assertEquals(24, types.size());
        assertEquals("fontFamily", types.get(0));
        assertEquals("barcode", types.get(23));

        c.post("loadQuickStartSample", "");
        // a template that is not parsed yet has no permission: the editor answers empty
        Reply editor = c.get("editor/editTemplate");
        assertEquals(200, editor.code);
        assertEquals("", editor.body);
        // Parsing grants permission, after which the editor page includes the expert-mode removal
        // action.
        c.post("parseTemplate", "");
        editor = c.get("editor/editTemplate");
        assertEquals(200, editor.code);
        assertTrue(editor.body.contains("expertModeRemove"));
    }

    @Test
    public void expertModeRemoveKeepsTheFieldsStillPosted() throws Exception {
        Client c = new Client();
        editTemplate(c);
        // Expert mode keeps the suffixes "?" and "+" in field names, while user mode drops them.
        assertEquals(List.of("InvoiceNo", "InvoiceDate?", "Customer+"), names(c.get("editor/expertMode")));
        assertEquals(List.of("InvoiceNo", "InvoiceDate", "Customer"), names(c.get("editor/userMode")));

        // Only InvoiceNo is missing from the posted list, so it is removed and the other two come
        // back.
        assertEquals(List.of("InvoiceDate?", "Customer+"), names(c.post("editor/expertModeRemove", expert(DATE, CUSTOMER))));
        // The template report now counts the two remaining fields.
        assertTrue(c.post("viewTemplate", "").body.contains("Defined data fields: 2"));
    }

    @Test
    public void tableHeadersStopAtTheLicenceCheck() throws Exception {
        Client c = new Client();
        c.post("loadQuickStartSample", "");
        // A rectangle on page 1 in PDF user-space points; the reply is 200 with an empty body.
        Reply headers = c.post("editor/tableHeaders", "{\"page\":1,\"left\":69,\"bottom\":497,\"right\":434,\"top\":563}");
        assertEquals(200, headers.code);
        assertEquals("", headers.body);
    }

    /** The quick-start sample, parsed, then three of its fields applied in the editor's expert mode. */
    private static void editTemplate(Client c) throws IOException {
        c.post("loadQuickStartSample", "");
        c.post("parseTemplate", "");
        // Fitting works on the template; recognition stops at the licence check, and the fields stay.
        c.post("editor/expertMode", expert(INVOICE_NO, DATE, CUSTOMER));
    }

    /**
     * Doubles go in through %s, so 67.75 prints as "67.75". Name and comment are inserted as
     * given, so they must already be JSON-escaped.
     */
    private static String field(String name, double l, double b, double r, double t, String comment) {
        return String.format("{\"@type\":\"expert_anno\",\"name\":\"%s\",\"bbox\":{\"leftX\":%s,\"bottomY\":%s,"
                + "\"rightX\":%s,\"topY\":%s},\"comment\":\"%s\"}", name, l, b, r, t, comment);
    }

    private static String expert(String... fields) {
        // Every field goes into one inner array, which the server reads as a single page of
        // fields.
        return "{\"@type\":\"expert\",\"datafields\":[[" + String.join(",", fields) + "]]}";
    }

    private static List<String> names(Reply reply) throws IOException {
        List<String> names = new ArrayList<>();
        // Flattens the per-page arrays into one list of names, in order.
        json(reply).get("datafields").forEach(page -> page.forEach(f -> names.add(f.get("name").asText())));
        return names;
    }

    private static JsonNode json(Reply reply) throws IOException {
        // Throws if the body is not JSON, which fails the calling test.
        return JSON.readTree(reply.body);
    }

    private static BufferedImage thumbnail(Reply reply) throws IOException {
        // The MIME decoder tolerates line breaks in the Base64 body; ImageIO.read returns null for
        // data it cannot read, which the assertion reports along with the body.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(reply.body)));
        assertNotNull(reply.body, image);
        return image;
    }

    /** A one-page invoice; with fieldLines, a Square annotation over the total line holds them. */
    private static byte[] invoice(boolean extractable, String... fieldLines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = TemplateLogicTest.page(doc, "Invoice No: INV-0001", "Total 123.45");
            if (fieldLines.length > 0) {
                // The annotation rectangle spans from 70,655 to 200,675, and the lines are joined
                // with newlines.
                TemplateLogicTest.field(page, 70, 655, 200, 675, String.join("\n", fieldLines));
            }
            if (!extractable) {
                // The protection forbids content extraction and annotation edits, which the server
                // must detect when parsing.
                AccessPermission rights = new AccessPermission();
                rights.setCanExtractContent(false);
                rights.setCanModifyAnnotations(false);
                doc.protect(new StandardProtectionPolicy("owner", "", rights));
            }
            // The document is saved before try-with-resources closes it.
            doc.save(out);
            return out.toByteArray();
        }
    }

    static final class Reply {
        /**
         * code is the HTTP status, body is the response text ("" when there is none), and location
         * is the path part of any Location header, or null.
         */
        final int code;
        final String body;
        final String location;

        Reply(int code, String body, String location) {
            this.code = code;
            this.body = body;
            this.location = location;
        }
    }

    /** One browser session: keeps the session cookie and does not follow redirects. */
    static final class Client {
        /**
         * Holds the session cookie between calls, so requests from one Client share a server
         * session.
         */
        private final CookieManager cookies = new CookieManager();

        Reply get(String path) throws IOException {
            return send("GET", path, null, null);
        }

        Reply post(String path, String body) throws IOException {
            return send("POST", path, "text/plain; charset=UTF-8", body.getBytes(UTF_8));
        }

        Reply upload(String path, String fileName, byte[] pdf) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The boundary XyZ must match the one in the Content-Type header below, and the part
            // is named "file".
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(UTF_8));
            body.write(pdf);
            // The closing delimiter ends the multipart body.
            body.write("\r\n--XyZ--\r\n".getBytes(UTF_8));
            return send("POST", path, "multipart/form-data; boundary=XyZ", body.toByteArray());
        }

        Reply send(String method, String path, String type, byte[] body) throws IOException {
            URI uri = URI.create(base + path);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            // Redirects are not followed, so tests can assert the Location path itself.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            // Adds the stored Cookie header before the connection opens.
            cookies.get(uri, Collections.emptyMap()).forEach((k, v) -> v.forEach(x -> connection.addRequestProperty(k, x)));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Sends the request and reads the status line.
            int code = connection.getResponseCode();
            // Stores any Set-Cookie from the response, for example a newly created session.
            cookies.put(uri, connection.getHeaderFields());
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead; it can be null, which gives an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(in.readAllBytes(), UTF_8);
            String location = connection.getHeaderField("Location");
            // The Location header is resolved against the request URI and only its path is kept,
            // so assertions compare values such as "/parseFile".
            return new Reply(code, text, location == null ? null : uri.resolve(location).getPath());
        }
    }

    /** Starts JSP support for the web app, as a container's annotation scan would. */
    private static final class JspStarter extends AbstractLifeCycle implements ServletContextHandler.ServletContainerInitializerCaller {
        /**
         * Registered as the context's initializer-caller bean, so the context starts it while
         * starting up.
         */
        private final WebAppContext context;

        JspStarter(WebAppContext context) {
            this.context = context;
        }

        @Override
        protected void doStart() throws Exception {
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            // Jasper loads classes through the thread's context loader, so the web app's loader is
            // set for the call.
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            try {
                // Runs the JSP initializer with no annotated classes against the app's servlet
                // context.
                new JettyJasperInitializer().onStartup(null, context.getServletContext());
            } finally {
                // Restores the previous loader even when initialization throws.
                Thread.currentThread().setContextClassLoader(old);
            }
        }
    }
}
