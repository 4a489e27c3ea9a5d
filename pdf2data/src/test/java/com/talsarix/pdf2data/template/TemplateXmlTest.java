/*
 * Checks that a template survives XML. One test reads hand-written XML and inspects its fields and
 * selectors. One checks how an open range of table rows and columns is printed in a selector's
 * annotation. One builds a template with TemplateFromPdfTest's helpers, writes it, reads it back
 * and compares the written XML. All three obtain their templates through read.
 */
package com.talsarix.pdf2data.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.RegExpSelector;
import com.talsarix.pdf2data.util.SerializingUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * Job 2: a template written to XML and read back with SerializingUtil (what TemplateMaster calls
 * behind its licence check).
 */
public class TemplateXmlTest {

    /**
     * Encodes the XML as UTF-8, which matches the encoding declared in the first test's prolog,
     * and deserializes it with Template as the expected root class; the result is cast, so a
     * different root type fails here with a ClassCastException.
     */
    private static Template read(String xml) throws IOException {
        return (Template) SerializingUtil.deserialize(Template.class,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void templateIsReadFromXml() throws IOException {
        // Two data fields: InvoiceDate on page 2 with a boundary selector followed by a regExp
        // selector, and Items on page 1 with a table selector that has three header elements; the
        // assertions below index selectors by this document order.
        Template template = read("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<template>"
                + "<datafield oneOrMore=\"false\" zeroOrOne=\"true\" name=\"InvoiceDate\" page=\"2\">"
                + "<selector type=\"boundary\" topUsed=\"true\" bottomUsed=\"true\" rightUsed=\"false\" leftUsed=\"false\">"
                + "<top>712.0</top><bottom>695.0</bottom><left>435.0</left><right>500.0</right></selector>"
                + "<selector type=\"regExp\" numberOfPatterns=\"1\" selectLine=\"0\"><keyword></keyword>"
                + "<checkLocation>false</checkLocation><fitted>false</fitted>"
                + "<pattern>\\p{Z}*(\\d{4}-\\d{1,2}-\\d{1,2})\\p{Z}*</pattern><left>0.0</left><right>0.0</right></selector>"
                + "</datafield>"
                + "<datafield oneOrMore=\"true\" zeroOrOne=\"false\" name=\"Items\" page=\"1\"><selector type=\"table\">"
                + "<firstRow>2</firstRow><lastRow>-1</lastRow><firstColumn>0</firstColumn><lastColumn>0</lastColumn>"
                + "<namedColumn></namedColumn><format>simple</format><fitted>false</fitted><determiner>0</determiner>"
                + "<header>Description</header><header>Qty</header><header>Amount</header></selector></datafield>"
                + "</template>");

        DataField date = template.getDataFieldByName("InvoiceDate");
        assertEquals(2, date.getPage());
        assertTrue(date.zeroOrOne());
        assertFalse(date.oneOrMore());
        List<Selector> selectors = date.getSelectorList();
        BoundarySelector boundary = (BoundarySelector) selectors.get(0);
        // Only top and bottom are marked as used in the XML, so all four flags are checked in one
        // expression.
        assertTrue(boundary.isTopUsed() && boundary.isBottomUsed() && !boundary.isLeftUsed() && !boundary.isRightUsed());
        RegExpSelector regExp = (RegExpSelector) selectors.get(1);
        // The Java literal doubles each backslash, so the expected pattern is the same text as in
        // the XML element, wrapped in the list's brackets because the XML holds one pattern.
        assertEquals("[\\p{Z}*(\\d{4}-\\d{1,2}-\\d{1,2})\\p{Z}*]", regExp.getPatternList().toString());
        // The XML gives selectLine="0", and the test expects it back through getIdxAnswer().
        assertEquals(0, regExp.getIdxAnswer());

        DataField items = template.getDataFieldByName("Items");
        assertTrue(items.oneOrMore());
        TableSelector table = (TableSelector) items.getSelectorList().get(0);
        assertEquals("[Description, Qty, Amount]", table.getHeadersForUserMode().toString());
        assertEquals(2, table.getFirstRow());
        // A lastRow of -1 is read as given, unlike the 0 in the next test.
        assertEquals(-1, table.getLastRow());
    }

    @Test
    public void anOpenRangeOfRowsAndColumnsKeepsItsEndInTheAnnotation() throws IOException {
        Template template = read("<template><datafield name=\"Items\" page=\"1\"><selector type=\"table\">"
                + "<firstRow>2</firstRow><lastRow>0</lastRow><firstColumn>2</firstColumn><lastColumn>0</lastColumn>"
                + "<namedColumn></namedColumn><format>simple</format><fitted>false</fitted><header>Qty</header><header>Amount</header>"
                + "</selector></datafield></template>");

        String annotation = template.getDataFieldByName("Items").getSelectorList().get(0).getAnnotationString();

        // In the XML, lastRow and lastColumn are 0, and the annotation shows both ranges as
        // start:-1 (2:-1). Only the annotation's first line is compared.
        assertEquals("table: numberOfColumns=2, selectRow=2:-1, selectColumn=2:-1", annotation.split("\n")[0]);
    }

    @Test
    public void everyFieldPageAndSelectorSettingSurvivesWritingAndReading() throws Exception {
        Template made = TemplateFromPdfTest.parse(TemplateFromPdfTest.everySelectorKind());
        String written = TemplateFromPdfTest.xml(made);

        Template back = read(written);

        // Comparing sizes first gives a plainer failure than a long XML mismatch when whole fields
        // are lost.
        assertEquals(made.getSize(), back.getSize());
        // Writing the read-back template again and matching the text checks every field, page and
        // selector setting at once, not only the count.
        assertEquals(written, TemplateFromPdfTest.xml(back));
        // The special regular-expression selectors have no type of their own and come back as regExp.
        assertEquals(RegExpSelector.class, back.getDataFieldByName("InvoiceDate").getSelectorList().get(1).getClass());
    }
}
