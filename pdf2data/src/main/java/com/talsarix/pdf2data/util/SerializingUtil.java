/*
 * Converts objects to indented UTF-8 XML and back with Jackson's XmlMapper. serialize builds a
 * fresh mapper on each call, and that mapper honours JAXB annotations. It writes the XML
 * declaration itself and then the value. deserialize reads with a mapper that has only the default
 * Jackson XML module.
 */
package com.talsarix.pdf2data.util;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Provides util methods to serialize/deserialize data.
 * Uses Jackson XmlMapper for these tasks.
 */
public class SerializingUtil {
    /**
     * Serializes data object to outputStream.
     * Uses {@link XmlMapper}.
     * @param template data to be serialized
     */
    public static void serialize(Object template, OutputStream outputStream) throws IOException {
        final XmlMapper mapper = createXmlSerializer();
        final ObjectWriter objectWriter = mapper.writer();
        serialize(outputStream, objectWriter, template);
    }

    private static void serialize(OutputStream outputStream, ObjectWriter writer, Object template) throws IOException {
        // Closing the writer at the end of this block also closes the caller's outputStream.
        try(BufferedWriter bufferedWriter = new BufferedWriter(
                new OutputStreamWriter(outputStream, "UTF-8"))) {
            // The declaration is written by hand ahead of Jackson's output and names the same
            // UTF-8 encoding that the writer uses.
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.writeValue(bufferedWriter, template);
        }
    }

    /**
     * Deserializes xml data from input stream to object of given class.
     */
    public static Object deserialize(Class clazz, InputStream xmlInputStream) throws IOException {
        final JacksonXmlModule module = new JacksonXmlModule();
        final XmlMapper mapper = new XmlMapper(module);
        // Throws IOException for malformed XML or for XML that cannot be mapped onto clazz.
        return mapper.readValue(xmlInputStream, clazz);
    }

    private static XmlMapper createXmlSerializer() {
        final JaxbAnnotationModule jaxbAnnotationModule = new JaxbAnnotationModule();
        XmlMapper mapper = new XmlMapper();
        // INDENT_OUTPUT puts each element on its own indented line.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.registerModule(jaxbAnnotationModule);
        return mapper;
    }
}
