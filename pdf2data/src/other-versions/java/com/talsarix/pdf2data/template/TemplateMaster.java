package com.talsarix.pdf2data.template;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.io.template.PdfTemplateParser;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.util.SerializingUtil;
import com.itextpdf.licensekey.LicenseKey;
import com.itextpdf.licensekey.LicenseKeyProduct;
import com.itextpdf.licensekey.LicenseKeyProductFeature;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for working with templates.
 * Allows:<br>
 * <ul>
 *     <li>creating template from pdf</li>
 *     <li>reading templates from xml</li>
 *     <li>writing templates to xml</li>
 * </ul>
 */
public class TemplateMaster {

    /**
     * The parser is obtained once, when the class is loaded, and shared by every call.
     */
    private static final PdfTemplateParser TEMPLATE_PARSER =
            PdfLibFactory.getInstance().getTemplateParser();
    private static final Logger logger = LoggerFactory.getLogger(TemplateMaster.class);

    /**
     * Returns template parsed from a PDF file.
     *
     * @param pdfFile path to PDF file
     * @return {@link Template}
     */
    public static Template getTemplateFromPDF(final String pdfFile)
            throws IOException, TemplateParsingException {
        // Every public method runs the license check before doing any work.
        LicenseKey.scheduledCheck(new LicenseKeyProduct("pdf2Data",
                1, 2, new LicenseKeyProductFeature[0]));
        return TEMPLATE_PARSER.parseTemplate(pdfFile);
    }

    /**
     * Returns template parsed from a PDF input stream.
     *
     * @param templateInputStream template pdf input stream
     * @return {@link Template}
     */
    public static Template getTemplateFromPDF(final InputStream templateInputStream)
            throws IOException, TemplateParsingException {
        LicenseKey.scheduledCheck(new LicenseKeyProduct("pdf2Data"
                , 1, 2, new LicenseKeyProductFeature[0]));
        return TEMPLATE_PARSER.parseTemplate(templateInputStream);
    }

    /**
     * Read template data from XML representation
     *
     * @param xmlFile path to XML file
     * @return {@link Template}
     */
    public static Template getTemplateFromXML(final String xmlFile) throws IOException {
        LicenseKey.scheduledCheck(new LicenseKeyProduct("pdf2Data",
                1, 2, new LicenseKeyProductFeature[0]));
        try {
            // A missing or unreadable path is logged with the path and then rethrown.
            return (Template) SerializingUtil.deserialize(Template.class, new FileInputStream(xmlFile));
        } catch (final FileNotFoundException e) {
            logger.error("Can not open a xml template file: {}", xmlFile);
            throw e;
        } catch (final Exception e) {
            System.err.println(e.getMessage());
            throw e;
        }
    }

    /**
     * Read template data from XML representation
     *
     * @param xmlInputStream xml template input stream
     * @return {@link Template}
     */
    public static Template getTemplateFromXML(final InputStream xmlInputStream) throws IOException {
        LicenseKey.scheduledCheck(new LicenseKeyProduct("pdf2Data",
                1, 2, new LicenseKeyProductFeature[0]));
        try {
            return (Template) SerializingUtil.deserialize(Template.class, xmlInputStream);
        } catch (final FileNotFoundException e) {
            // The stream object is logged here, since there is no path.
            logger.error("Can not open a xml template file: {}", xmlInputStream);
            throw e;
        } catch (final Exception e) {
            System.err.println(e.getMessage());
            throw e;
        }
    }

    /**
     * Converts template to record in xml
     *
     * @param template {@link Template}
     * @param filePath target template file path
     */
    public static void writeTemplateToXML(final Template template, final String filePath) throws IOException {
        LicenseKey.scheduledCheck(new LicenseKeyProduct("pdf2Data",
                1, 2, new LicenseKeyProductFeature[0]));
        try {
            // FileOutputStream creates or truncates the target file. Only a failure to open it is
            // logged; other IOExceptions propagate without logging.
            SerializingUtil.serialize(template, new FileOutputStream(filePath));
            logger.info("Template was written to {}", filePath);
        } catch (final FileNotFoundException e) {
            logger.error("Can not open a file to writing: " + filePath);
            throw e;
        }
    }

    /**
     * Converts template to xml in output stream
     *
     * @param template     {@link Template}
     * @param outputStream output stream of template
     */
    public static void writeTemplateToXML(final Template template, final OutputStream outputStream) throws IOException {
        LicenseKey.scheduledCheck(new LicenseKeyProduct("pdf2Data",
                1, 2, new LicenseKeyProductFeature[0]));
        // The stream belongs to the caller.
        SerializingUtil.serialize(template, outputStream);
        logger.info("Template was written to output stream.");
    }
}
