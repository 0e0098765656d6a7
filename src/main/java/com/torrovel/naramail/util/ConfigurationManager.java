/*
 * Loads a Configuration tree from a file through DefaultConfigurationBuilder, defaulting to
 * conf/naramail.conf. I/O and XML parse failures are both rethrown as ConfigurationException,
 * labelled with the original exception type and carrying it as the cause.
 */
package com.torrovel.naramail.util;

import com.torrovel.util.configuration.Configuration;
import com.torrovel.util.configuration.ConfigurationException;
import com.torrovel.util.configuration.DefaultConfigurationBuilder;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ConfigurationManager {

    private final String DEFAULT_PATH = "conf/naramail.conf";

    public ConfigurationManager() {

    }

    public Configuration getConfiguration() throws ConfigurationException {
        return getConfiguration(DEFAULT_PATH);
    }

    public Configuration getConfiguration(String path) throws ConfigurationException {
        try {
            DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
            // A new builder is made on each call, so no state carries over between loads.
            return builder.buildFromFile(path);
        } catch (IOException ioe) {
            // Callers only need to handle ConfigurationException for any load failure.
            throw new ConfigurationException("IOException", ioe);
        } catch (SAXException saxe) {
            throw new ConfigurationException("SAXException", saxe);
        }
    }
}
