/*
 * Recognizes a filled two-page receipt once per class against a template built from the blank
 * receipt. It then checks the outputs made from that result. The XML output comes through
 * OutputXmlMaster and ParsingResult.saveToXML, and the annotated PDF through the factory's
 * PdfWriter. The XML is queried with XPath. marks reduces each page of the annotated PDF to a
 * sorted list of strings, one per note and one per green stroked rectangle, so whole pages compare
 * with one assertEquals. Failures are covered too: a missing output folder and an encrypted
 * target.
 */
package com.talsarix.pdf2data.io;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.RecognitionProperties;
import com.talsarix.pdf2data.TestPdfs;
import com.talsarix.pdf2data.exception.DocumentAnnotationsDeniedException;
import com.talsarix.pdf2data.io.pdf.PdfWriter;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.result.ParsingResult;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Jobs 4 and 5: recognized data written as XML and as an annotated copy of the recognized PDF.
 */
public class RecognitionOutputTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every test; set once in recognize before any test runs.
     */
    static Template template;
    static byte[] filled;
    static Map<String, List<List<TPIGroup>>> result;

    /** A date, a one-page table, a table going on to page 2, an image, and a region left empty. */
    static TestPdfs receipt(boolean f) throws Exception {
        // The grid lines at x 72, 172, 272 and y 600, 580, 560 make 2x2 cells of 100x20 points.
        // Each text is drawn 4 units right of and 6 above a cell's lower-left corner. f picks
        // between the filled values and the blank form's values.
        TestPdfs pdf = new TestPdfs().page().text(400, 700, "Date:").text(440, 700, f ? "2024-11-02" : "2024-03-15")
                .grid(new float[]{72, 172, 272}, new float[]{600, 580, 560})
                .text(76, 586, "Name").text(176, 586, "Sum").text(76, 566, f ? "Tea" : "Milk").text(176, 566, f ? "3" : "1")
                .image(450, 620, 80, 40)
                .grid(new float[]{72, 172, 272}, new float[]{300, 280, 260})
                .text(76, 286, "Code").text(176, 286, "Qty").text(76, 266, f ? "A1" : "Z9").text(176, 266, f ? "1" : "5");
        if (!f) {
            // Only the blank form carries the field regions with their rules. The last region,
            // 300..400 by 400..420, covers no content.
            return pdf.field(395, 695, 500, 712, "Date", "boundary", "date")
                    .field(70, 558, 274, 602, "Bill", "table: numberOfColumns=2", "Name", "Sum")
                    .field(70, 258, 274, 302, "Stock", "table: numberOfColumns=2", "Code", "Qty")
                    .field(445, 615, 535, 665, "Logo", "image: width=80pt")
                    .field(300, 400, 400, 420, "Missing?", "boundary");
        }
        // The filled copy gains a second page whose one-row table holds B2 and 2, which comes out
        // as the Stock table's third row.
        return pdf.page().grid(new float[]{72, 172, 272}, new float[]{720, 700}).text(76, 706, "B2").text(176, 706, "2");
    }

    @BeforeClass
    public static void recognize() throws Exception {
        template = RecognitionTest.template(RecognitionOutputTest::receipt);
        filled = receipt(true).bytes();
        // BehindLicence produces the field map without going through a licence check.
        result = BehindLicence.recognize(template, filled);
    }

    static Document xml(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String x(Document document, String path) throws Exception {
        // Evaluates the path as a string; a missing node or attribute gives an empty string.
        return XPathFactory.newInstance().newXPath().evaluate(path, document);
    }

    @Test
    public void xmlHasEveryFieldByNameWithItsTextTablesAndImages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new OutputXmlMaster().writeXML(result, out);
        Document document = xml(out.toByteArray());
        List<String> names = new ArrayList<>();
        // The five data elements come out in ascending name order, although the result map
        // iterates in reverse.
        for (int i = 1; i <= 5; i++) {
            names.add(x(document, "/elements/data[" + i + "]/@name"));
        }
        assertEquals(asList("Bill", "Date", "Logo", "Missing", "Stock"), names);
        assertEquals("2024-11-02", x(document, "//data[@name='Date']/text"));
        // normalize-space flattens the table into its cell texts in row order; Stock joins the
        // page-1 rows with the B2 row from page 2.
        assertEquals("Name Sum Tea 3", x(document, "normalize-space(//data[@name='Bill']/table)"));
        assertEquals("Tea", x(document, "//data[@name='Bill']/table/row[2]/cell[1]"));
        assertEquals("Code Qty A1 1 B2 2", x(document, "normalize-space(//data[@name='Stock']/table)"));
        byte[] png = Base64.getDecoder().decode(x(document, "//data[@name='Logo']/image/base64"));
        assertTrue(ImageIO.read(new ByteArrayInputStream(png)).getWidth() > 0);
        // The empty region yields a data element with no children, and without the coordinates
        // option no element has x or page attributes.
        assertEquals("0", x(document, "count(//data[@name='Missing']/*)"));
        assertEquals("0", x(document, "count(//@x | //@page)"));
    }

    @Test
    public void xmlCoordinatesWhenAsked() throws Exception {
        File file = folder.newFile("out.xml");
        RecognitionProperties coordinates = new RecognitionProperties();
        coordinates.addExtractionCoordinates(true);
        new ParsingResult(template, result).saveToXML(file.getPath(), coordinates);
        Document document = xml(Files.readAllBytes(file.toPath()));
        String date = "//data[@name='Date']/text/@";
        // The Date text starts at its drawn x, 440. Its width 51.14 is the measured text width,
        // and pages count from 1.
        assertEquals(asList("440.0", "51.14", "1"), asList(x(document, date + "x"), x(document, date + "width"), x(document, date + "page")));
        double bottom = Double.parseDouble(x(document, date + "y"));
        // y is the bottom of the text box, so the drawing height 700 must lie strictly inside the
        // box.
        assertTrue(bottom < 700 && 700 < bottom + Double.parseDouble(x(document, date + "height")));
        String[] attributes = {"x", "y", "width", "height", "page"};
        // The Bill table fills its grid: x 72, bottom 560, width 272 - 72 = 200, height 600 - 560
        // = 40.
        assertEquals(asList("72.0", "560.0", "200.0", "40.0", "1"), attributes(document, "//data[@name='Bill']/table", attributes));
        assertEquals(asList("172.0", "560.0", "100.0", "20.0", "1"), attributes(document, "//data[@name='Bill']/table/row[2]/cell[2]", attributes));
        assertEquals(asList("450.0", "620.0", "80.0", "40.0", "1"), attributes(document, "//data[@name='Logo']/image", attributes));
        // The Stock table spans two pages and has no coordinates of its own. Its cells keep
        // theirs, and the third row's cell comes from page 2 at y 700.
        assertEquals(asList("", "", "", "", ""), attributes(document, "//data[@name='Stock']/table", attributes));
        assertEquals(asList("72.0", "700.0", "2"), attributes(document, "//data[@name='Stock']/table/row[3]/cell[1]", "x", "y", "page"));
    }

    /**
     * Runs one XPath per attribute name; an absent attribute adds an empty string.
     */
    static List<String> attributes(Document document, String element, String... names) throws Exception {
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(x(document, element + "/@" + name));
        }
        return values;
    }

    /** Per page: the notes ("title: contents @ rect") and the green stroked boxes, sorted. */
    static List<List<String>> marks(byte[] pdf) throws Exception {
        List<List<String>> pages = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            // The text layer must survive annotation, so the filled value "Tea" is still
            // extractable.
            assertTrue(new PDFTextStripper().getText(document).contains("Tea"));
            for (PDPage page : document.getPages()) {
                List<String> marks = new ArrayList<>();
                for (PDAnnotation annotation : page.getAnnotations()) {
                    // The cast fails the test if any annotation is not a text note.
                    PDAnnotationText note = (PDAnnotationText) annotation;
                    assertEquals("Check", note.getName());
                    assertFalse(note.getOpen());
                    assertEquals("[0.0, 1.0, 0.0]", Arrays.toString(note.getColor().getComponents()));
                    float[] r = {note.getRectangle().getLowerLeftX(), note.getRectangle().getLowerLeftY(),
                            note.getRectangle().getUpperRightX(), note.getRectangle().getUpperRightY()};
                    // Contents starting with "iVBOR" are replaced by "image" so the long payload
                    // stays out of the comparison.
                    String contents = note.getContents().startsWith("iVBOR") ? "image" : note.getContents();
                    marks.add(note.getTitlePopup() + ": " + contents + " @ " + numbers(r));
                }
                // Content-stream tokens are scanned in order, and numbers pile up as operands
                // until an operator clears them. RG with exactly 0 1 0 switches green on, and any
                // other RG switches it off. Each re seen while green is recorded, so "0 1 0 RG 72
                // 560 200 40 re" gives "box 72.0 560.0 200.0 40.0".
                PDFStreamParser parser = new PDFStreamParser(page);
                parser.parse();
                List<Float> operands = new ArrayList<>();
                boolean green = false;
                for (Object token : parser.getTokens()) {
                    if (token instanceof COSNumber) {
                        operands.add(((COSNumber) token).floatValue());
                    } else if (token instanceof Operator) {
                        String operator = ((Operator) token).getName();
                        if (operator.equals("RG")) {
                            green = operands.equals(asList(0f, 1f, 0f));
                        } else if (operator.equals("re") && green) {
                            float[] box = {operands.get(0), operands.get(1), operands.get(2), operands.get(3)};
                            marks.add("box " + numbers(box));
                        }
                        operands.clear();
                    }
                }
                // Sorting makes the comparison independent of the order in which notes and boxes
                // were written.
                Collections.sort(marks);
                pages.add(marks);
            }
        }
        return pages;
    }

    static String numbers(float[] values) {
        List<String> numbers = new ArrayList<>();
        for (float value : values) {
            numbers.add(String.format("%.1f", value));
        }
        return String.join(" ", numbers);
    }

    @Test
    public void xmlToAMissingFolderFails() {
        // The missing folder is never created, so the write cannot open its file.
        String path = new File(folder.getRoot(), "missing/out.xml").getPath();
        try {
            new ParsingResult(template, result).saveToXML(path, new RecognitionProperties());
            fail();
        } catch (UncheckedIOException e) {
            // The failure comes out as an UncheckedIOException and leaves no file behind.
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void annotatedPdfMarksEveryResultBoxWithAGreenCheckNote() throws Exception {
        ParsingResult parsed = new ParsingResult(template, result);
        PdfWriter writer = PdfLibFactory.getInstance().getPdfWriter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeResultsToPDF(new DocumentSource(new ByteArrayInputStream(filled)), out, parsed);
        // Each note is a 10x10 square at the top-right corner of its box. Bill's box 72..272 by
        // 560..600 puts its note at 272, 600 to 282, 610. Date's box at 440 with width 51.1 and
        // top 697.9 + 9.3 = 707.2 gives 491.1, 707.2. The empty region gets neither note nor box.
        List<List<String>> expected = asList(
                asList("Bill: Table: 2 rows, 2 columns @ 272.0 600.0 282.0 610.0", "Date: 2024-11-02 @ 491.1 707.2 501.1 717.2",
                        "Logo: image @ 530.0 660.0 540.0 670.0", "Stock: Table: 3 rows, 2 columns @ 272.0 300.0 282.0 310.0",
                        "box 440.0 697.9 51.1 9.3", "box 450.0 620.0 80.0 40.0", "box 72.0 260.0 200.0 40.0", "box 72.0 560.0 200.0 40.0"),
                asList("Stock: Table: 3 rows, 2 columns @ 272.0 720.0 282.0 730.0", "box 72.0 700.0 200.0 20.0"));
        assertEquals(expected, marks(out.toByteArray()));

        // The forms Pdf2DataExtractor calls: file names or streams, with the ParsingResult or the map.
        File source = folder.newFile("in.pdf");
        Files.write(source.toPath(), filled);
        File file = new File(folder.getRoot(), "out1.pdf");
        writer.writeResultsToPDF(source.getPath(), file.getPath(), parsed);
        assertEquals(expected, marks(Files.readAllBytes(file.toPath())));
        file = new File(folder.getRoot(), "out2.pdf");
        // Passing the raw map instead of the ParsingResult produces the same marks.
        writer.writeResultsToPDF(source.getPath(), file.getPath(), result);
        assertEquals(expected, marks(Files.readAllBytes(file.toPath())));
        out = new ByteArrayOutputStream();
        writer.writeResultsToPDF(new ByteArrayInputStream(filled), out, result);
        assertEquals(expected, marks(out.toByteArray()));
    }

    @Test
    public void encryptedTargetIsNotAnnotated() throws Exception {
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (PDDocument document = PDDocument.load(filled)) {
            // Default AccessPermission grants every flag and the user password is empty, yet the
            // writer still refuses the encrypted file.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            document.save(encrypted);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            PdfLibFactory.getInstance().getPdfWriter().writeResultsToPDF(new ByteArrayInputStream(encrypted.toByteArray()), out,
                    new ParsingResult(template, result));
            fail();
        } catch (DocumentAnnotationsDeniedException e) {
            // Nothing reaches the output stream before the refusal.
            assertEquals(0, out.size());
        }
    }
}
