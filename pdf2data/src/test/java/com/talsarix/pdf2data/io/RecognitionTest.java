/*
 * Builds pairs of PDFs in code with TestPdfs: one annotated with data fields and holding template
 * values, and one filled with other values at the same places. The first is turned into a template
 * and the second is recognized through BehindLicence. Each test passes a Layout lambda to
 * recognize, which draws both PDFs, checks that the template and the run report no errors, and
 * keeps the template in a static field. The result maps each field name to one list of groups per
 * page. The helpers values and pagesOf flatten that map into strings and per-page counts, and a
 * ParsingResult is built from the stored template when a test needs error counts, images or typed
 * results.
 */
package com.talsarix.pdf2data.io;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talsarix.pdf2data.TestPdfs;
import com.talsarix.pdf2data.result.ParsingResult;
import com.talsarix.pdf2data.result.ResultImage;
import com.talsarix.pdf2data.result.ResultTable;
import com.talsarix.pdf2data.result.ResultText;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.template.Template;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3: a filled PDF recognized with a template made from an annotated PDF of the same layout,
 * run the way Recognizer runs it once its licence check has passed (see BehindLicence).
 */
public class RecognitionTest {

    /** Template PDF (annotated, template values) or filled PDF (other values) of one layout. */
    interface Layout {
        /**
         * Draws the annotated template PDF when filled is false and the filled PDF when true; the
         * lambdas use v to swap values while every position stays the same.
         */
        TestPdfs draw(boolean filled) throws Exception;
    }

    /**
     * Every call to recognize overwrites this, so a test that builds a ParsingResult must do so
     * right after its own recognize call, before another recognition replaces the template.
     */
    static Template template;
    /**
     * Filled once by recognizeInvoice before any test runs, then only read by the tests on the
     * invoice layout.
     */
    static Map<String, List<List<TPIGroup>>> invoice;

    /** The template of a layout, which must parse and fit without errors. */
    static Template template(Layout layout) throws Exception {
        // draw(false) yields the annotated PDF; the filled PDF is never drawn here.
        Template template = BehindLicence.template(layout.draw(false).bytes());
        // An empty map prints as "{}". A field whose selectors fail to parse or fit is left out of
        // the template, so without these checks the failure would only show up later as a missing
        // value.
        assertEquals("{}", template.getParsingErrors().toString());
        assertEquals("{}", template.getRecognitionErrors().toString());
        return template;
    }

    static Map<String, List<List<TPIGroup>>> recognize(Layout layout) throws Exception {
        // The template must exist before the filled PDF is recognized, because recognition reads
        // it and then reports its runtime errors on the same template object.
        template = template(layout);
        Map<String, List<List<TPIGroup>>> result = BehindLicence.recognize(template, layout.draw(true).bytes());
        assertEquals("{}", template.getRuntimeErrors().toString());
        return result;
    }

    /** Every value found for the field, page by page; a table as "cell|cell/cell|cell". */
    static List<String> values(Map<String, List<List<TPIGroup>>> result, String field) {
        List<String> values = new ArrayList<>();
        // The outer list has one entry per page of the filled PDF, and each inner list holds the
        // groups found on that page; a field absent from the map gives null here and the loop
        // throws.
        for (List<TPIGroup> page : result.get(field)) {
            for (TPIGroup group : page) {
                // Tables are flattened by rows; every other group is compared by its toString, so
                // a paragraph keeps its line breaks, as in "first line\nsecond line".
                values.add(group instanceof TPITable ? rows((TPITable) group) : group.toString());
            }
        }
        return values;
    }

    /**
     * Joins cells with "|" and rows with "/", so a header row A,B above a row 1,2 gives "A|B/1|2";
     * a cell containing either sign would make the string ambiguous, and no layout here draws one.
     */
    static String rows(TPITable table) {
        List<String> rows = new ArrayList<>();
        for (TPIRow row : table.getRows()) {
            List<String> cells = new ArrayList<>();
            row.getCells().forEach(cell -> cells.add(cell.toString()));
            rows.add(String.join("|", cells));
        }
        return String.join("/", rows);
    }

