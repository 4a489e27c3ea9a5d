/*
 * Turns the recognizer's map of field name to per-page group lists into an XML document and writes
 * it to a file or a caller-supplied stream. Each map entry becomes a RecGroup, whose add method
 * sorts every group into a table, image or text element; the groups are then ordered by name,
 * wrapped in a RecXML root and serialized. Whether x, y, width, height and page attributes appear
 * depends on the master's withCoords flag. write copies that flag into the static
 * XMLObject.withCoords, which every element constructor reads, so the element objects must be
 * built while that class lock is held.
 */
package com.talsarix.pdf2data.io;

import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.SerializingUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes data from PDF document according to template to xml file.
 */
public class OutputXmlMaster {
    private static final Logger logger = LoggerFactory.getLogger(OutputXmlMaster.class);
    /**
     * Default false, so output carries no coordinate attributes unless withCoords(true) is called
     * before writing.
     */
    private boolean withCoords = false;

    /**
     * Sets the flag that specifies is it need to add information about coordinates of data on the page.
     *
     * @param flag The value of required flag: true or false (by default)
     * @return self-reference.
     */
    public OutputXmlMaster withCoords(boolean flag) {
        this.withCoords = flag;
        return this;
    }

    /**
     * Writes recognized elements to xml file.
     *
     * @param recElements Recognized elements map where zero-level keys correspond to data fields names and
     *                          values correspond to recognized data list.
     * @param dest Path to the output file.
     * @throws IOException
     */
    public void writeXML(Map<String, List<List<TPIGroup>>> recElements, String dest) throws IOException {
        // The file is created or truncated here and closed by try-with-resources; only
        // FileNotFoundException is logged before the rethrow, while other IOExceptions from
        // writing propagate unlogged.
        try (FileOutputStream fos = new FileOutputStream(dest)) {
            write(recElements, fos);
            logger.info("Recognized data was written to {}", dest);
        } catch (FileNotFoundException fnfe) {
            logger.error("Can not open a file: " + dest);
            throw fnfe;
        }
    }

    /**
     * Writes recognized elements to the output stream.
     *
     * @param recElements Recognized elements map where zero-level keys correspond to data fields names and
     *                          values correspond to recognized data list.
     * @param outputStream
     * @throws IOException
     * @see #writeXML(Map, String)
     */
    public void writeXML(Map<String, List<List<TPIGroup>>> recElements, OutputStream outputStream) throws IOException {
        // Unlike the path variant, the stream is not closed here, so the caller keeps ownership of
        // it.
        try {
            write(recElements, outputStream);
            logger.info("Recognized data was written to output stream.");
        } catch (IOException ioe) {
            logger.error(ioe.getMessage());
            throw  ioe;
        }
    }

    private void write(Map<String, List<List<TPIGroup>>> recElements, OutputStream outputStream) throws IOException {
        // XMLObject constructors read this static field, so the value is shared by every master.
        // The class lock is held while the groups are built, so each master sees its own value.
        ArrayList<RecGroup> recGroups = new ArrayList<>();
        synchronized (RecGroup.XMLObject.class) {
            RecGroup.XMLObject.withCoords = withCoords;
            // All per-page lists of one field go into the same RecGroup, so a field found on pages
            // 1 and 3 yields one data element holding the items of both pages.
            for (String key : recElements.keySet()) {
                RecGroup recGroup = new RecGroup(key);
                for (List<TPIGroup> list: recElements.get(key)) {
                    recGroup.add(list);
                }
                recGroups.add(recGroup);
            }
        }
        RecXML recXML = new RecXML(recGroups);
        // Sorted ascending by field name, so the XML order does not follow the map's own key
        // order, which in the recognizer's map is descending.
        recXML.sort();

        // The tree is first converted by PortUtil.getObjectForXML, and the converted object is
        // what SerializingUtil writes to the stream.
        SerializingUtil.serialize(PortUtil.getObjectForXML(recXML), outputStream);
    }

