/*
 * Holds the data fields of a template, along with per-field error records and fields that have no
 * selectors. Only the field list is serialized, as repeated "datafield" elements under a
 * "template" root; the error maps, empty-field list, page count and fitted flag are excluded. add
 * sorts fields by emptiness, and the handle and setRuntimeError methods record errors keyed by
 * DataField. getError reads those records, and getValidTemplate uses it to build a new template
 * holding only fields without errors.
 */
package com.talsarix.pdf2data.template;

import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JacksonXmlRootElement(localName = "template")
public class Template {
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "datafield")
    private ArrayList<DataField> dataFieldList;

    @JsonIgnore
    private Map<DataField, String> recognizedErrors;

    @JsonIgnore
    private Map<DataField, String> parsedErrors;

    @JsonIgnore
    private Map<DataField, Exception> runtimeErrors;

    /**
     * Fields with no selectors are put here by add and kept out of dataFieldList.
     */
    @JsonIgnore
    private List<DataField> emptyDatafields = new ArrayList<>();

    /**
     * Set from field pages by the collection constructor; the no-arg constructor leaves it 0 until
     * setNumberOfPages is called.
     */
    @JsonIgnore
    private int numberOfPages;

    @JsonIgnore
    private boolean isFitted = false;

    public Template() {
        this.dataFieldList = new ArrayList<>();
        this.parsedErrors = new HashMap<>();
        this.recognizedErrors = new HashMap<>();
        this.runtimeErrors = new HashMap<>();
    }

    /**
     * Takes every given field as is, empty ones included, since add is not used. The page count is
     * the highest field page but at least 1: pages 2 and 5 give 5, and an empty collection gives
     * 1.
     */
    public Template(Collection<DataField> dfCollection) {
        dataFieldList = new ArrayList<>(dfCollection);

        int maxPageNum = 1;
        for (DataField dataField : dfCollection) {
            maxPageNum = Math.max(maxPageNum, dataField.getPage());
        }

        this.numberOfPages = maxPageNum;
        this.parsedErrors = new HashMap<>();
        this.recognizedErrors = new HashMap<>();
        this.runtimeErrors = new HashMap<>();
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    @JsonIgnore
    public void setNumberOfPages(int n) {
        numberOfPages = n;
    }

    @JsonIgnore
    public boolean isFitted() {
        return isFitted;
    }

    /**
     * A setter that reuses the getter's name, with a boolean argument.
     */
    public void isFitted(boolean state) {
        isFitted = state;
    }

    /**
     * Only the message is kept; a second error for the same key replaces the first.
     */
    public void handleParsingException(DataField df, RuntimeException e) {
        parsedErrors.put(df, e.getMessage());
    }

    public void handleRecognitionException(DataField df, TemplateRecognitionException e) {
        recognizedErrors.put(df, e.getMessage());
    }

    public void add(DataField df) {
        if (!(df.isEmpty()))
            dataFieldList.add(df);
        else
            emptyDatafields.add(df);
    }

    /**
     * page is zero-based here, while DataField pages start at 1, so page 0 returns the fields on
     * page 1.
     */
    public List<DataField> getDataFieldList(int page) {
        List<DataField> pageList = new ArrayList<>();
        for (int i = 0; i < dataFieldList.size(); i++) {
            DataField dataField = dataFieldList.get(i);
            if (dataField.getPage() == page + 1)
                pageList.add(dataField);
        }
        return pageList;
    }

    /**
     * getError returns "" for a field with no recorded error, so those fields are kept. The new
     * template recomputes its page count and starts with empty error maps and isFitted false.
     */
    @JsonIgnore
    public Template getValidTemplate() {
        List<DataField> list = new ArrayList<>();
        for (DataField x : dataFieldList)
            if (getError(x).isEmpty())
                list.add(x);
        return new Template(list);
    }

    public List<DataField> getDataFieldList() {
        return dataFieldList;
    }

    /**
     * One range array per field, in list order, in the layout returned by DataField.getPages.
     */
    @JsonIgnore
    public List<int[]> getPages() {
        List<int[]> list = new ArrayList<>();
        for (DataField dataField : dataFieldList) {
            int[] pages = dataField.getPages();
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

    /**
     * Empty fields do not count against validity.
     */
    @JsonIgnore
    public boolean isValid() {
        return parsedErrors.isEmpty() && recognizedErrors.isEmpty() && runtimeErrors.isEmpty();
    }

    public void setRuntimeError(DataField df, Exception exception) {
        runtimeErrors.put(df, exception);
    }

    /**
     * Searches the field list, then parse-error keys, recognition-error keys and empty fields,
     * returning the first name match or null. Runtime-error keys are not searched.
     */
    public DataField getDataFieldByName(String name) {
        for (DataField dataField : dataFieldList) {
            if (dataField.getName().equals(name))
                return dataField;
        }

        for (DataField dataField : parsedErrors.keySet()) {
            if (dataField.getName().equals(name))
                return dataField;
        }

        for (DataField dataField : recognizedErrors.keySet()) {
            if (dataField.getName().equals(name))
                return dataField;
        }

        for (DataField dataField : emptyDatafields) {
            if (dataField.getName().equals(name))
                return dataField;
        }
        return null;
    }

    /**
     * A parse error takes precedence over a recognition error, which takes precedence over a
     * runtime error. A runtime exception with a null message yields "", the same as no error at
     * all.
     */
    public String getError(DataField dataField) {
        String error = parsedErrors.get(dataField);
        if (error == null) {
            error = recognizedErrors.get(dataField);
            if (error == null) {
                Exception exception = runtimeErrors.get(dataField);

                error = (exception == null) ? null : exception.getMessage();
            }
        }
        return error == null ? "" : error;
    }

    public Map<DataField, Exception> getRuntimeErrors() {
        return runtimeErrors;
    }

    public boolean hasRuntimeErrors() {
        return !runtimeErrors.isEmpty();
    }
}
