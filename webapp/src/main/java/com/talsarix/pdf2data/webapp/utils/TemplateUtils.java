/*
 * Builds the JSON views of a template that the web app shows: fields that failed recognition,
 * parsing or runtime extraction, empty fields, and extracted answers. Each JSON template holds one
 * annotation list per page, and a DataField's 1-based page maps to list index page - 1. Most
 * builders come in an expert and a user variant, and the merge methods copy between them. When two
 * sources share an annotation name, the merges keep the first source's annotation and drop the
 * later one. Several methods change the annotations or lists they are given instead of copying
 * them.
 */
package com.talsarix.pdf2data.webapp.utils;

import com.talsarix.pdf2data.exception.RecognitionTimeoutException;
import com.talsarix.pdf2data.structure.BarcodeInfo;
import com.talsarix.pdf2data.structure.ImagePieceInfo;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.DataField;
import com.talsarix.pdf2data.template.Template;
import com.talsarix.pdf2data.webapp.json.JsonAnnotation;
import com.talsarix.pdf2data.webapp.json.JsonTemplate;
import com.talsarix.pdf2data.webapp.json.Result;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonAnnotation;
import com.talsarix.pdf2data.webapp.json.expert.ExpertJsonTemplate;
import com.talsarix.pdf2data.webapp.json.user.UserJsonAnnotation;
import com.talsarix.pdf2data.webapp.json.user.UserJsonTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class TemplateUtils {

    /**
     * Returns whichever argument is non-null when only one is given, and null when both are null.
     * Otherwise it builds a new template: all of t1's datafields are added first, then each t2
     * annotation whose name is not yet present goes to the same page index it had in t2. For
     * example, if both templates have "total", t1's version is kept.
     */
    public static ExpertJsonTemplate mergeTemplates(ExpertJsonTemplate t1, ExpertJsonTemplate t2) {
        if (t1 == null && t2 == null) return null;
        if (t1 == null) return t2;
        if (t2 == null) return t1;

        // Uses the larger page count so that t2 annotations on pages beyond t1's last page still
        // have a list to go into. For example, 2 pages and 3 pages give 3.
        ExpertJsonTemplate finalTemplate = new ExpertJsonTemplate(Math.max(t1.getNumberOfPages(), t2.getNumberOfPages()));
        finalTemplate.addDatafields(t1);
        for (int i = 0; i < t2.getDatafields().size(); i++)
            for (JsonAnnotation annotation : t2.getDatafields().get(i))
                if (finalTemplate.getAnnotation(annotation.getName()) == null)
                    finalTemplate.addAnnotation(i, annotation);
        return finalTemplate;
    }

    /**
     * Writes each annotation's result from the recognized groups stored under its name. Empty
     * annotations get a blank Result, and annotations with no matching key keep their current
     * result. Image pieces are rendered through getString, which can throw IOException.
     */
    public static void mergeTemplateAndAnswers(Map<String, List<List<TPIGroup>>> recElements,
									   JsonTemplate jsonTemplate) throws IOException {
        for (JsonAnnotation annotation : jsonTemplate.getFlattenDatafields()) {
            if (annotation.isEmpty()) {
                annotation.setResult(new Result());
                continue;
            }

            // A fresh copy of the key set is made for each annotation, so removing a key below
            // only affects the search for this annotation.
            List<String> keySet = new ArrayList<String>(recElements.keySet());
            String annotationName = annotation.getName();
            for (String key : keySet) {
                if (key.equals(annotationName)) {
					List<List<TPIGroup>> answers = recElements.get(key);
					// A missing entry, or one where every per-page list is empty, produces an
					// empty result string and sets no recognized bboxes.
					if (answers == null || answers.stream().allMatch(List::isEmpty)) {
						annotation.setResult("");
						continue;
					}

					StringBuilder stringBuilder = new StringBuilder();
					List<TPIGroup> flattenAnswers = new ArrayList<>();
					answers.forEach(flattenAnswers::addAll);
					// Several groups produce numbered blocks. For example, groups "A" and "B"
					// become "Extracted value 1: A\n\nExtracted value 2: B\n\n". A single group
					// gives only its trimmed text, with no numbering.
					if (flattenAnswers.size() > 1) {
						for (int j = 0; j < flattenAnswers.size(); j++)
							stringBuilder.append(String.format("Extracted value %d: %s\n\n", j + 1, getString(flattenAnswers.get(j))));
					} else {
						stringBuilder.append(getString(flattenAnswers.get(0)).trim());
					}
                    // The loop breaks right after this removal, so the iterator is never advanced
                    // over the changed list.
                    keySet.remove(key);
                    annotation.setResult(stringBuilder.toString());
					if (flattenAnswers.size() >= 1) {
						// The image flag comes only from the first flattened group. Later groups
						// do not affect it.
						annotation.getResult().isImage(isImage(flattenAnswers.get(0)));
					}

                    // The bboxes keep the original per-page nesting, not the flattened list used
                    // for the text.
                    annotation.setRecognizedBboxes(answers);
                    break;
                }
            }
        }
    }

    /**
     * Each failing data field must have an annotation of the same name in jsonTemplate, because
     * the looked-up annotation is used without a null check. A timeout keeps its exception
     * message. Every other exception is shown with a fixed generic message of type "runtime".
     */
    public static void addRuntimeErrors(Template template, JsonTemplate jsonTemplate) {
        for (Map.Entry<DataField, Exception> entry : template.getRuntimeErrors().entrySet()) {
            JsonAnnotation annotation = jsonTemplate.getAnnotation(entry.getKey().getName());
            if (entry.getValue() instanceof RecognitionTimeoutException) {
                annotation.setResult(new Result("timeout", entry.getValue().getMessage(), false));
            } else {
                annotation.setResult(new Result("runtime", "Error occurred while extracting data field values", false));
            }
        }
    }

    /**
     * Reduces an Expert mode json template to the datafields which cannot be parsed.
     * Data for the visualization of such situations (i.e. "result" of jsonAnnotation)
     * is taken from the parsingErrors Map.
     *
     * @param template        Template structure
     * @param jsonTemplate    template in expert mode json representation
     */
    public static ExpertJsonTemplate buildBadParsedExpertJson(Template template, ExpertJsonTemplate jsonTemplate) throws IOException {
        // Passes false for user mode, so the results are flagged as expert-only.
        return buildBadParsedExpertJson(template, jsonTemplate, false);
    }

    /**
     * Changes jsonTemplate in place and returns that same object. Every annotation whose name is
     * not among the parsing-error fields is removed from its page list. The remaining annotations
     * then get the error text with type "parsing".
     */
    public static ExpertJsonTemplate buildBadParsedExpertJson(Template template, ExpertJsonTemplate jsonTemplate, boolean isUserMode) {
        Map<DataField, String> errors = template.getParsingErrors();
        List<String> names = errors.keySet().stream()
            .map(DataField::getName)
            .collect(Collectors.toList());

        for (List<JsonAnnotation> jsonAnnotations : jsonTemplate.getDatafields()) {
            jsonAnnotations
                .removeIf(x -> !names.contains(x.getName()));
        }

        // Every field in the error map needs an annotation of the same name in jsonTemplate, or
        // the lookup result is dereferenced as null.
        errors.forEach((key, value) -> jsonTemplate.getAnnotation(key.getName()).setResult(value, "parsing"));

        // In expert mode, only non-empty annotations have their result marked as expert-only.
        if (!isUserMode)
            jsonTemplate.getFlattenDatafields().stream()
                .filter(y -> !y.isEmpty())
                .forEach(z -> z.getResult().onlyExpertMode(true));

        return jsonTemplate;
    }

    /**
     * Creates a json representation of User mode template from a bad parsed
     * Expert mode template, copying name, bbox and "result" of each jsonAnnotation.
     *
     * @param badJsonTemplate Bad parsed expert mode template json
     */
    public static UserJsonTemplate buildBadParsedUserJson(ExpertJsonTemplate badJsonTemplate) {
        if (badJsonTemplate == null) return null;
        // The page count is taken from the number of page lists in the expert template, so page
        // indices line up one to one.
        UserJsonTemplate userJsonTemplate = new UserJsonTemplate(badJsonTemplate.getDatafields().size());
        for (int i = 0; i < badJsonTemplate.getDatafields().size(); i++)
            for (JsonAnnotation anno : badJsonTemplate.getDatafields().get(i)) {
                // Every annotation in the expert template must be an ExpertJsonAnnotation, or this
                // cast throws.
                ExpertJsonAnnotation annotation = (ExpertJsonAnnotation) anno;
                UserJsonAnnotation userJsonAnnotation = new UserJsonAnnotation();
                userJsonAnnotation.setNameAndBbox(annotation);
                userJsonAnnotation.setResult(annotation.getResult());
                userJsonTemplate.addAnnotation(i, userJsonAnnotation);
            }
        return userJsonTemplate;
    }

    /**
     * Creates a json representation of User mode template
     * for datafields which cannot be parsed.
     * Data for the visualization of such situations (i.e. "result" of jsonAnnotation)
     * is taken from the parsingErrors Map.
     *
     * @param template        Template structure
     * @param userTemplate    template in user mode json representation
     */
    public static UserJsonTemplate buildBadParsedUserJson(Template template, UserJsonTemplate userTemplate) {
        // The returned template reuses the annotation objects from userTemplate, so setting their
        // results below also changes userTemplate.
        UserJsonTemplate jsonTemplate = new UserJsonTemplate(template.getNumberOfPages());
        List<String> names = template.getParsingErrors().keySet().stream()
                .map(DataField::getName)
                .collect(Collectors.toList());

        List<List<JsonAnnotation>> datafields = userTemplate.getDatafields();
        for (int i = 0; i < datafields.size(); i++) {
            List<JsonAnnotation> annotations = datafields.get(i);
            for (JsonAnnotation annotation : annotations) {
                if (names.contains(annotation.getName())) {
                    // The error text is found by mapping the annotation name back to its
                    // DataField, which is the key of the parsing-error map.
                    annotation.setResult(new Result
                            ("parsing", template.getParsingErrors().get(template.getDataFieldByName(annotation.getName())), false));
                    jsonTemplate.addAnnotation(i, annotation);
                }
            }
        }

        return jsonTemplate;
    }

    /**
     * Creates a json representation of Expert mode template by merging
     * bad parsed expert mode template and bad parsed user mode template.
     *
     * @param template        Template structure
     * @param badParsedExpertTemplate template in expert mode json representation
     * @param userBadParsed    template in user mode json representation
     */
    public static ExpertJsonTemplate buildBadParsedExpertJson(Template template, ExpertJsonTemplate badParsedExpertTemplate,
                                                      UserJsonTemplate userBadParsed) {
        // Expert annotations are added as they are, on their original page indices. User
        // annotations are converted to expert form only when no expert annotation already has that
        // name. Either input may be null; two nulls give an empty template with the Template's
        // page count.
        ExpertJsonTemplate badParsedTemplate = new ExpertJsonTemplate(template.getNumberOfPages());
        if (badParsedExpertTemplate != null) {
            List<List<JsonAnnotation>> datafields = badParsedExpertTemplate.getDatafields();
            for (int i = 0; i < datafields.size(); i++) {
                List<JsonAnnotation> jsonAnnotations = datafields.get(i);
                for (JsonAnnotation jsonAnnotation : jsonAnnotations) {
                    badParsedTemplate.addAnnotation(i, jsonAnnotation);
                }
            }
        }

        if (userBadParsed != null) {
            List<List<JsonAnnotation>> datafields = userBadParsed.getDatafields();
            for (int i = 0; i < datafields.size(); i++) {
                List<JsonAnnotation> jsonAnnotations = datafields.get(i);
                for (JsonAnnotation jsonAnnotation : jsonAnnotations) {
                    if (badParsedTemplate.getAnnotation(jsonAnnotation.getName()) == null) {
                        // User-side annotations must be UserJsonAnnotation instances for this
                        // conversion.
                        ExpertJsonAnnotation annotation =
                                new ExpertJsonAnnotation((UserJsonAnnotation) jsonAnnotation);
                        badParsedTemplate.addAnnotation(i, annotation);
                    }
                }
            }
        }
        return badParsedTemplate;
    }

    /**
     * Creates a json representation of User mode template by merging
     * bad parsed expert mode template and bad parsed user mode template.
     *
     * @param template        Template structure
     * @param badParsedExpertTemplate template in expert mode json representation
     * @param userBadParsed    template in user mode json representation
     */
    public static UserJsonTemplate buildBadParsedUserJson(Template template, ExpertJsonTemplate badParsedExpertTemplate,
                                                      UserJsonTemplate userBadParsed) {
        // The mirror of the expert merge. Each expert annotation becomes a new user annotation
        // carrying only its name, bbox and result. User annotations are added unchanged unless
        // that name is already present.
        UserJsonTemplate badParsedTemplate = new UserJsonTemplate(template.getNumberOfPages());
        if (badParsedExpertTemplate != null) {
            List<List<JsonAnnotation>> datafields = badParsedExpertTemplate.getDatafields();
            for (int i = 0; i < datafields.size(); i++) {
                List<JsonAnnotation> jsonAnnotations = datafields.get(i);
                for (JsonAnnotation expertAnno : jsonAnnotations) {
                    UserJsonAnnotation annotation = new UserJsonAnnotation();
                    annotation.setName(expertAnno.getName());
                    annotation.setBbox(expertAnno.getBbox());
                    annotation.setResult(expertAnno.getResult());
                    badParsedTemplate.addAnnotation(i, annotation);
                }
            }
        }

        if (userBadParsed != null) {
            List<List<JsonAnnotation>> datafields = userBadParsed.getDatafields();
            for (int i = 0; i < datafields.size(); i++) {
                List<JsonAnnotation> jsonAnnotations = datafields.get(i);
                for (JsonAnnotation jsonAnnotation : jsonAnnotations) {
                    if (badParsedTemplate.getAnnotation(jsonAnnotation.getName()) == null) {
                        badParsedTemplate.addAnnotation(i, jsonAnnotation);
                    }
                }
            }
        }
        return badParsedTemplate;
    }

    /**
     * Creates a json representation of User mode template from Template object
     * (for datafields which cannot be recognized).
     * Data for the visualization of such situations (i.e. "result" of jsonAnnotation)
     * is taken from recognitionErrors Map.
     *
     * @param template Template structure
     */
    public static UserJsonTemplate buildBadRecognizedUserJson(Template template) {
		// One annotation is made per recognition-error entry, with type "recognition" and the
		// error text. For example, a field on page 1 goes into list 0.
		UserJsonTemplate jsonTemplate = new UserJsonTemplate(template.getNumberOfPages());
		for (Map.Entry<DataField, String> entry : template.getRecognitionErrors().entrySet()) {
			UserJsonAnnotation annotation = new UserJsonAnnotation(entry.getKey());
			annotation.setResult(new Result("recognition", entry.getValue(), false));
			jsonTemplate.addAnnotation(entry.getKey().getPage() - 1, annotation);
		}
		return jsonTemplate;
    }

    /**
     * Creates a json representation of Expert mode template from Template object
     * (for datafields which cannot be recognized).
     * Data for the visualization of such situations (i.e. "result" of jsonAnnotation)
     * is taken from recognitionErrors Map.
     *
     * @param template Template structure
     */
    public static ExpertJsonTemplate buildBadRecognizedExpertJson(Template template) {
		// Same as the user variant, but the annotations are built in expert form.
		ExpertJsonTemplate jsonTemplate = new ExpertJsonTemplate(template.getNumberOfPages());
		for (Map.Entry<DataField, String> entry : template.getRecognitionErrors().entrySet()) {
			ExpertJsonAnnotation annotation = new ExpertJsonAnnotation(entry.getKey());
			annotation.setResult(new Result("recognition", entry.getValue(), false));
			jsonTemplate.addAnnotation(entry.getKey().getPage() - 1, annotation);
		}
		return jsonTemplate;
    }

    public static UserJsonTemplate buildEmptyUserJson(Template template) {
		// Each data field that the Template reports as empty becomes an annotation with no result,
		// placed on its page index.
		UserJsonTemplate userJsonTemplate = new UserJsonTemplate(template.getNumberOfPages());
		for (DataField df : template.getEmptyDataFields())
			userJsonTemplate.addAnnotation(df.getPage() - 1, new UserJsonAnnotation(df));
		return userJsonTemplate;
    }

    public static ExpertJsonTemplate buildEmptyExpertJson(Template template) {
		ExpertJsonTemplate jsonTemplate = new ExpertJsonTemplate(template.getNumberOfPages());
		for (DataField df : template.getEmptyDataFields())
			jsonTemplate.addAnnotation(df.getPage() - 1, new ExpertJsonAnnotation(df));
		return jsonTemplate;
    }

    public static UserJsonTemplate buildEmptyUserJson(ExpertJsonTemplate jsonTemplate) {
		// Only annotations whose isEmpty is true are copied, and only their name and bbox. The
		// user template has the same number of pages as the expert one.
		UserJsonTemplate userJsonTemplate = new UserJsonTemplate(jsonTemplate.getDatafields().size());
		for (int i = 0; i < jsonTemplate.getDatafields().size(); i++)
			for (JsonAnnotation anno : jsonTemplate.getDatafields().get(i)) {
				ExpertJsonAnnotation annotation = (ExpertJsonAnnotation) anno;
				if (annotation.isEmpty()) {
					UserJsonAnnotation userJsonAnnotation = new UserJsonAnnotation();
					userJsonAnnotation.setNameAndBbox(annotation);
					userJsonTemplate.addAnnotation(i, userJsonAnnotation);
				}
			}
		return userJsonTemplate;
    }

    public static List<String> getNamesOrderly(JsonTemplate template) {
        // Names come in page order, and within each page in list order. regroup can use this list
        // to restore the order later.
        return template.getFlattenDatafields().stream()
                .map(JsonAnnotation::getName)
                .collect(Collectors.toList());
    }

    /**
     * Returns a new template of the same kind and page count whose pages keep their original sizes
     * but are filled by walking names in order.
     */
    public static JsonTemplate regroup(JsonTemplate template, List<String> names) {
        JsonTemplate newTemplate;
        if (template instanceof ExpertJsonTemplate) {
            newTemplate = new ExpertJsonTemplate(template.getDatafields().size());
        } else {
            newTemplate = new UserJsonTemplate(template.getDatafields().size());
        }
        // fills each page with as many annotations as it had, taking them in the given name order
        for (int i = 0, j = 0; i < template.getDatafields().size() && j < names.size(); i++)
            for (int k = 0; k < template.getDatafields().get(i).size(); j++) {
                JsonAnnotation annotation = template.getAnnotation(names.get(j));
                if (annotation != null) {
                    newTemplate.addAnnotation(i, annotation);
                    k++;
                }
            }
        return newTemplate;
    }

    /**
     * Drops, in place, every annotation whose name has no data field in the template.
     */
    public static void clean(JsonTemplate jsonTemplate, Template template) {
        for (List<JsonAnnotation> annotations : jsonTemplate.getDatafields()) {
            annotations.removeIf(x -> template.getDataFieldByName(x.getName()) == null);
        }
    }

    /**
     * Returns a new map holding only the entries whose key names a data field in validTemplate.
     * The input map is left unchanged, and the value lists are shared rather than copied.
     */
    public static Map<String, List<List<TPIGroup>>> clean(Map<String, List<List<TPIGroup>>> answers, Template validTemplate) {
        Map<String, List<List<TPIGroup>>> map = new HashMap<>();
        for (Map.Entry<String, List<List<TPIGroup>>> entry : answers.entrySet()) {
            if (validTemplate.getDataFieldByName(entry.getKey()) != null) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

	/**
	 * True only for a PIBunch that reports itself as an image. Every other group type gives false.
	 */
	private static boolean isImage(TPIGroup group) {
		return (group instanceof PIBunch) && ((PIBunch) group).isImage();
	}

	/**
	 * When the first piece of a PIBunch is an image piece other than a barcode, its size is
	 * printed with two decimals. Locale.ROOT keeps a '.' decimal point, so 12.5 becomes "12.50pt".
	 * The image string is placed between |i| markers with its newlines removed. Barcodes and all
	 * other groups fall back to toString.
	 */
	private static String getString(TPIGroup group) throws IOException {
		if ((group instanceof PIBunch) && (group.getPieceInfoList().get(0) instanceof ImagePieceInfo)
				&& !(group.getPieceInfoList().get(0) instanceof BarcodeInfo)) {
			ImagePieceInfo info = (ImagePieceInfo) group.getPieceInfoList().get(0);
			return String.format(Locale.ROOT, "\nWidth: %.2fpt, height: %.2fpt\n|i|%s|i|", info.getWidth(), info.getHeight(),
					ImageUtil.shrinkAndToString(info).replaceAll("\n", ""));
		} else {
			return group.toString();
		}
	}
}