    /**
     * Root element named elements; with wrapping disabled, each RecGroup is emitted directly as a
     * repeated data child rather than inside an extra container element.
     */
    @JacksonXmlRootElement(localName = "elements")
    public static class RecXML{
        @JacksonXmlProperty(localName = "data")
        @JacksonXmlElementWrapper(useWrapping=false )
        public ArrayList<RecGroup> recGroups;

        public RecXML() {}

        RecXML(ArrayList<RecGroup> recGroups) {
            this.recGroups = recGroups;
        }

        public void sort() {
            Collections.sort(recGroups);
        }
    }

    /**
     * One data element with a name attribute per data field; tables, images and text groups are
     * kept in separate lists and serialized as repeated table, image and text children.
     */
    public static class RecGroup implements Comparable<RecGroup> {
        @JacksonXmlProperty(isAttribute = true, localName = "name")
        private String name;
        @JacksonXmlProperty(localName = "table")
        @JacksonXmlElementWrapper(useWrapping = false)
        private ArrayList<XMLTable> tables;
        @JacksonXmlProperty(localName = "image")
        @JacksonXmlElementWrapper(useWrapping = false)
        private ArrayList<XMLImage> images;
        @JacksonXmlElementWrapper(useWrapping = false )
        @JacksonXmlProperty(localName = "text")
        private List<XMLText> elements;

        public RecGroup() {
        }

        RecGroup(String key) {
            name = key;
            elements = new ArrayList<>();
            tables = new ArrayList<>();
            images = new ArrayList<>();
        }

        @Override
        public int compareTo(RecGroup o) {
            // Plain lexicographic string order on name, so for example "Amount" sorts before
            // "amount".
            return name.compareTo(o.name);
        }

        /**
         * Joins only the text elements with newlines; tables and images contribute nothing to the
         * result.
         */
        public String toString() {
            StringBuilder joiner = new StringBuilder();
            for (XMLText element : elements) {
                if (joiner.length() > 0) {
                    joiner.append("\n");
                }
                joiner.append(element.text);
            }
            return joiner.toString();
        }

        /**
         * The type is chosen per group. A TPITable goes to tables, a group whose first piece info
         * is an ImagePieceInfo goes to images, and everything else becomes text. Only the first
         * piece info is inspected, and get(0) throws if a non-table group has no piece infos.
         */
        void add(List<TPIGroup> groupList) {
            for (TPIGroup group :groupList) {
                if (group instanceof TPITable) {
                    tables.add(new XMLTable((TPITable)group));
                } else
                    if (group.getPieceInfoList().get(0) instanceof ImagePieceInfo) {
                        images.add(new XMLImage((ImagePieceInfo) group.getPieceInfoList().get(0)));
                    } else {
                        elements.add(new XMLText(group));
                    }
            }
        }

        /**
         * Rounds half up to two decimals: 12.3456 becomes round(1234.56) = 1235, then 1235 / 100 =
         * 12.35.
         */
        private static double getRounded(double d) {
            int pow = 100;
            return (double)Math.round(d * pow)/pow;
        }

        /**
         * Base for every positioned element; because of NON_NULL, any coordinate left null is
         * simply absent from the XML, which is how coordinates are suppressed.
         */
        public static class XMLObject {
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @JacksonXmlProperty(isAttribute = true, localName = "x")
            Double x;
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @JacksonXmlProperty(isAttribute = true, localName = "y")
            Double y;
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @JacksonXmlProperty(isAttribute = true, localName = "width")
            Double width;
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @JacksonXmlProperty(isAttribute = true, localName = "height")
            Double height;
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @JacksonXmlProperty(isAttribute = true, localName = "page")
            Integer page;
            public static boolean withCoords = false;

            public XMLObject(){}

