/*
 * Builds JSON templates from a domain Template and converts user-format templates into expert
 * ones. In the expert form each datafield name gets a marker: "*" when it may be absent and may
 * repeat, "?" when it may only be absent, "+" when it may only repeat. Its comment is the
 * selectors' annotation strings, one per line. The user form wraps each DataField in a
 * UserJsonAnnotation on its page. transformUserToExpert derives the same markers from the user
 * annotation's settings map, so both routes yield matching names.
 */
package com.talsarix.pdf2data.webapp.json;

import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonAnnotation;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.json.user.UserJsonAnnotation;
import com.talsarix.pdf2data.webapp.json.user.UserJsonTemplate;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class JsonFactory {
    /**
     * Through JsonTemplate.toString: pretty-printed JSON, or "" if serialization fails.
     */
    public static String getJsonForExpertMode(Template template) {
        ExpertJsonTemplate jsonTemplate = getExpertJsonTemplate(template);

        return jsonTemplate.toString();
    }

    public static String getJsonForUserMode(Template template) {
        UserJsonTemplate jsonTemplate = getUserJsonTemplate(template);

        return jsonTemplate.toString();
    }

    /**
     * Null in gives null out; the page count is kept, and annotations stay on the same page index.
     */
    public static ExpertJsonTemplate transformUserToExpert(UserJsonTemplate userTemplate) {
        if (userTemplate == null)
            return null;

        int n = userTemplate.getDatafields().size();
        ExpertJsonTemplate expertTemplate = new ExpertJsonTemplate(n);

        List<List<JsonAnnotation>> annotations = userTemplate.getDatafields();
        for (int i = 0; i < annotations.size(); i++) {
            List<JsonAnnotation> annotationsFromPage = annotations.get(i);
            for (JsonAnnotation userAnno : annotationsFromPage) {
                ExpertJsonAnnotation expertAnno = new ExpertJsonAnnotation();

                Map<String, Object> annoSettings = ((UserJsonAnnotation) userAnno).getSettings();
                String name = userAnno.getName();
                // Both settings must hold Booleans; a missing key yields null, and unboxing it in
                // the if below throws NullPointerException.
                Boolean zeroOrOne = (Boolean) annoSettings.get("zeroOrOne");
                Boolean oneOrMany = (Boolean) annoSettings.get("oneOrMany");
                // E.g. "date" with only zeroOrOne true becomes "date?", with both true "date*",
                // with neither just "date".
                if (zeroOrOne && oneOrMany)
                    name += "*";
                else {
                    if (zeroOrOne)
                        name += "?";
                    if (oneOrMany)
                        name += "+";
                }
                expertAnno.setName(name);
                expertAnno.setBbox(userAnno.getBbox());
                expertAnno.setComment(((UserJsonAnnotation) userAnno).getStringForExpert());
                // The Result object is carried over, so recognition output survives the
                // conversion.
                expertAnno.setResult(userAnno.getResult());

                expertTemplate.addAnnotation(i, expertAnno);
            }
        }

        return expertTemplate;
    }

    public static ExpertJsonTemplate getExpertJsonTemplate(Template template) {
        ExpertJsonTemplate jsonTemplate = new ExpertJsonTemplate(template.getNumberOfPages());

        // Pages are 0-based here: getDataFieldList(i) feeds page list i.
        for (int i = 0; i < template.getNumberOfPages(); i++) {
            for (DataField dataField : template.getDataFieldList(i)) {
                ExpertJsonAnnotation anno = new ExpertJsonAnnotation();

                String name = dataField.getName();
                if (dataField.zeroOrOne() && dataField.oneOrMore()) {
                    name += "*";
                } else {
                    if (dataField.zeroOrOne())
                        name += "?";
                    if (dataField.oneOrMore())
                        name += "+";
                }

                anno.setName(name);

                anno.setBbox(dataField.getBbox());

                // Newline-joined, e.g. selectors "A" and "B" give "A\nB"; a field with no
                // selectors gets "".
                StringBuilder joiner = new StringBuilder();
                for (Selector selector : dataField.getSelectorList()) {
                    String annotationString = selector.getAnnotationString();

                    if (joiner.length() > 0)
                        joiner.append("\n");
                    joiner.append(annotationString);
                }


                anno.setComment(joiner.toString());

                jsonTemplate.addAnnotation(i, anno);
            }
        }

        return jsonTemplate;
    }

    private static UserJsonTemplate getUserJsonTemplate(Template template) {
        List<DataField> dataFields = template.getDataFieldList();
        dataFields.sort(Comparator.comparingInt(DataField::getPage));

        UserJsonTemplate jsonTemplate = new UserJsonTemplate(template.getNumberOfPages());
        // DataField pages are 1-based, so page p lands in list p - 1.
        dataFields.forEach(x -> jsonTemplate.addAnnotation(x.getPage() - 1, new UserJsonAnnotation(x)));

        return jsonTemplate;
    }
}
