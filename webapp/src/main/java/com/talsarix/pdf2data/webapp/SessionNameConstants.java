/*
 * String values collected under named constants so every user of a key shares one spelling. The
 * values don't always echo the constant names, so code that reads or writes these keys has to go
 * through the constant rather than a spelling guessed from its name.
 */
package com.talsarix.pdf2data.webapp;

public class SessionNameConstants {
    public static final String BAD_PARSED = "bad_expert_parsed";
    public static final String EXCEPTION = "exception";
    public static final String TEMPLATE_SERVICE_MESSAGE = "service_message";

    public static final String TEMPLATE = "template";
    public static final String RECOGNIZED_TEMPLATE = "template_values";
    public static final String TEMPLATE_FILENAME = "template_name";

    public static final String TEMPLATE_SOURCE = "template_source";

    public static final String TEMPLATE_FILENAME_FOR_VIEW = "template_name_for_view";
    public static final String STORAGE_DIRECTORY = "storage";

    public static final String DATAFIELD_ORDER = "order";
    /**
     * Here the value is "answers", and RECOGNITION_FILENAME below is "fileName", not a lowercase
     * form of the name.
     */
    public static final String RECOGNIZED_DATAFIELDS = "answers";

    public static final String RECOGNITION_FILENAME = "fileName";
    public static final String TARGET_SOURCE = "target_source";
    public static final String RECOGNITION_SERVICE_MESSAGE = "rec_service_message";

    public static final String RECOGNIZED_DATAFIELD_NAMES = "inputs";
    public static final String RECOGNIZED_DOWNLOAD_LINK = "downloadLink";

    public static final String PERMISSION_TEMPLATE = "template_permission";
    public static final String PERMISSION_TEMPLATE_MESSAGE = "permission_message";

    public static final String PERMISSION_FOR_RECOGNITION = "rec_permission";
    public static final String PERMISSION_RECOGNITION_MESSAGE = "permission_rec_message";

    public static final String LICENSE_MESSAGE = "license_message";
}
