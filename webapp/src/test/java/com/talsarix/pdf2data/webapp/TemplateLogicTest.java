/*
 * Tests the web app's template pipeline on a two-page PDF that PDFBox builds in memory. Square
 * annotations carry a field name, with ? or + markers, on the first line and selector text on the
 * following lines. The class setup runs once and fills the shared statics in order: PDF bytes,
 * expert JSON from the annotations, a parsed template, then page 1's text lines. Each test then
 * reads that state. Tests that change JSON or set errors work on fresh instances parsed from the
 * same strings, so the shared template stays unchanged.
 */
package com.talsarix.pdf2data.webapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.exception.RecognitionTimeoutException;
import com.talsarix.pdf2data.io.content.PageContent;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.util.StructTransformer;
import com.talsarix.pdf2data.webapp.annotation.IText7AnnotationProcessor;
import com.talsarix.pdf2data.webapp.json.JsonFactory;
import com.talsarix.pdf2data.webapp.json.JsonTemplate;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.json.user.UserJsonTemplate;
import com.talsarix.pdf2data.webapp.template.impl.itext7.IText7JsonTemplateParser;
import com.talsarix.pdf2data.webapp.utils.HTMLUtils;
import com.talsarix.pdf2data.webapp.utils.TemplateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app's own template logic that parsing and recognition rest on, reached behind the licence
 * check: annotations to expert JSON, expert JSON to a fitted template, user mode to expert mode,
 * answers and errors merged into the editor JSON, and the HTML of the reports.
 */
