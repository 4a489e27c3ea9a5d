/*
 * Makes templates from annotated PDFs drawn with TestPdfs, through the template parser that
 * PdfLibFactory provides, reading them from a file path or from a stream. The tests check the
 * parsed fields in several ways: by their selector classes, by fragments of the template
 * serialized to XML, by the names and pages that modifiers and duplicates produce, and by the
 * error maps that parsing and fitting fill. The last test encrypts a PDF with PDFBox so that
 * extraction is forbidden, and expects the parser to refuse it.
 */
package com.talsarix.pdf2data.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talsarix.pdf2data.TestPdfs;
import com.talsarix.pdf2data.exception.DocumentExtractionDeniedException;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.text.regexp.RegExpSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.DateSelector;
import com.talsarix.pdf2data.util.SerializingUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1: a template made from an annotated template PDF, through the factory's template parser
 * (what TemplateMaster calls behind its licence check).
 */
public class TemplateFromPdfTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parses from the stream of a PDF drawn in memory, with no file involved.
     */
    static Template parse(TestPdfs pdf) throws Exception {
        return PdfLibFactory.getInstance().getTemplateParser().parseTemplate(pdf.stream());
    }

    /** An invoice page with a field for every selector kind the parser accepts. */
    static TestPdfs everySelectorKind() throws IOException {
        // Text is placed inside each field's region so every selector can be fitted to it; the
        // Logo and Code fields share the region around the drawn image. Each field lists its
        // selectors in the order the test later expects their classes.
        return new TestPdfs().page()
                .text(PDType1Font.HELVETICA_BOLD, 16, 72, 720, "INVOICE")
                .text(440, 700, "2024-03-15")
                .text(72, 680, "Invoice No: INV-0042")
                .text(72, 650, "Subtotal 1,000.00").text(72, 630, "Total 1,234.50")
                .text(300, 650, "Due date: 2024-04-15")
                .text(72, 610, "IBAN DE89 3704 0044 0532 0130 00")
                .text(72, 590, "VAT GB123456789")
                .text(300, 610, "14:30").text(300, 590, "$ 99.50").text(440, 590, "Qty 42")
                .grid(new float[]{72, 252, 332, 432}, new float[]{560, 540, 520, 500})
                .text(76, 546, "Description").text(256, 546, "Qty").text(336, 546, "Amount")
                .text(76, 526, "Widget").text(256, 526, "2").text(336, 526, "20.00")
                .text(76, 506, "Gadget").text(256, 506, "1").text(336, 506, "5.00")
                .text(72, 460, "Notes").text(72, 448, "Pay within 30 days.")
                .image(450, 720, 100, 50)
                .field(68, 714, 170, 738, "Title", "boundary", "font", "fontFamily", "fontSize", "fontStyle",
                        "line: charSpacing=Large", "pick: 1")
                .field(435, 695, 500, 712, "InvoiceDate", "boundary: top bottom", "date")
                .field(60, 625, 200, 662, "Total", "regExp: numberOfLines=2, selectLine=2, keyword=\"amount\"",
                        "Subtotal", "Total\\s+(?<amount>[\\d.,]+)")
                .field(295, 645, 420, 662, "Due", "regExp: fit", "Due date: (@@date)")
                .field(68, 675, 200, 692, "InvoiceNo", "pattern: prefix=\"Invoice No:\"", "align: left")
                .field(68, 605, 250, 620, "IBAN", "iban")
                .field(68, 585, 200, 600, "VatId", "vat")
                .field(295, 605, 340, 620, "Time", "time")
                .field(295, 585, 340, 600, "Price", "price")
                .field(435, 585, 480, 600, "Count", "integer", "page: -1", "relativeBoundary: bottom")
                .field(70, 498, 434, 562, "Items", "table: numberOfColumns=3, selectRow=2:-1", "Description", "Qty",
                        "Amount")
                .field(70, 498, 434, 562, "Grid", "table")
                .field(70, 498, 434, 562, "Cluster", "tableCluster: numberOfColumns=3, selectColumn=\"Qty\"",
                        "Description", "Qty", "Amount")
                .field(70, 498, 434, 562, "Freq", "tableFreq: selectCell=2;1")
                .field(445, 715, 555, 775, "Logo", "image: index=1, width=50pt:200pt, height=2cm")
                .field(68, 440, 200, 472, "Notes", "paragraph: named=\"Notes\", lineSpacing=Large",
                        "pick: type=Line, 2:3")
                .field(445, 715, 555, 775, "Code", "barcode: QR");
    }

    /** Field name, its selectors' classes, then pieces of its template XML holding the settings. */
    private static final String[][] EVERY_KIND = {
        {"Title", "BoundarySelector FontSelector FontNameSelector FontSizeSelector FontStyleSelector LineGrouper Picker",
            "topUsed=\"true\" bottomUsed=\"true\" rightUsed=\"true\" leftUsed=\"true\"><top>738.0</top>"
                + "<bottom>714.0</bottom><left>68.0</left><right>170.0</right>",
            "<selector type=\"font\"><fontSelector type=\"fontFamily\" fontName=\"Helvetica\"/>"
                + "<fontSelector type=\"fontSize\" fontSize=\"16.0\"/>"
                + "<fontSelector type=\"fontStyle\" isBold=\"true\" isItalic=\"false\"/></selector>"
                + "<selector type=\"fontFamily\" fontName=\"Helvetica\"/><selector type=\"fontSize\" fontSize=\"16.0\"/>"
                + "<selector type=\"fontStyle\" isBold=\"true\" isItalic=\"false\"/>"
                + "<selector type=\"line\" charSpacing=\"Large\"/>"
                + "<selector type=\"pick\" groupType=\"SAME\" firstIndex=\"1\" lastIndex=\"1\"/>"},
        {"InvoiceDate", "BoundarySelector DateSelector",
            "topUsed=\"true\" bottomUsed=\"true\" rightUsed=\"false\" leftUsed=\"false\"><top>712.0</top>"
                + "<bottom>695.0</bottom><left>435.0</left><right>500.0</right>",
            "<pattern>\\p{Z}*(\\d{4}-\\d{1,2}-\\d{1,2})\\p{Z}*</pattern>"},
        {"Total", "RegExpSelector",
            "numberOfPatterns=\"2\" selectLine=\"1\"><keyword>amount</keyword>",
            "<pattern>Subtotal</pattern><pattern>Total\\s+(?&lt;amount>[\\d.,]+)</pattern>"},
        {"Due", "RegExpSelector", "<pattern>Due date: (\\d{4}-\\d{1,2}-\\d{1,2})</pattern>"},
        {"InvoiceNo", "SimpleRESelector AlignSelector", "<pattern>Invoice No:\\p{Z}*((.+))\\p{Z}*</pattern>",
            "<selector type=\"align\" align=\"left\"><left>68.0</left><right>200.0</right>"},
        {"IBAN", "IBANSelector", "<keyword>iban</keyword>",
            "<pattern>\\p{Z}*((?&lt;iban>[A-Z]{2}\\d{2}\\s*(\\d{4}\\s*)+(\\d{1,4})))\\p{Z}*</pattern>"},
        {"VatId", "VATSelector", "<pattern>\\p{Z}*(GB\\s*[0-9]{9}(?:[0-9]{3})?)\\p{Z}*</pattern>"},
        {"Time", "TimeSelector", "<pattern>\\p{Z}*((?&lt;time>([01]?[0-9]|2[0-3]):[0-5][0-9]))\\p{Z}*</pattern>"},
        {"Price", "PriceSelector", "<keyword>price</keyword>",
            "<pattern>\\p{Z}*(\\$\\s*(?&lt;price>\\d{1,3}(,\\d{1,3})*(\\.\\d{1,2})?))\\p{Z}*</pattern>"},
        {"Count", "IntegerSelector PageSelector RelativeBoundarySelector", "<pattern>\\p{Z}*(\\d+)\\p{Z}*</pattern>",
            "<selector type=\"page\" firstPage=\"-1\" lastPage=\"-1\"/><selector type=\"relativeBoundary\" "
                + "topUsed=\"false\" bottomUsed=\"true\" rightUsed=\"false\" leftUsed=\"false\"/>"},
        {"Items", "TableSelector", "<firstRow>2</firstRow><lastRow>-1</lastRow><firstColumn>0</firstColumn>",
            "<fitted>false</fitted><determiner>0</determiner><header>Description</header><header>Qty</header>"
                + "<header>Amount</header>"},
        {"Grid", "TableSelector", "<firstRow>1</firstRow><lastRow>3</lastRow><firstColumn>1</firstColumn>"
                + "<lastColumn>3</lastColumn>",
            "<fitted>true</fitted><determiner>0</determiner><header>Description</header><header>Qty</header>"
                + "<header>Amount</header>"},
        {"Cluster", "ClusterTableSelector", "<namedColumn>Qty</namedColumn>",
            "<header>Description</header><header>Qty</header><header>Amount</header>"},
        {"Freq", "FrequencyTableSelector", "<firstRow>2</firstRow><lastRow>2</lastRow><firstColumn>1</firstColumn>"
                + "<lastColumn>1</lastColumn>",
            "<top>562.0</top><bottom>498.0</bottom><left>70.0</left><right>434.0</right>"},
        {"Logo", "ImageSelector", "<selector type=\"image\" minWidth=\"50pt\" maxWidth=\"200pt\" minHeight=\"2cm\" "
                + "maxHeight=\"2cm\" firstIndex=\"1\" lastIndex=\"1\"/>"},
        {"Notes", "ParagraphGrouper Picker", "<selector type=\"paragraph\" lineSpacing=\"Large\" named=\"Notes\"/>"
                + "<selector type=\"pick\" groupType=\"LINE\" firstIndex=\"2\" lastIndex=\"3\"/>"},
        {"Code", "BarcodeSelector", "<selector type=\"barcode\" top=\"775.0\" bottom=\"715.0\" left=\"445.0\" "
                + "right=\"555.0\" all1d=\"false\" all2d=\"false\" format=\"QR\"/>"},
    };

    /**
     * Serializes the template and removes whitespace between tags, so "<a>\n  <b>" becomes
     * "<a><b>" and the expected fragments match however the serializer indents. XML escapes "<"
     * inside patterns, which is why the fragments hold "(?&lt;amount>".
     */
    static String xml(Template template) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SerializingUtil.serialize(template, out);
        return out.toString("UTF-8").replaceAll(">\\s+<", "><");
    }

    /**
     * Re-keys the errors by field name in a TreeMap, so toString lists them in name order and the
     * expected strings stay stable; a field with an empty name prints as "=message".
     */
    private static Map<String, String> errors(Map<DataField, String> errors) {
        Map<String, String> byName = new TreeMap<>();
        errors.forEach((field, message) -> byName.put(field.getName(), message));
        return byName;
    }

    private static List<String> names(Template template) {
        List<String> names = new ArrayList<>();
        for (DataField field : template.getDataFieldList()) {
            names.add(field.getName() + (field.oneOrMore() ? "+" : "") + (field.zeroOrOne() ? "?" : "")
                    + "@" + field.getPage());
        }
        return names;
    }

    @Test
    public void templateFromAnnotatedPdfFile() throws Exception {
        // The PDF is written to the temporary folder so that the path overload of parseTemplate is
        // exercised.
        File pdf = folder.newFile("template.pdf");
        Files.write(pdf.toPath(), new TestPdfs().page().text(440, 700, "2024-03-15")
                .field(435, 695, 500, 712, "InvoiceDate", "boundary", "date").bytes());

        Template template = PdfLibFactory.getInstance().getTemplateParser().parseTemplate(pdf.getPath());

        assertTrue(template.isValid());
        assertEquals(1, template.getNumberOfPages());
        DataField field = template.getDataFieldByName("InvoiceDate");
        assertEquals(1, field.getPage());
        // Index 0 is the BoundarySelector from the first spec, and the date spec becomes the
        // DateSelector at index 1.
        Selector date = field.getSelectorList().get(1);
        assertTrue(date instanceof DateSelector);
        // The date spec becomes a regular expression selector with one pattern that allows spaces
        // around the date.
        assertEquals("[\\p{Z}*(\\d{4}-\\d{1,2}-\\d{1,2})\\p{Z}*]", ((RegExpSelector) date).getPatternList().toString());
    }

    @Test
    public void everySelectorKindIsParsedAndFittedToTheTemplatePage() throws Exception {
        Template template = parse(everySelectorKind());

        // An empty error map prints "{}", so every field parsed and fitted.
        assertEquals("{}", errors(template.getParsingErrors()).toString());
        assertEquals("{}", errors(template.getRecognitionErrors()).toString());
        // Serialized once, then searched for every field.
        String xml = xml(template);
        // One template field per EVERY_KIND row, so a field dropped for an error would change the
        // count.
        assertEquals(EVERY_KIND.length, template.getSize());
        for (String[] expected : EVERY_KIND) {
            StringBuilder classes = new StringBuilder();
            // Joins simple class names with single spaces in selector order; Title thus gives its
            // seven classes in spec order.
            for (Selector selector : template.getDataFieldByName(expected[0]).getSelectorList()) {
                classes.append(classes.length() == 0 ? "" : " ").append(selector.getClass().getSimpleName());
            }
            assertEquals(expected[0], expected[1], classes.toString());
            // Finds the field's own element by its name and page attributes and cuts it at the
            // next closing tag, so a fragment found in another field does not count. The fragments
            // show fitted values. Title's font spec expands into family, size and style taken from
            // the heading, and "boundary: top bottom" marks only two edges as used. A bare "table"
            // is fitted to rows 1 to 3 and columns 1 to 3, and height=2cm sets both its minimum
            // and maximum.
            int start = xml.indexOf(" name=\"" + expected[0] + "\" page=\"1\">");
            String field = xml.substring(start, xml.indexOf("</datafield>", start));
            for (int i = 2; i < expected.length; i++) {
                assertTrue(expected[0] + " lacks " + expected[i] + " in " + field, field.contains(expected[i]));
            }
        }
    }

    @Test
    public void nameModifiersDuplicatesAndPagesOfFields() throws Exception {
        // The fields cover the modifiers "?", "+", "*" and "+?", a name that is only "+", a field
        // with no selectors, three fields named Total, and one field on a second page.
        Template template = parse(new TestPdfs().page().text(72, 700, "Total 1,234.50")
                .field(60, 695, 200, 712, "Plain", "boundary")
                .field(60, 695, 200, 712, "Maybe?", "boundary")
                .field(60, 695, 200, 712, "Many+", "boundary")
                .field(60, 695, 200, 712, "Any*", "boundary")
                .field(60, 695, 200, 712, "Last+?", "boundary")
                .field(60, 695, 200, 712, "+", "boundary")
                .field(60, 695, 200, 712, "Empty")
                .field(60, 695, 200, 712, "Total", "boundary")
                .field(60, 695, 200, 712, "Total", "line")
                .field(60, 695, 200, 712, "Total", "line")
                .page().text(300, 400, "Second page")
                .field(295, 395, 400, 412, "Next", "fontSize"));

        // "*" reads as "+?". The bare "+" and the selector-less field are missing, and repeated
        // names get " (1)" and " (2)" in order.
        assertEquals("[Plain@1, Maybe?@1, Many+@1, Any+?@1, Last+?@1, Total@1, Total (1)@1, Total (2)@1, Next@2]",
                names(template).toString());
        // The nameless field is reported under the empty name.
        assertEquals("{=Datafield must have a name.}", errors(template.getParsingErrors()).toString());
        // A field without selectors is kept apart as an empty data field.
        assertEquals("Empty", template.getEmptyDataFields().get(0).getName());
        // The page count follows the annotated pages.
        assertEquals(2, template.getNumberOfPages());
    }

    @Test
    public void fieldsWhoseSelectorsDoNotParseOrFitAreLeftOutWithTheirErrors() throws Exception {
        // Unknown and TooFewLines fail while parsing: one has an unknown selector keyword, the
        // other a regExp that asks for two lines but lists one pattern. NoDate and NoFont parse
        // but cannot be fitted, because their region at y 300 to 320 holds no text.
        Template template = parse(new TestPdfs().page().text(72, 700, "Total 1,234.50")
                .field(60, 695, 200, 712, "Unknown", "boundary", "foo: 1")
                .field(60, 695, 200, 712, "TooFewLines", "regExp: numberOfLines=2", "Total")
                .field(300, 300, 400, 320, "NoDate", "date")
                .field(300, 300, 400, 320, "NoFont", "fontSize")
                .field(60, 695, 200, 712, "Kept", "boundary"));

        // Only the field without errors stays in the template.
        assertEquals("[Kept@1]", names(template).toString());
        // The unknown spec "foo: 1" is reported split at the colon, keeping the space before the
        // 1.
        assertEquals("{TooFewLines=Template parsing failed.\nData field name: TooFewLines\n"
                        + "RegExpSelector: there should be 2 regular expressions instead of 1., "
                        + "Unknown=Template parsing failed.\nData field name: Unknown\n"
                        + "Unknown selector with keywords [foo,  1]}",
                errors(template.getParsingErrors()).toString());
        // Fitting errors go to their own map, separate from parsing errors.
        assertEquals("{NoDate=Template recognition failed.\nData field name: NoDate.\nDate could not be recognized.\n"
                        + "Pattern can not be fit: there are no text in the selected area., "
                        + "NoFont=Template recognition failed.\nData field name: NoFont.\n"
                        + "Font size: there are no characters to fit.}",
                errors(template.getRecognitionErrors()).toString());
    }

    @Test
    public void templateWithoutTheRightToExtractIsRefused() throws Exception {
        // PDFBox loads the annotated PDF drawn in memory so that it can be encrypted.
        PDDocument document = PDDocument.load(new TestPdfs().page().text(72, 700, "Total 1,234.50")
                .field(60, 695, 200, 712, "Total", "boundary").bytes());
        AccessPermission access = new AccessPermission();
        // Only the extraction permission is removed.
        access.setCanExtractContent(false);
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", access);
        policy.setEncryptionKeyLength(128);
        // protect sets the policy, and the encryption is applied when the document is saved.
        document.protect(policy);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        document.close();
        // The parser must throw DocumentExtractionDeniedException before returning a template;
        // reaching fail means it did not.
        try {
            PdfLibFactory.getInstance().getTemplateParser().parseTemplate(new ByteArrayInputStream(out.toByteArray()));
            fail("a template was made from a PDF that forbids extraction");
        } catch (DocumentExtractionDeniedException expected) {
            // The message states why the template was refused.
            assertEquals("Document is encrypted. Text/graphics extraction is not permitted.", expected.getMessage());
        }
    }
}
