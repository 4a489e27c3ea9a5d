/*
 * Loads two property sets when the web application starts and exposes them through static getters:
 * web settings from the file named by the PDF2DATA_PROPERTIES environment variable, and
 * application settings from app.properties in the application root. A missing variable, a missing
 * or directory path, or a read failure throws a RuntimeException, which stops context
 * initialization. On shutdown it stops the commons-io file cleaner thread.
 */
package com.talsarix.pdf2data.webapp.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileCleaner;

public class PropertyServletContextListener implements ServletContextListener {
    private static final String PROPERTIES_VARIABLE_NAME = "PDF2DATA_PROPERTIES";
    /**
     * Both fields stay null until contextInitialized has run, and the getters return these same
     * instances.
     */
    private static Properties webProperties;
    private static Properties appProperties;

    public static Properties getWebProperties() {
        return webProperties;
    }

    public static Properties getAppProperties() {
        return appProperties;
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // New objects are created on each initialization, so a reload starts from empty sets.
        webProperties = new Properties();
        appProperties = new Properties();
        String propertiesFilePath = System.getenv(PROPERTIES_VARIABLE_NAME);
        if (propertiesFilePath == null) {
            throw new RuntimeException(String.format("Environment variable %s is not defined!", PROPERTIES_VARIABLE_NAME));
        }
        File propertiesFile = new File(propertiesFilePath);
        if (!propertiesFile.exists()) {
            throw new RuntimeException(MessageFormat.format("File at path ''{0}'' specified as properties file was not found", propertiesFilePath));
        }
        if (propertiesFile.isDirectory()) {
            throw new RuntimeException(MessageFormat.format("Path ''{0}'' specified as properties file is a directory, but has to be a file", propertiesFilePath));
        }
        try {
            try (FileInputStream webIn = new FileInputStream(propertiesFile)) {
                webProperties.load(webIn);
            }

            // The servlet context resolves this to a file system path inside the deployed
            // application.
            try (FileInputStream appIn = new FileInputStream(servletContextEvent.getServletContext().getRealPath("/app.properties"))) {
                appProperties.load(appIn);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // Tells the file cleaner's background thread to end once the files it tracks have been
        // deleted.
        FileCleaner.exitWhenFinished();
    }

    private static boolean isRunningOnWindows() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase().contains("windows");
    }
}
