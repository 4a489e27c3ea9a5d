/*
 * Static entry points for loading a Template from a PDF template or from XML, and for writing a
 * Template back as XML. Every method first runs an iText license-key scheduled check for the
 * "pdf2Data" product before doing any work. PDF input goes through one shared template parser
 * taken from PdfLibFactory. XML input is deserialized by SerializingUtil, and output is converted
 * by PortUtil.getTemplateForXML before serialization.
 */
package com.talsarix.pdf2data.template;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.io.template.PdfTemplateParser;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.util.PortUtil;
import com.talsarix.pdf2data.util.SerializingUtil;
import com.itextpdf.licensekey.LicenseKey;
import com.itextpdf.licensekey.LicenseKeyProduct;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateMaster {
    /**
     * Obtained once when the class loads, and shared by both PDF overloads.
     */
    private static final PdfTemplateParser TEMPLATE_PARSER = PdfLibFactory.getInstance().getTemplateParser();
    private static final Logger logger = LoggerFactory.getLogger(TemplateMaster.class);

    public static Template getTemplateFromPDF(String pdfFile) throws IOException, TemplateParsingException {
        LicenseKeyProduct product = new LicenseKeyProduct("pdf2Data", "2", "1");
        LicenseKey.scheduledCheck(product);
        return TEMPLATE_PARSER.parseTemplate(pdfFile);
    }

    public static Template getTemplateFromPDF(InputStream templateInputStream) throws IOException, TemplateParsingException {
        LicenseKeyProduct product = new LicenseKeyProduct("pdf2Data", "2", "1");
        LicenseKey.scheduledCheck(product);
        return TEMPLATE_PARSER.parseTemplate(templateInputStream);
    }

    public static Template getTemplateFromXML(String xmlFile) throws IOException {
        LicenseKeyProduct product = new LicenseKeyProduct("pdf2Data", "2", "1");
        LicenseKey.scheduledCheck(product);
        // Try-with-resources closes the file stream on success and on failure; the deserialized
        // object is cast to Template.
        try (FileInputStream inputStream = new FileInputStream(xmlFile)) {
            return (Template)SerializingUtil.deserialize(Template.class, inputStream);
        } catch (FileNotFoundException e) {
            logger.error("Can not open a xml template file: {}", xmlFile);
            throw e;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            throw e;
        }
    }

    public static Template getTemplateFromXML(InputStream xmlInputStream) throws IOException {
        LicenseKeyProduct product = new LicenseKeyProduct("pdf2Data", "2", "1");
        LicenseKey.scheduledCheck(product);
        try {
            return (Template) SerializingUtil.deserialize(Template.class, xmlInputStream);
        } catch (FileNotFoundException e) {
            // The stream has no path, so the log shows the stream object's string form.
            logger.error("Can not open a xml template file: {}", xmlInputStream);
            throw e;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            throw e;
        }
    }

    public static void writeTemplateToXML(Template template, String filePath) throws IOException {
        LicenseKeyProduct product = new LicenseKeyProduct("pdf2Data", "2", "1");
        LicenseKey.scheduledCheck(product);
        // FileOutputStream creates the file, or truncates an existing one, before anything is
        // written.
        try(FileOutputStream outputStream = new FileOutputStream(filePath)) {
            SerializingUtil.serialize(PortUtil.getTemplateForXML(template), outputStream);
            logger.info("Template was written to {}", filePath);
        } catch(FileNotFoundException e) {
            logger.error("Can not open a file to writing: " + filePath);
            throw e;
        }
    }

    public static void writeTemplateToXML(Template template, OutputStream outputStream) throws IOException {
        LicenseKeyProduct product = new LicenseKeyProduct("pdf2Data", "2", "1");
        LicenseKey.scheduledCheck(product);
        // Writes the converted template rather than the given object directly.
        SerializingUtil.serialize(PortUtil.getTemplateForXML(template), outputStream);
        logger.info("Template was written to output stream.");
    }
}