    /**
     * Counts groups per page, one entry per page of the filled PDF: a value found only on the
     * third of three pages gives [0, 0, 1].
     */
    static List<Integer> pagesOf(Map<String, List<List<TPIGroup>>> result, String field) {
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < result.get(field).size(); i++) {
            pages.add(result.get(field).get(i).size());
        }
        return pages;
    }

    /**
     * Keeps the two PDFs of a layout identical except for these strings, so a recognized value
     * equal to the filled one shows it came from the filled page and not from the template text.
     */
    static String v(boolean filled, String template, String value) {
        return filled ? value : template;
    }

    /** Helvetica 10pt text whose right edge is at rightX. */
    static TestPdfs rightAligned(TestPdfs pdf, float rightX, float y, String text) throws Exception {
        // getStringWidth returns thousandths of the font size, so at 10pt the width is width /
        // 1000 * 10 = width / 100. Text measuring 5000 units is 50pt wide and starts 50pt left of
        // rightX. This matches only the 10pt Helvetica named in the doc comment.
        return pdf.text(rightX - PDType1Font.HELVETICA.getStringWidth(text) / 100f, y, text);
    }

    static BufferedImage barcode(String text, BarcodeFormat format, int width, int height) throws Exception {
        // Encodes the text into a bit matrix of the given pixel size for the format and renders it
        // as a black-and-white image, which the layouts then place on the page.
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(text, format, width, height));
    }

    /** An invoice page: values in regions, labelled values, several fonts. */
    static TestPdfs invoice(boolean f) throws Exception {
        // The same drawing calls serve both PDFs, so positions, fonts and labels match and only
        // the v values differ.
        TestPdfs pdf = new TestPdfs().page()
                .text(PDType1Font.HELVETICA_BOLD, 16, 72, 720, "INVOICE")
                .text(PDType1Font.HELVETICA_BOLD, 10, 300, 745, "PAID")
                .text(400, 700, "Date:").text(440, 700, v(f, "2024-03-15", "2024-11-02"))
                .text(72, 680, "Invoice No: " + v(f, "INV-0042", "INV-0077"))
                .text(72, 650, "Subtotal 1,000.00").text(72, 630, "Total " + v(f, "1,234.50", "2,468.00"))
                .text(72, 610, "IBAN").text(110, 610, v(f, "DE89 3704 0044 0532 0130 00", "DE44 5001 0517 5407 3249 31"))
                .text(72, 590, "VAT").text(110, 590, v(f, "DE123456789", "DE987654321"))
                .text(300, 650, "Due date: " + v(f, "2024-04-15", "2024-12-02"))
                .text(300, 630, "Fee").text(330, 630, v(f, "EUR 99.95", "EUR 12.30"))
                .text(300, 610, "at").text(320, 610, v(f, "14:30", "09:15")).text(350, 610, "h")
                .text(300, 590, "Pieces " + v(f, "7", "42"))
                .text(PDType1Font.TIMES_ROMAN, 12, 72, 560, v(f, "Thank you", "Merci beaucoup"))
                .text(PDType1Font.HELVETICA_OBLIQUE, 10, 300, 560, v(f, "Handle with care", "Fragile goods"))
                .text(PDType1Font.HELVETICA, 14, 450, 560, v(f, "Note", "Remark"))
                .text(72, 540, "Customer:").text(130, 540, v(f, "ACME Corp", "Globex Ltd"))
                .text(400, 760, "Net (EUR): " + v(f, "800.00", "1,600.00"));
        // The filled PDF carries no field annotations; only the template PDF gets them.
        if (f) {
            return pdf;
        }
        // Each field takes left, bottom, right and top in points, then the name with its
        // modifiers, then selector specs and their arguments. A trailing "?" or "+" is dropped
        // from the name, so "Total?" and "Bold+" are read back as "Total" and "Bold". Due and DueB
        // differ only by a \b after the date placeholder, and Title and Bold+ share one region but
        // select by different font properties.
        return pdf.field(395, 695, 500, 712, "InvoiceDate", "boundary", "date")
                .field(60, 625, 200, 662, "Total?", "regExp: numberOfLines=2, selectLine=2, keyword=\"amount\"",
                        "Subtotal", "Total\\s+(?<amount>[\\d.,]+)")
                .field(70, 675, 200, 692, "InvoiceNo", "pattern: prefix=\"Invoice No:\"")
                .field(68, 605, 280, 620, "IBAN", "boundary", "iban")
                .field(68, 585, 200, 600, "VatId", "boundary", "vat")
                .field(295, 645, 420, 662, "Due", "regExp: fit", "Due date: (@@date)")
                .field(295, 645, 420, 662, "DueB", "regExp: fit", "Due date: (@@date\\b)")
                .field(395, 755, 540, 772, "Net", "regExp: keyword=\"net\"", "Net \\(EUR\\): (?<net>[\\d.,]+)")
                .field(295, 625, 420, 642, "Fee", "boundary", "price")
                .field(295, 605, 420, 622, "Time", "boundary", "time")
                .field(295, 585, 420, 602, "Pieces", "boundary", "integer")
                .field(70, 715, 160, 735, "Title", "font")
                .field(70, 715, 160, 735, "Bold+", "fontStyle: bold")
                .field(70, 555, 200, 572, "Thanks", "fontFamily")
                .field(295, 555, 420, 572, "Care", "fontStyle")
                .field(445, 555, 520, 575, "Big", "fontSize")
                .field(70, 535, 120, 552, "Customer", "regExp", "(Customer:)", "relativeBoundary: right");
    }

    @BeforeClass
    public static void recognizeInvoice() throws Exception {
        // Runs once before the tests and also leaves the invoice template in the static field.
        invoice = recognize(RecognitionTest::invoice);
    }

    @Test
    public void regionsAndSpecialPatternsGiveTheValueOnly() {
        // A boundary with a special pattern returns only the matched value, not the label beside
        // it or inside the region.
        assertEquals(asList("2024-11-02"), values(invoice, "InvoiceDate"));
        assertEquals(asList("DE44 5001 0517 5407 3249 31"), values(invoice, "IBAN"));
        assertEquals(asList("DE987654321"), values(invoice, "VatId"));
        // The region holds "Fee" and the currency with the amount, yet only the number is
        // returned.
        assertEquals(asList("12.30"), values(invoice, "Fee"));
        assertEquals(asList("09:15"), values(invoice, "Time"));
        assertEquals(asList("42"), values(invoice, "Pieces"));
    }

    @Test
    public void regularExpressionsSearchThePageLineByLine() {
        // Declared "Total?" in the template. Its two patterns match the Subtotal line and the
        // Total line, selectLine=2 takes the second, and the keyword names the group whose text is
        // returned, so only the amount remains.
        assertEquals(asList("2,468.00"), values(invoice, "Total"));
        assertEquals(asList("INV-0077"), values(invoice, "InvoiceNo"));
        // The plain date placeholder and the one followed by \b give the same date.
        assertEquals(asList("2024-12-02"), values(invoice, "Due"));
        assertEquals(asList("2024-12-02"), values(invoice, "DueB"));
        assertEquals(asList("1,600.00"), values(invoice, "Net"));
        // The pattern matches the "Customer:" label and relativeBoundary: right returns the text
        // to its right.
        assertEquals(asList("Globex Ltd"), values(invoice, "Customer"));
    }

    @Test
    public void fontSelectorsKeepTextOfTheFittedFont() {
        // The Title region holds only the heading, so the fitted font adds nothing else.
        assertEquals(asList("INVOICE"), values(invoice, "Title"));
        // The fontStyle: bold field has no boundary, so it keeps bold text from the whole page.
        // PAID, drawn above the shared region, comes before INVOICE in top-to-bottom order.
        assertEquals(asList("PAID", "INVOICE"), values(invoice, "Bold"));
        // Each selector is fitted to the font family, style or size of the template text and then
        // finds the filled text drawn in the same font.
        assertEquals(asList("Merci beaucoup"), values(invoice, "Thanks"));
        assertEquals(asList("Fragile goods"), values(invoice, "Care"));
        assertEquals(asList("Remark"), values(invoice, "Big"));
    }

    @Test
    public void alignLinesParagraphsAndPicks() throws Exception {
        // Each lambda is a Layout: f selects the filled PDF, and only the template branch adds
        // fields.
        Map<String, List<List<TPIGroup>>> result = recognize(f -> {
            TestPdfs pdf = new TestPdfs().page();
            // Filled lines are longer than the template lines, so their left edges move left while
            // every right edge stays at 540; align: right still keeps all three filled lines.
            rightAligned(pdf, 540, 720, v(f, "Acme Ltd", "Globex Corporation"));
            rightAligned(pdf, 540, 706, v(f, "12 Main Street", "7 Harbour Road"));
            rightAligned(pdf, 540, 692, v(f, "Springfield", "Shelbyville"));
            pdf.text(72, 670, "Notes").text(72, 656, v(f, "Deliver before noon.", "Leave at the door."))
                    .text(72, 644, v(f, "Ring twice.", "Call on arrival."))
                    .text(72, 600, "Terms").text(72, 588, v(f, "Net 30 days.", "Net 60 days."))
                    .text(72, 550, v(f, "Thank you", "Returns within")).text(72, 538, v(f, "for your order.", "14 days."))
                    .text(300, 600, "Alpha").text(300, 586, "Beta").text(300, 572, v(f, "Gamma", "Omega"));
            // Street takes the second line of its region, and Notes takes the paragraph after the
            // "Notes" heading without the heading. Terms takes the second of the two paragraphs in
            // its region, and Last takes the last line, counted by -1.
            return f ? pdf : pdf.field(480, 688, 541, 732, "Address+", "align: right")
                    .field(420, 688, 545, 732, "Street", "boundary", "line", "pick: 2")
                    .field(70, 640, 200, 680, "Notes", "paragraph: named=\"Notes\"")
                    .field(70, 530, 250, 612, "Terms", "boundary", "paragraph", "pick: 2")
                    .field(295, 568, 360, 612, "Last", "boundary", "pick: type=Line, -1");
        });
        assertEquals(asList("Globex Corporation", "7 Harbour Road", "Shelbyville"), values(result, "Address"));
        assertEquals(asList("7 Harbour Road"), values(result, "Street"));
        // Paragraph lines come back joined by "\n".
        assertEquals(asList("Leave at the door.\nCall on arrival."), values(result, "Notes"));
        assertEquals(asList("Returns within\n14 days."), values(result, "Terms"));
        // -1 picks the last of the three stacked lines.
        assertEquals(asList("Omega"), values(result, "Last"));
    }

    @Test
    public void tablesByRulingLinesHeadersClustersAndFrequencies() throws Exception {
        Map<String, List<List<TPIGroup>>> result = recognize(f -> {
            // grid draws rules at the given x and y positions, and four of each give three rows by
            // three columns. The second table, lower down, has no rules at all.
            TestPdfs pdf = new TestPdfs().page().grid(new float[]{72, 252, 332, 432}, new float[]{620, 600, 580, 560})
                    .text(76, 606, "Description").text(256, 606, "Qty").text(336, 606, "Amount")
                    .text(76, 586, v(f, "Widget", "Gadget")).text(256, 586, v(f, "2", "5")).text(336, 586, v(f, "20.00", "50.00"))
                    .text(76, 566, v(f, "Bolt", "Nut")).text(256, 566, v(f, "10", "30")).text(336, 566, v(f, "1.00", "3.00"))
                    .text(72, 480, "Item").text(200, 480, "Price").text(300, 480, "Count")
                    .text(72, 465, v(f, "Apple", "Pear")).text(200, 465, v(f, "0.50", "0.70")).text(300, 465, v(f, "4", "6"))
                    .text(72, 450, v(f, "Melon", "Plum")).text(200, 450, v(f, "2.10", "0.30")).text(300, 450, v(f, "1", "9"))
                    .text(72, 435, v(f, "Grape", "Lime")).text(200, 435, v(f, "3.00", "0.90")).text(300, 435, v(f, "2", "3"));
            String[] headers = {"Description", "Qty", "Amount"};
            // selectRow=2:-1 runs from the second row to the last, leaving out the header.
            // selectColumn picks by header text, and selectCell=3;3 names row then column. Fitted
            // is a bare table over part of one row, so what the region covers fixes its rows and
            // columns. Cluster and frequency tables find columns without rules.
            return f ? pdf : pdf.field(70, 558, 434, 622, "Items", "table: numberOfColumns=3, selectRow=2:-1", headers[0], headers[1], headers[2])
                    .field(70, 558, 434, 622, "Qtys", "table: numberOfColumns=3, selectColumn=\"Qty\"", headers[0], headers[1], headers[2])
                    .field(70, 558, 434, 622, "Cell", "table: numberOfColumns=3, selectCell=3;3", headers[0], headers[1], headers[2])
                    .field(256, 583, 428, 597, "Fitted", "table")
                    .field(70, 430, 340, 492, "Cluster", "tableCluster: numberOfColumns=3", "Item", "Price", "Count")
                    .field(70, 430, 340, 492, "ClusterCell", "tableCluster: numberOfColumns=3, selectCell=2;\"Price\"", "Item", "Price", "Count")
                    .field(70, 430, 340, 492, "Freq", "tableFreq")
                    .field(70, 430, 340, 492, "FreqCell", "tableFreq: selectCell=2;2");
        });
        // Rows two and three with all their columns.
        assertEquals(asList("Gadget|5|50.00/Nut|30|3.00"), values(result, "Items"));
        // A column picked by its header keeps the header cell.
        assertEquals(asList("Qty/5/30"), values(result, "Qtys"));
        // Row 3, column 3 of the ruled table.
        assertEquals(asList("3.00"), values(result, "Cell"));
        // The Fitted region covers the Qty and Amount cells of the second row.
        assertEquals(asList("5|50.00"), values(result, "Fitted"));
        // Both unruled selectors return the header row and all three data rows.
        String fruit = "Item|Price|Count/Pear|0.70|6/Plum|0.30|9/Lime|0.90|3";
        assertEquals(asList(fruit), values(result, "Cluster"));
        assertEquals(asList(fruit), values(result, "Freq"));
        // Row 2 of the column headed "Price".
        assertEquals(asList("0.70"), values(result, "ClusterCell"));
        assertEquals(asList("0.70"), values(result, "FreqCell"));
    }

    @Test
    public void frequencyTableKeepsATwoLineCellInOneRow() throws Exception {
        Map<String, List<List<TPIGroup>>> result = recognize(f -> {
            TestPdfs pdf = new TestPdfs().page()
                    .text(72, 480, "Item").text(200, 480, "Text").text(300, 480, "Count")
                    .text(72, 465, v(f, "Apple", "Pear")).text(200, 465, "green").text(200, 452, "sweet").text(300, 465, v(f, "4", "6"))
                    .text(72, 435, v(f, "Melon", "Plum")).text(200, 435, "blue").text(300, 435, v(f, "1", "9"));
            return f ? pdf : pdf.field(70, 430, 340, 492, "Freq", "tableFreq");
        });
        // The second line stays in its cell, joined by "\n", instead of forming a row of its own.
        assertEquals(asList("Item|Text|Count/Pear|green\nsweet|6/Plum|blue|9"), values(result, "Freq"));
    }

    @Test
    public void borderTablesOnPagesOfOtherHeightsOrWithARuleInTwoSegments() throws Exception {
        Map<String, List<List<TPIGroup>>> result = recognize(f -> {
            // The filled first page is LEGAL size while the template page uses the TestPdfs
            // default, with the table at the same coordinates on both.
            TestPdfs pdf = (f ? new TestPdfs().page(PDRectangle.LEGAL) : new TestPdfs().page())
                    .grid(new float[]{72, 172, 272}, new float[]{600, 580, 560})
                    .text(76, 586, "Name").text(176, 586, "Sum").text(76, 566, "Tea").text(176, 566, v(f, "1", "3"));
            if (f) {
                // page 2: shorter than page 1, with one rule drawn as two segments 2pt apart and
                // three ticks across it
                return pdf.page().text(72, 700, "Notes")
                        .line(72, 300, 170, 300).line(172, 300, 272, 300)
                        .line(100, 290, 100, 310).line(171, 290, 171, 310).line(250, 290, 250, 310);
            }
            // Only the template PDF gets the field; the filled branch has already returned.
            return pdf.field(70, 558, 274, 602, "Bill", "table: numberOfColumns=2", "Name", "Sum");
        });
        // One table on page 1 and none on page 2, so the split rule with its ticks is not taken as
        // a table.
        assertEquals(asList(1, 0), pagesOf(result, "Bill"));
        // The same table is found although the page height differs.
        assertEquals(asList("Name|Sum/Tea|3"), values(result, "Bill"));
    }

    @Test
    public void relativeBoundaryBesideAnImageOnAPageWithoutText() throws Exception {
        Map<String, List<List<TPIGroup>>> result = recognize(f -> {
            // Both PDFs start with an image and text beside it; the filled one adds a page that
            // has the image but no text.
            TestPdfs pdf = new TestPdfs().page().image(72, 680, 80, 40).text(200, 700, v(f, "Logo note", "Other note"));
            // The image selector finds the picture and relativeBoundary: right takes what lies to
            // its right.
            return f ? pdf.page().image(72, 680, 80, 40)
                    : pdf.field(68, 675, 156, 725, "Side", "image", "relativeBoundary: right");
        });
        // Only one value, because the second page has nothing beside its image.
        assertEquals(asList("Other note"), values(result, "Side"));
    }

    @Test
    public void imagesAndBarcodes() throws Exception {
        Map<String, List<List<TPIGroup>>> result = recognize(f -> {
            // The first image is a plain picture at 450,680; the QR code and the 1D barcode carry
            // different text in the two PDFs.
            TestPdfs pdf = new TestPdfs().page().text(72, 720, "Images").image(450, 680, 80, 40)
                    .image(barcode(v(f, "https://example.com/a", "https://example.com/zz"), BarcodeFormat.QR_CODE, 200, 200), 72, 540, 100, 100)
                    .image(barcode(v(f, "ABC-123", "XYZ-987"), BarcodeFormat.CODE_128, 300, 60), 250, 560, 200, 50);
            // Logo and Second share a region over the plain picture, but index=2 selects the
            // second image, the QR code, whose box lies outside that region. Caption is a bare
            // boundary around the heading and the picture.
            return f ? pdf : pdf.field(445, 675, 535, 725, "Logo", "image: width=80pt")
                    .field(445, 675, 535, 725, "Second", "image: index=2")
                    .field(68, 536, 176, 644, "QR", "barcode: QR")
                    .field(245, 555, 455, 615, "Code", "barcode: 1d")
                    .field(60, 670, 540, 730, "Caption", "boundary");
        });
        // Uses the template stored by this test's own recognize call.
        ParsingResult parsed = new ParsingResult(template, result);
        ResultImage logo = (ResultImage) parsed.getResults("Logo").get(0);
        // The page counts from 1 and the box is left, bottom, right, top; here it equals the drawn
        // 80 by 40 image.
        assertEquals(asList(1, 450.0, 680.0, 530.0, 720.0), box(logo.getPage(), logo.getBbox()));
        assertTrue(logo.getBytes().length > 0);
        // Bottom and top of the QR code, drawn at y 540 with a height of 100.
        assertEquals(asList(540.0, 640.0), asList(parsed.getResults("Second").get(0).getBbox().bottomY,
                parsed.getResults("Second").get(0).getBbox().topY));
        // Barcodes are decoded to the filled text, not the template's.
        assertEquals(asList("https://example.com/zz"), values(result, "QR"));
        assertEquals(asList("XYZ-987"), values(result, "Code"));
        // Only the heading text comes back, not the picture inside the region.
        assertEquals(asList("Images"), values(result, "Caption"));
    }

    /**
     * Puts the page and the four edges into one list so a single assertEquals compares them.
     */
    static List<Object> box(int page, Rectangle box) {
        return asList(page, box.leftX, box.bottomY, box.rightX, box.topY);
    }

    /** Three pages, each with a stamp image; the template is the first one. */
    static TestPdfs statement(boolean f) throws Exception {
        // Page 1 is the same in both PDFs except for the subtotal value, and the template ends
        // there.
        TestPdfs pdf = new TestPdfs().page().text(72, 740, "Statement").text(480, 40, "Page 1 of 3").image(450, 680, 80, 40)
                .text(300, 100, "Subtotal").text(360, 100, v(f, "EUR 99.95", "EUR 11.00"))
                .grid(new float[]{72, 172, 372, 472}, new float[]{300, 280, 260, 240})
                .text(76, 286, "Date").text(176, 286, "Text").text(376, 286, "Amount")
                .text(76, 266, "01.03.").text(176, 266, "Rent").text(376, 266, "500.00")
                .text(76, 246, "02.03.").text(176, 246, "Power").text(376, 246, "80.00");
        if (!f) {
            // Closing is limited to the last page by page: -1, and Second picks the second line
            // found in its region. Rows is a three-column ruled table, and Stamps+ allows several
            // images.
            return pdf.field(355, 95, 420, 112, "Closing", "boundary", "price", "page: -1")
                    .field(295, 95, 420, 112, "Second", "boundary", "line", "pick: 2")
                    .field(70, 238, 474, 302, "Rows", "table: numberOfColumns=3", "Date", "Text", "Amount")
                    .field(445, 675, 535, 725, "Stamps+", "image");
        }
        // In the filled PDF one more ruled row ends the table on page 1, page 2 continues with two
        // ruled rows and no header, and page 3 holds only the subtotal.
        return pdf.grid(new float[]{72, 172, 372, 472}, new float[]{240, 220})
                .text(76, 226, "03.03.").text(176, 226, "Water").text(376, 226, "20.00")
                .page().text(72, 740, "Statement").text(480, 40, "Page 2 of 3").image(450, 680, 80, 40)
                .grid(new float[]{72, 172, 372, 472}, new float[]{720, 700, 680})
                .text(76, 706, "04.03.").text(176, 706, "Food").text(376, 706, "90.00")
                .text(76, 686, "05.03.").text(176, 686, "Books").text(376, 686, "40.00")
                .text(300, 100, "Subtotal").text(360, 100, "EUR 22.00")
                .page().text(72, 740, "Statement").text(480, 40, "Page 3 of 3").image(450, 680, 80, 40)
                .text(300, 100, "Subtotal").text(360, 100, "EUR 33.00");
    }

    @Test
    public void lastPagePickAcrossPagesAndATableContinuedOnPageTwo() throws Exception {
        Map<String, List<List<TPIGroup>>> result = recognize(RecognitionTest::statement);
        // Closing is found only on page 3 and gives its amount without the currency.
        assertEquals(asList(0, 0, 1), pagesOf(result, "Closing"));
        assertEquals(asList(1, 1, 1), pagesOf(result, "Stamps"));
        assertEquals(asList("33.00"), values(result, "Closing"));
        // The pick counts across pages: page 1's subtotal line is first and page 2's is second, so
        // only page 2 has a value.
        assertEquals(asList(0, 1, 0), pagesOf(result, "Second"));
        assertEquals(asList("Subtotal EUR 22.00"), values(result, "Second"));
        // The rows from both pages form a single table reported on page 1, with the second page's
        // rows after the first page's.
        assertEquals(asList("Date|Text|Amount/01.03.|Rent|500.00/02.03.|Power|80.00/03.03.|Water|20.00"
                + "/04.03.|Food|90.00/05.03.|Books|40.00"), values(result, "Rows"));
        // isMultipage marks the table as spanning pages.
        assertTrue(((TPITable) result.get("Rows").get(0).get(0)).isMultipage());
    }

    @Test
    public void parsingResultCountsMissingOptionalAndSurplusValues() throws Exception {
        Map<String, List<List<TPIGroup>>> result = recognize(f -> {
            // The filled values fail in set ways: the date is replaced by a word, the Total line
            // is empty, and Pieces and Lots each get two numbers.
            TestPdfs pdf = new TestPdfs().page().text(72, 700, "Date:").text(110, 700, v(f, "2024-03-15", "none"))
                    .text(72, 680, v(f, "Total 5.00", "")).text(72, 660, "Pieces " + v(f, "7", "4 2"))
                    .text(300, 660, "Lots " + v(f, "1", "8 9"))
                    .grid(new float[]{72, 172, 272}, new float[]{600, 580, 560})
                    .text(76, 586, "Name").text(176, 586, "Sum").text(76, 566, "Tea").text(176, 566, v(f, "1", "3"));
            // "Total?" is optional and "Lots+" allows several values, while Date and Pieces expect
            // exactly one.
            return f ? pdf : pdf.field(105, 695, 180, 712, "Date", "boundary", "date")
                    .field(60, 675, 200, 692, "Total?", "regExp", "Total (\\S+)")
                    .field(68, 655, 200, 672, "Pieces", "boundary", "integer")
                    .field(295, 655, 400, 672, "Lots+", "boundary", "integer")
                    .field(70, 558, 274, 602, "Bill", "table: numberOfColumns=2", "Name", "Sum");
        });
        ParsingResult parsed = new ParsingResult(template, result);
        // No date was found, so Date has no results and an error message.
        assertEquals(emptyList(), parsed.getResults("Date"));
        assertEquals("This datafield should be recognized.", parsed.getMessage("Date"));
        // The optional field's absence gives a warning, not an error.
        assertEquals("This datafield may be not found.", parsed.getMessage("Total"));
        // Two integers where one is expected also give a warning.
        assertEquals("Found more than one value, but only one value was expected", parsed.getMessage("Pieces"));
        // Lots+ takes both numbers without a message.
        assertEquals(null, parsed.getMessage("Lots"));
        // One error (Date), two warnings (Total, Pieces) and two correct fields (Lots, Bill)
        // account for all five fields.
        assertEquals(asList(1, 2, 2), asList(parsed.getErrorsNumber(), parsed.getWarningsNumber(), parsed.getCorrectNumber()));
        // The first of the two surplus values.
        assertEquals("4", parsed.getFirstResultAsText("Pieces").toString());
        assertTrue(parsed.getResults("Lots").get(1) instanceof ResultText);
        ResultTable bill = parsed.getFirstResultAsTable("Bill");
        // getCell(2, 2) counts from 1, so row 2, column 2 is the filled sum.
        assertEquals("3", bill.getCell(2, 2).toString());
    }
}