            /**
             * Reads the static withCoords at construction time, so the value in effect at that
             * moment is fixed into the element.
             */
            XMLObject(TPIGroup group) {
                if (withCoords) {
                    // A table that spans several pages gets no coordinates and no page attribute
                    // at all.
                    if (group instanceof TPITable && ((TPITable)group).isMultipage()) {
                        reset();
                    } else {
                        Rectangle bbox = group.getBbox();
                        // A leftX equal to Double.MAX_VALUE is treated as having no bounding box,
                        // so position and size are skipped while the page can still be written.
                        if (bbox.leftX != Double.MAX_VALUE) {
                            x = getRounded(bbox.leftX);
                            y = getRounded(bbox.bottomY);
                            width = getRounded(bbox.getWidth());
                            height = getRounded(bbox.getHeight());
                        }
                        // A page of -1 is left out of the output.
                        if (group.getPage() != -1) {
                            page = group.getPage();
                        }
                    }
                } else {
                    reset();
                }
            }

            private void reset() {
                height = null;
                width = null;
                y = null;
                x = null;
                page = null;
            }
        }

        public static class XMLText extends XMLObject {
            @JacksonXmlText
            String text;

            public XMLText() {}

            XMLText(TPIGroup group) {
                super(group);
                text = group.toString();
            }
        }

        public static class XMLImage extends XMLObject {
            @JacksonXmlProperty
            private String base64;

            public XMLImage() {}

            /**
             * Uses the implicit no-arg super constructor, so all coordinates start null. When
             * withCoords is set, it fills them from the image itself: width and height come from
             * the image rather than its bounding box, and the page is written with no check for
             * -1.
             */
            XMLImage(ImagePieceInfo im) {
                base64 = im.getText();
                if (withCoords) {
                    Rectangle bbox = im.getBbox();
                    x = getRounded(bbox.leftX);
                    y = getRounded(bbox.bottomY);
                    width = getRounded(im.getWidth());
                    height = getRounded(im.getHeight());
                    page = im.getPage();
                }
            }
        }
    }

    /**
     * Table element whose own coordinates come from XMLObject; its rows become repeated row
     * children, and each row holds repeated cell children.
     */
    public static class XMLTable extends RecGroup.XMLObject {
        @JacksonXmlProperty(localName = "row")
        @JacksonXmlElementWrapper(useWrapping=false )
        public ArrayList<XMLTableRow> rows = new ArrayList<>();

        public XMLTable() {
        }

        public XMLTable(TPITable table) {
            super(table);
            for (TPIRow tpiRow : table.getRows()) {
                XMLTableRow tableRow = new XMLTableRow(tpiRow);
                rows.add(tableRow);
            }
        }
    }

    public static class XMLTableRow {
        @JacksonXmlProperty(localName = "cell")
        @JacksonXmlElementWrapper(useWrapping=false )
        public ArrayList<XMLTableCell> cells = new ArrayList<>();

        public XMLTableRow() {}

        public XMLTableRow(TPIRow row) {
            for (TPITableCell tpiTableCell : row.getCells()) {
                cells.add(new XMLTableCell(tpiTableCell));
            }
        }

        public ArrayList<XMLTableCell> getCells() {
            return cells;
        }
    }

    public static class XMLTableCell extends RecGroup.XMLObject {
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JacksonXmlProperty(localName = "rowspan", isAttribute = true)
        Integer rowspan;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JacksonXmlProperty(localName = "colspan", isAttribute = true)
        Integer colspan;
        @JacksonXmlText
        String content;

        public XMLTableCell() {
        }

        /**
         * Spans of 1 are left null and so omitted; a cell with getColSpan() 2 and getRowSpan() 1
         * is written with colspan="2" and no rowspan attribute.
         */
        XMLTableCell(TPITableCell cell) {
            super(cell);
            colspan = null;
            rowspan = null;
            if (cell.getRowSpan() != 1) {
                rowspan = cell.getRowSpan();
            }
            if (cell.getColSpan() != 1) {
                colspan = cell.getColSpan();
            }
            content = cell.toString();
        }
    }
}
