package com.talsarix.pdf2data.result;

import com.talsarix.pdf2data.RecognitionProperties;
import com.talsarix.pdf2data.io.OutputXmlMaster;
import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the result of the parsing pdf document according template. It holds the extracted data fields,
 * the error messages per data field and the recognition statistics.
 */
public class ParsingResult {

    private static final Logger logger = LoggerFactory.getLogger(ParsingResult.class);

    /**
     * The outer list index of each field is the zero-based page index. Page numbers given out are
     * that index plus 1.
     */
    private Map<String, List<List<TPIGroup>>> results;
    private Map<String, String> errorsMessage;
    private int warnings;
    private int errors;
    private int correct;

    /**
     * Order matters: messages are stored by field name and later puts replace earlier ones.
     * Parsing, recognition and runtime errors therefore override the messages from setStats, and
     * runtime errors override all.
     */
    public ParsingResult(Template template, Map<String, List<List<TPIGroup>>> recognizedElements) {
        this.results = recognizedElements;
        // A TreeMap keeps the messages sorted by field name.
        this.errorsMessage = new TreeMap<>();
        setStats(template);
        addErrors(template.getParsingErrors());
        addErrors(template.getRecognitionErrors());
        Map<DataField, String> map = new HashMap<>();
        // Copies each runtime error message under its field. If two entries are equal as HashMap
        // keys, an IllegalStateException is thrown.
        for (Map.Entry<DataField, Exception> x : template.getRuntimeErrors().entrySet())
            if (map.put(x.getKey(), x.getValue().getMessage()) != null)
                throw new IllegalStateException("Duplicate key");
        addErrors(map);
    }

    /**
     * Returns null when the field has no message.
     */
    public String getMessage(String dataFieldName) {
        return errorsMessage.get(dataFieldName);
    }