public class TemplateLogicTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    private static byte[] pdf;
    private static String expertJson;
    private static Template template;
    /** The text lines of page 1: "Invoice No: INV-0001", "Total 123.45". */
    private static List<TPIGroup> lines;

    /**
     * The order matters: source() needs pdf, and PageContent needs the parsed template.
     */
    @BeforeClass
    public static void makeTemplate() throws Exception {
        pdf = templatePdf();
        expertJson = new IText7AnnotationProcessor().parseAnnotationsToJSON(source());
        template = new IText7JsonTemplateParser().parseTemplateFromExpertJSON(expertJson);
        try (PageContent content = new PageContent(source(), template)) {
            // getInfo takes a one-based page number; the page's non-space glyphs are grouped into
            // text lines.
            lines = StructTransformer.toLines(new ArrayList<>(content.getInfo(1).getNonSpaces()));
        }
    }

    @Test
    public void annotationsBecomeExpertJsonWithUniqueNamesAndMarkers() throws Exception {
        JsonNode pages = JSON.readTree(expertJson).get("datafields");
        // The datafields array holds one array per page, with the annotations in page order.
        assertEquals(2, pages.size());
        // Names keep their markers ("Total+"), and the second "Total" becomes "Total (1)" so that
        // names are unique.
        assertEquals(asList("Total+", "Total (1)"), fullNames(pages.get(0)));
        assertEquals(asList("Notes?", "Bad", "Empty"), fullNames(pages.get(1)));
        JsonNode total = pages.get(0).get(0);
        // Everything after the first line of the annotation text becomes the comment, so
        // "Total+\nboundary\nline" gives "boundary\nline".
        assertEquals("boundary\nline", total.get("comment").asText());
        assertEquals(asList(70.0, 655.0, 200.0, 675.0), asList(total.get("bbox").get("leftX").asDouble(),
                total.get("bbox").get("bottomY").asDouble(), total.get("bbox").get("rightX").asDouble(),
                total.get("bbox").get("topY").asDouble()));
    }

    @Test
    public void expertJsonBecomesATemplateThatFits() throws Exception {
        // The template drops the markers ("Total+" becomes "Total" with oneOrMore, "Notes?"
        // becomes "Notes" with zeroOrOne), and leaves Bad and Empty out of the field list.
        assertEquals(asList("Total", "Total (1)", "Notes"), names(template.getDataFieldList()));
        assertTrue(template.getDataFieldByName("Total").oneOrMore());
        assertTrue(template.getDataFieldByName("Notes").zeroOrOne());
        assertFalse(template.getDataFieldByName("Total (1)").zeroOrOne());
        assertEquals(asList("Bad"), names(template.getParsingErrors().keySet()));
        assertEquals(asList("Empty"), names(template.getEmptyDataFields()));

        Template fitted = new IText7JsonTemplateParser().fitTemplate(source(), template);
        assertEquals(asList("Total", "Total (1)", "Notes"), names(fitted.getDataFieldList()));
        // "{}" is the toString of an empty map, so fitting against the same PDF leaves no
        // recognition errors.
        assertEquals("{}", fitted.getRecognitionErrors().toString());
        assertEquals(asList("Empty"), names(fitted.getEmptyDataFields()));

        // Malformed JSON yields null rather than an exception.
        assertNull(new IText7JsonTemplateParser().parseTemplateFromExpertJSON("{not json"));
    }

    @Test
    public void userModeJsonTurnsBackIntoTheSameTemplate() throws Exception {
        UserJsonTemplate user = UserJsonTemplate.getInstance(JsonFactory.getJsonForUserMode(template));
        ExpertJsonTemplate expert = JsonFactory.transformUserToExpert(user);
        JsonNode pages = JSON.readTree(expert.toString()).get("datafields");
        assertEquals(asList("Total+", "Total (1)"), fullNames(pages.get(0)));
        // Bad and Empty are not template fields, so the round trip through user mode brings back
        // only Notes? on page 2.
        assertEquals(asList("Notes?"), fullNames(pages.get(1)));

        Template reparsed = new IText7JsonTemplateParser().parseTemplateFromExpertJSON(expert.toString());
        assertEquals("{}", reparsed.getParsingErrors().toString());
        // The comparison uses fields(), that is, each field's name, flags and selector classes.
        assertEquals(fields(template), fields(reparsed));
    }

    @Test
    public void answersAreMergedIntoTheEditorJsonAndRegrouped() throws Exception {
        ExpertJsonTemplate json = ExpertJsonTemplate.getInstance(expertJson);
        Map<String, List<List<TPIGroup>>> answers = new HashMap<>();
        // Each value holds one list per page; Total gets both page-1 lines and nothing on page 2.
        answers.put("Total", asList(lines, new ArrayList<>()));
        answers.put("Total (1)", asList(lines.subList(1, 2), new ArrayList<>()));
        answers.put("Notes", asList(new ArrayList<>(), new ArrayList<>()));
        TemplateUtils.mergeTemplateAndAnswers(answers, json);

        JsonNode pages = JSON.readTree(json.toString()).get("datafields");
        JsonNode total = pages.get(0).get(0).get("result");
        // With two values, each line is prefixed with "Extracted value N: " and followed by a
        // blank line, and there is one bbox per value on page 1.
        assertEquals("Extracted value 1: Invoice No: INV-0001\n\nExtracted value 2: Total 123.45\n\n", total.get("text").asText());
        assertEquals(2, total.get("bboxes").get(0).size());
        assertEquals(0, total.get("bboxes").get(1).size());
        // A single value is given as plain text with no prefix.
        assertEquals("Total 123.45", pages.get(0).get(1).get("result").get("text").asText());
        assertEquals("", pages.get(1).get(0).get("result").get("text").asText());
        // Index 2 on page 2 is Empty, after Notes? and Bad.
        assertEquals("empty", pages.get(1).get(2).get("result").get("errorType").asText());

        // The editor's order refills the pages, keeping their sizes; unknown names are skipped.
        JsonTemplate regrouped = TemplateUtils.regroup(json, asList("Total (1)", "Gone", "Total", "Empty", "Notes", "Bad"));
        pages = JSON.readTree(regrouped.toString()).get("datafields");
        // Page sizes stay 2 and 3: the first two known names fill page 1 ("Gone" is skipped), and
        // the other three fill page 2.
        assertEquals(asList("Total (1)", "Total+"), fullNames(pages.get(0)));
        assertEquals(asList("Empty", "Notes?", "Bad"), fullNames(pages.get(1)));

        Map<String, List<List<TPIGroup>>> kept = TemplateUtils.clean(answers, template.getValidTemplate());
        assertEquals(3, kept.size());
    }

    @Test
    public void parsingAndRuntimeErrorsAreShownOnTheirFields() throws Exception {
        JsonNode bad = JSON.readTree(TemplateUtils.buildBadParsedExpertJson(template,
                ExpertJsonTemplate.getInstance(expertJson)).toString()).get("datafields");
        // Only fields with parsing errors are kept, so page 1 becomes an empty array and page 2
        // keeps just Bad.
        assertEquals(0, bad.get(0).size());
        assertEquals(asList("Bad"), fullNames(bad.get(1)));
        JsonNode result = bad.get(1).get(0).get("result");
        assertEquals("parsing", result.get("errorType").asText());
        // The first argument is the failure message; the error text names the unknown selector
        // "nonsense".
        assertTrue(result.get("text").asText(), result.get("text").asText().contains("nonsense"));
        assertTrue(result.get("onlyExpertMode").asBoolean());

        // A fresh parse keeps these runtime errors off the shared template.
        Template failed = new IText7JsonTemplateParser().parseTemplateFromExpertJSON(expertJson);
        failed.setRuntimeError(failed.getDataFieldByName("Total"), new RecognitionTimeoutException("Your request has timed out."));
        failed.setRuntimeError(failed.getDataFieldByName("Notes"), new IllegalStateException("boom"));
        ExpertJsonTemplate json = ExpertJsonTemplate.getInstance(expertJson);
        TemplateUtils.addRuntimeErrors(failed, json);
        JsonNode pages = JSON.readTree(json.toString()).get("datafields");
        // A RecognitionTimeoutException gives "timeout" with its message as the text, while the
        // IllegalStateException on Notes gives "runtime".
        assertEquals("timeout", pages.get(0).get(0).get("result").get("errorType").asText());
        assertEquals("Your request has timed out.", pages.get(0).get(0).get("result").get("text").asText());
        assertEquals("runtime", pages.get(1).get(0).get("result").get("errorType").asText());
    }

    @Test
    public void reportsShowValuesAndTablesAsEscapedHtml() throws Exception {
        List<TPIGroup> notes;
        try (PageContent content = new PageContent(source(), template)) {
            notes = StructTransformer.toLines(new ArrayList<>(content.getInfo(2).getNonSpaces()));
        }
        // The characters <, > and " are escaped to &lt;, &gt; and &quot;, and & to &amp;.
        assertEquals("Notes: &lt;fragile&gt; &amp; &quot;dry&quot;", HTMLUtils.getHTML(notes.get(0)));

        // Two columns: a header cell over both, then one cell each.
        TPITableCell header = cell(0, 0, lines.get(0));
        header.setColspan(2);
        TPITable table = new TPITable().fill(asList(asList(header, new TPITableCell(-1, -1)),
                asList(cell(1, 0, lines.get(1)), cell(1, 1, notes.get(0)))));
        // The expected markup has no space before class, matching the output exactly.
        assertEquals("<table class=\"rec-table table table-bordered\"><tbody>\n"
                + "<tr><td rowspan=\"1\" colspan=\"2\"class=\"table-cell\">Invoice No: INV-0001</td></tr>\n"
                + "<tr><td rowspan=\"1\" colspan=\"1\"class=\"table-cell\">Total 123.45</td>"
                + "<td rowspan=\"1\" colspan=\"1\"class=\"table-cell\">Notes: &lt;fragile&gt; &amp; &quot;dry&quot;</td></tr>\n"
                + "</tbody></table>\n", HTMLUtils.getHTML(table));

        StringWriter crash = new StringWriter();
        HTMLUtils.printCrashReportForm(new PrintWriter(crash), new IllegalStateException("<script>"));
        // The exception's toString is escaped before being followed by <br/>.
        assertTrue(crash.toString(), crash.toString().contains("java.lang.IllegalStateException: &lt;script&gt;<br/>"));
    }

    private static DocumentSource source() throws IOException {
        // Each call gets a new stream over the same bytes, so every reader starts at byte 0.
        return new DocumentSource(new ByteArrayInputStream(pdf));
    }

    private static TPITableCell cell(int row, int column, TPIGroup text) {
        TPITableCell cell = new TPITableCell(row, column);
        cell.add(text);
        return cell;
    }

    /** Each field's name, its ? and + flags and its selectors' kinds. */
    private static List<String> fields(Template template) {
        List<String> fields = new ArrayList<>();
        for (DataField field : template.getDataFieldList()) {
            List<String> selectors = new ArrayList<>();
            field.getSelectorList().forEach(selector -> selectors.add(selector.getClass().getSimpleName()));
            // This produces an entry such as "Total false true [SomeSelector]", with the selector
            // classes in the field's order.
            fields.add(field.getName() + " " + field.zeroOrOne() + " " + field.oneOrMore() + " " + selectors);
        }
        return fields;
    }

    private static List<String> names(Iterable<DataField> fields) {
        List<String> names = new ArrayList<>();
        fields.forEach(field -> names.add(field.getName()));
        return names;
    }

    private static List<String> fullNames(JsonNode page) {
        List<String> names = new ArrayList<>();
        page.forEach(annotation -> names.add(annotation.get("name").asText()));
        return names;
    }

    /**
     * Page 1: an invoice number and a total, with the fields "Total+" and a second "Total"; page 2:
     * a note, with "Notes?", "Bad" (an unknown selector) and "Empty" (no selectors).
     */
    private static byte[] templatePdf() throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage first = page(doc, "Invoice No: INV-0001", "Total 123.45");
            // The box from y 655 to 675 covers the second text line, whose baseline is at 660; the
            // box from 695 to 715 covers the first line at 700.
            field(first, 70, 655, 200, 675, "Total+\nboundary\nline");
            field(first, 70, 695, 250, 715, "Total\nboundary");
            PDPage second = page(doc, "Notes: <fragile> & \"dry\"");
            field(second, 70, 695, 300, 715, "Notes?\nboundary\nline");
            // The boxes for Bad (600 to 620) and Empty (500 to 520) lie below the note at 700 and
            // cover no text.
            field(second, 70, 600, 300, 620, "Bad\nnonsense");
            field(second, 70, 500, 300, 520, "Empty");
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A Letter page with the given lines from (72, 700) down, 40pt apart. */
    static PDPage page(PDDocument doc, String... texts) throws IOException {
        PDPage page = new PDPage(PDRectangle.LETTER);
        doc.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            content.newLineAtOffset(72, 700);
            for (String text : texts) {
                content.showText(text);
                // The offset is also applied after the last line, which is harmless because
                // endText follows.
                content.newLineAtOffset(0, -40);
            }
            content.endText();
        }
        return page;
    }

    static void field(PDPage page, float llx, float lly, float urx, float ury, String contents) throws IOException {
        PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
        // PDRectangle takes a corner plus width and height, so (70, 655, 200, 675) becomes (70,
        // 655, 130, 20).
        square.setRectangle(new PDRectangle(llx, lly, urx - llx, ury - lly));
        square.setContents(contents);
        page.getAnnotations().add(square);
    }
}
