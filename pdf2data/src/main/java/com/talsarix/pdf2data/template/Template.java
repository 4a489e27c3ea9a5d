/*
 * Holds the data fields of an extraction template, together with per-field error records, and
 * builds fields from annotations. addDatafield drives the flow: initNewDatafield turns a trailing
 * "*", "+" or "?" on the annotation name into flags, parseDataField and then fitDataField turn the
 * selector lines into fitted selectors, and addIfNotEmpty renames on a clash before appending. A
 * failure is stored as a message in parsedErrors or recognizedErrors, keyed by the field, and that
 * field is not added. Annotations with no selector lines go to emptyDatafields. Name lookups
 * search the main list, then both error maps, then the empty list.
 */
package com.talsarix.pdf2data.template;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The template contains the list of data fields, which are used for mapping data to the template.
 */
@JacksonXmlRootElement(localName = "template")
public class Template {

    ///////////////////////////////////////////////////////////////////////////
    // Private fields
    ///////////////////////////////////////////////////////////////////////////

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "datafield")
    private ArrayList<DataField> dataFieldList;

    /**
     * Filled by fitDataField when fitting a field's selectors against its annotation fails. Any
     * entry makes isValid return false.
     */
    @JsonIgnore
    private Map<DataField, String> recognizedErrors;

    /**
     * Filled by parseDataField on selector parse failures, and by initNewDatafield when a name is
     * only a multiplier character.
     */
    @JsonIgnore
    private Map<DataField, String> parsedErrors;

    /**
     * Written only through setRuntimeError. getError reports just the exception's message.
     */
    @JsonIgnore
    private Map<DataField, Exception> runtimeErrors;

    /**
     * Fields with no selector lines. They stay out of dataFieldList but getDataFieldByName can
     * still find them. The field is initialized here, so both constructors get a list.
     */
    @JsonIgnore
    private List<DataField> emptyDatafields = new ArrayList<>();

    /**
     * Stays 0 after the no-argument constructor. The collection constructor sets it to the highest
     * field page, with 1 as the minimum.
     */
    @JsonIgnore
    private int numberOfPages;

    @JsonIgnore
    private boolean isFitted = false;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public Template() {
        dataFieldList = new ArrayList<>();
        parsedErrors = new HashMap<>();
        recognizedErrors = new HashMap<>();
        runtimeErrors = new HashMap<>();
    }

    /**
     * The page count comes from the fields. For pages 2, 5 and 3 it is 5, and an empty collection
     * gives 1. The error maps start empty, and isFitted is not carried over.
     */
    public Template(final Collection<DataField> dfCollection) {
        dataFieldList = new ArrayList<>(dfCollection);
        int maxPageNum = 1;
        for (final DataField dataField : dfCollection) {
            maxPageNum = Math.max(maxPageNum, dataField.getPage());
        }
        numberOfPages = maxPageNum;

        parsedErrors = new HashMap<>();
        recognizedErrors = new HashMap<>();
        runtimeErrors = new HashMap<>();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    public int getNumberOfPages() {
        return numberOfPages;
    }

    @JsonIgnore
    public void setNumberOfPages(final int n) {
        numberOfPages = n;
    }

    /**
     * Returns null when the name is exactly "*", "+" or "?", after recording the error under the
     * new field. Otherwise a trailing multiplier is stripped into flags: "Total+" gives "Total"
     * with oneOrMore, "Total?" gives zeroOrOne, and "Total*" sets both. An empty name is kept as
     * it is.
     */
    public DataField initNewDatafield(final String name, final Rectangle rect, final int page) {
        final DataField dataField = new DataField(rect);
        if (!name.isEmpty()) {
            try {
                // The exception is caught right below, so its only effects are the parsedErrors
                // entry and the null return.
                if (name.length() == 1 && "*+?".contains(name)) {
                    throw new IllegalArgumentException("Datafield must have a name.");
                }
            } catch (final IllegalArgumentException e) {
                parsedErrors.put(dataField, e.getMessage());
                return null;
            }
        }

        // Only the last character is checked, so "A+B" keeps its full name and sets no flag.
        if (!name.isEmpty() && "*+?".contains(name.substring(name.length() - 1))) {
            final String multiplier = name.substring(name.length() - 1);
            switch (multiplier) {
                case "+":
                    dataField.oneOrMore(true);
                    break;
                case "?":
                    dataField.zeroOrOne(true);
                    break;
                case "*":
                    dataField.oneOrMore(true);
                    dataField.zeroOrOne(true);
                    break;
                default:
                    break;
            }
            dataField.setName(name.substring(0, name.length() - 1));
        } else {
            dataField.setName(name);
        }

        dataField.setPage(page);
        return dataField;
    }

    @JsonIgnore
    public boolean isFitted() {
        return isFitted;
    }

    public void isFitted(final boolean state) {
        isFitted = state;
    }

    /**
     * Routes the field by its own emptiness check. Unlike addIfNotEmpty, it does no renaming, so a
     * duplicate name can enter the list here.
     */
    public void add(DataField df) {
        if (!(df.isEmpty()))
            dataFieldList.add(df);
        else
            emptyDatafields.add(df);
    }

    /**
     * Only TemplateParsingException is turned into a recorded message and a false result. Other
     * exceptions reach the caller.
     */
    public boolean parseDataField(final DataField dataField, final List<String> selectorList) {
        try {
            dataField.parseSelectors(selectorList);
        } catch (final TemplateParsingException e) {
            parsedErrors.put(dataField, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * IOException and InterruptedException from fitting pass through unrecorded. Only recognition
     * failures are stored.
     */
    public boolean fitDataField(final DataField dataField, final Annotation anno) throws IOException, InterruptedException {
        try {
            dataField.fitSelectors(anno);
        } catch (final TemplateRecognitionException e) {
            recognizedErrors.put(dataField, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Must run before the field is added, or the loop would find the field itself. With "Total"
     * and "Total (1)" already present, the new field becomes "Total (2)". Empty names are left
     * alone, so several unnamed fields can coexist.
     */
    private void makeNameUnique(final DataField dataField) {
        final String name = dataField.getName();
        if (!name.isEmpty()) {
            boolean nameTaken = false;
            for (final DataField field : dataFieldList) {
                final String otherName = field.getName();
                if (otherName.equals(name)) {
                    nameTaken = true;
                    break;
                }
            }
            if (nameTaken) {
                int k = 0;
                String newName;
                do {
                    k++;
                    newName = name + MessageFormat.format(" ({0})", k);
                } while (findDataField(newName, dataFieldList) != null);
                dataField.setName(newName);
            } else {
                dataField.setName(name);
            }
        }
    }

    /**
     * The && runs fitting only after parsing succeeded, since fitting works on the selectors that
     * parsing builds. A null from initNewDatafield means the name was rejected and the error is
     * already recorded. A field with no selector lines goes to emptyDatafields without any name
     * deduplication.
     */
    public void addDatafield(final Annotation anno, final int page) throws TemplateParsingException, IOException, InterruptedException {
        final DataField dataField = initNewDatafield(anno.getName(), anno.getRect(), page);
        if (dataField == null) {
            return;
        }
        if (!anno.getSelectorList().isEmpty()) {
            if (parseDataField(dataField, anno.getSelectorList()) && fitDataField(dataField, anno)) {
                addIfNotEmpty(dataField);
            }
        } else {
            emptyDatafields.add(dataField);
        }
    }

    /**
     * A field whose parse produced no selectors is dropped here without any error entry.
     */
    public void addIfNotEmpty(final DataField df) {
        if (!df.getSelectorList().isEmpty()) {
            makeNameUnique(df);
            dataFieldList.add(df);
        }
    }

    /**
     * The page argument counts from 0, while stored pages are compared as page + 1. So
     * getDataFieldList(0) returns the fields stored with page 1.
     */
    public List<DataField> getDataFieldList(final int page) {
        final List<DataField> pageList = new ArrayList<>();
        for (int i = 0; i < dataFieldList.size(); i++) {
            final DataField dataField = dataFieldList.get(i);
            if (dataField.getPage() == page + 1) {
                pageList.add(dataField);
            }
        }
        return pageList;
    }

    @JsonIgnore
    public Template getValidTemplate() {
        final List<DataField> list = new ArrayList<>();
        for (final DataField x : dataFieldList) {
            if (getError(x).isEmpty()) {
                list.add(x);
            }
        }
        return new Template(list);
    }

    /**
     * Returns the live list, so changes made by the caller alter the template.
     */
    public List<DataField> getDataFieldList() {
        return dataFieldList;
    }

    @JsonIgnore
    public List<int[]> getPages() {
        // Holds one array per field, in list order, each as produced by DataField.getPages.
        final List<int[]> list = new ArrayList<>();
        for (final DataField dataField : dataFieldList) {
            final int[] pages = dataField.getPages();
            list.add(pages);
        }
        return list;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return dataFieldList.size() == 0;
    }

    @JsonIgnore
    public int getSize() {
        return dataFieldList.size();
    }

    @JsonIgnore
    public Map<DataField, String> getParsingErrors() {
        return parsedErrors;
    }

    @JsonIgnore
    public Map<DataField, String> getRecognitionErrors() {
        return recognizedErrors;
    }

    @JsonIgnore
    public List<DataField> getEmptyDataFields() {
        return emptyDatafields;
    }

    @JsonIgnore
    public boolean isValid() {
        // Fields in emptyDatafields do not count against validity.
        return parsedErrors.isEmpty() && recognizedErrors.isEmpty() && runtimeErrors.isEmpty();
    }

    public void setRuntimeError(final DataField df, final Exception exception) {
        // A second call for the same field replaces the earlier exception.
        runtimeErrors.put(df, exception);
    }

    public String getError(final String dataFieldName) {
        // An unknown name passes null on. None of the maps hold that key, so the result is "".
        return getError(getDataFieldByName(dataFieldName));
    }

    /**
     * The first match wins, in this order: main list, parse errors, recognition errors, empty
     * fields. A field that was rejected at any stage can still be found by its name.
     */
    public DataField getDataFieldByName(final String name) {
        for (final DataField dataField : dataFieldList) {
            if (dataField.getName().equals(name)) {
                return dataField;
            }
        }

        for (final DataField dataField : parsedErrors.keySet()) {
            if (dataField.getName().equals(name)) {
                return dataField;
            }
        }

        for (final DataField dataField : recognizedErrors.keySet()) {
            if (dataField.getName().equals(name)) {
                return dataField;
            }
        }

        for (final DataField dataField : emptyDatafields) {
            if (dataField.getName().equals(name)) {
                return dataField;
            }
        }
        return null;
    }

    /**
     * Only one message is returned, with parse errors first, then recognition errors, then runtime
     * errors. A missing entry, or an exception with a null message, yields "".
     */
    public String getError(final DataField dataField) {
        String error = parsedErrors.get(dataField);
        if (error == null && (error = recognizedErrors.get(dataField)) == null) {
            final Exception exception = runtimeErrors.get(dataField);
            error = exception == null ? null : exception.getMessage();
        }
        return error == null ? "" : error;
    }

    public Map<DataField, Exception> getRuntimeErrors() {
        return runtimeErrors;
    }

    public boolean hasRuntimeErrors() {
        return !runtimeErrors.isEmpty();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////

    private DataField findDataField(final String name, final List<DataField> list) {
        // Returns the first field with exactly this name, or null. makeNameUnique treats null as
        // meaning the candidate name is free.
        for (final DataField dataField : list) {
            if (name.equals(dataField.getName())) {
                return dataField;
            }
        }
        return null;
    }
}