    /**
     * Save result to xml file by default recognition properties.
     *
     * @param outputXML xml file path
     */
    public void saveToXML(String outputXML) {
        try {
            new OutputXmlMaster().writeXML(results, outputXML);
        } catch (IOException e) {
            logger.error("Exception during saving result to xml file", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Save result to xml file by recognition properties. If properties == null, default recognition properties is used.
     *
     * @param outputXML xml file path
     */
    public void saveToXML(String outputXML, RecognitionProperties properties) {
        if (properties == null) {
            properties = new RecognitionProperties();
        }
        try {
            new OutputXmlMaster().withCoords(properties.needCoordinates()).writeXML(results, outputXML);
        } catch (IOException e) {
            logger.error("Exception during saving result to xml file", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Save result to output stream as xml file by default recognition properties.
     *
     * @param xmlOutputStream output stream
     */
    public void saveToXML(OutputStream xmlOutputStream) {
        try {
            new OutputXmlMaster().writeXML(results, xmlOutputStream);
        } catch (IOException e) {
            logger.error("Exception during saving result to xml output stream", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Save result to output stream by recognition properties. If properties == null, default recognition properties is used.
     *
     * @param xmlOutputStream output stream
     */
    public void saveToXML(OutputStream xmlOutputStream, RecognitionProperties properties) {
        if (properties == null) {
            properties = new RecognitionProperties();
        }
        try {
            new OutputXmlMaster().withCoords(properties.needCoordinates()).writeXML(results, xmlOutputStream);
        } catch (IOException e) {
            logger.error("Exception during saving result to xml output stream", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param dataFieldName data field name
     * @return list of result elements of the data field
     */
    public List<ResultElement> getResults(String dataFieldName) {
        // The name must be a key of the results, otherwise iterating the null list throws
        // NullPointerException.
        List<List<TPIGroup>> res = results.get(dataFieldName);
        boolean allEmpty = true;
        for (List<TPIGroup> re : res) {
            if (!re.isEmpty()) {
                allEmpty = false;
                break;
            }
        }
        // The early return gives the same empty result the loop would produce.
        if (allEmpty) return new ArrayList<>();
        List<ResultElement> list = new ArrayList<>();
        for (int i = 0; i < res.size(); i++) {
            List<TPIGroup> groupList = res.get(i);
            for (TPIGroup group : groupList) {
                addElement(list, i, group);
            }
        }
        return list;
    }


    /**
     * @return map with pairs (extracted field name, list of data fields (if field was on another page, it has other first list index))
     */
    public Map<String, List<List<ResultElement>>> getAllResults() {
        // A TreeMap sorts the fields by name.
        Map<String, List<List<ResultElement>>> map = new TreeMap<>();
        for (Map.Entry<String, List<List<TPIGroup>>> entry : results.entrySet()) {
            List<List<ResultElement>> list = new ArrayList<>();
            List<List<TPIGroup>> groups = entry.getValue();
            for (int i = 0; i < groups.size(); i++) {
                List<TPIGroup> groupList = groups.get(i);
                // A list is added for every page, even an empty one, so the outer index stays the
                // zero-based page index.
                list.add(new ArrayList<>());
                for (TPIGroup group : groupList) {
                    addElement(list.get(list.size() - 1), i, group);
                }
            }
            map.put(entry.getKey(), list);
        }
        return map;
    }

    /**
     * Returns the first result of the data field as a table, or null if nothing was found.
     * Throws ClassCastException if the first result is not a table.
     *
     * @param dataFieldName data field name
     * @return first table or null if nothing was found
     */
    public ResultTable getFirstResultAsTable(String dataFieldName) {
        List<List<TPIGroup>> res = results.get(dataFieldName);
        for (int i = 0; i < res.size(); i++) {
            List<TPIGroup> list = res.get(i);
            if (!list.isEmpty()) {
                // Only the first element on the first non-empty page is checked. Later elements
                // and pages are never looked at.
                if (list.get(0) instanceof TPITable)
                    return new ResultTable((TPITable) list.get(0), i + 1);
                else throw new ClassCastException();
            }
        }
        return null;
    }

    /**
     * Returns the first result of the data field as text, or null if nothing was found.
     * Throws ClassCastException if the first result is a table.
     *
     * @param dataFieldName datafield name
     * @return first text from data field list or null if nothing was found
     */
    public ResultText getFirstResultAsText(String dataFieldName) {
        List<List<TPIGroup>> res = results.get(dataFieldName);
        for (int i = 0; i < res.size(); i++) {
            List<TPIGroup> list = res.get(i);
            if (!list.isEmpty()) {
                if (list.get(0) instanceof TPITable)
                    throw new ClassCastException();
                else return new ResultText(list.get(0), i + 1);
            }
        }
        return null;
    }

    /**
     * @return warnings number (optional fields that were not found, or fields where more than one value was found
     * but only one was expected)
     */
    public int getWarningsNumber() {
        return warnings;
    }

    /**
     * @return number of required data field that wasn't found
     */
    public int getErrorsNumber() {
        return errors;
    }

    /**
     * @return number of correctly recognized data fields
     */
    public int getCorrectNumber() {
        return correct;
    }


    /**
     * The page is zero-based here and stored one-based.
     */
    private void addElement(List<ResultElement> list, int page, TPIGroup group) {
        if (group instanceof TPITable) {
            list.add(new ResultTable((TPITable) group, page + 1));
        } else if (group instanceof PIBunch && ((PIBunch) group).isImage()) {
            ResultImage image = new ResultImage(((ImagePieceInfo) group.getPieceInfoList().get(0)).getBytes());
            image.setBbox(group.getBbox());
            image.setPage(page + 1);
            list.add(image);
        } else {
            list.add(new ResultText(group, page + 1));
        }
    }

    /**
     * An empty field is a warning if it may be absent, otherwise an error. More than one value is
     * correct only for a field that allows one or more, otherwise a warning. Exactly one value is
     * always correct. Example: single values on pages 1 and 3 flatten to 2 and count as a warning
     * for a single-value field. Every result key must name a field in the template.
     */
    private void setStats(Template template) {
        this.warnings = 0;
        this.errors = 0;
        this.correct = 0;
        for (Map.Entry<String, List<List<TPIGroup>>> entry : results.entrySet()) {
            DataField dataField = template.getDataFieldByName(entry.getKey());
            List<TPIGroup> flattenResult = flatten(entry.getValue());
            if (flattenResult.isEmpty()) {
                if (dataField.zeroOrOne()) {
                    warnings++;
                    errorsMessage.put(entry.getKey(), "This datafield may be not found.");
                } else {
                    errors++;
                    errorsMessage.put(entry.getKey(), "This datafield should be recognized.");
                }
            } else if (flattenResult.size() > 1) {
                if (dataField.oneOrMore()) {
                    correct++;
                } else {
                    warnings++;
                    errorsMessage.put(entry.getKey(), "Found more than one value, but only one value was expected");
                }
            } else {
                correct++;
            }
        }
    }

    private List<TPIGroup> flatten(List<List<TPIGroup>> value) {
        List<TPIGroup> list = new ArrayList<>();
        for (List<TPIGroup> tpiGroups : value) {
            list.addAll(tpiGroups);
        }
        return list;
    }

    /**
     * Keyed by field name, so a later message for the same name replaces the earlier one.
     */
    private void addErrors(Map<DataField, String> errors) {
        for (Map.Entry<DataField, String> entry : errors.entrySet()) {
            errorsMessage.put(entry.getKey().getName(), entry.getValue());
        }
    }

}
