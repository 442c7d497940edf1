package org.ralraria.wbemcmd.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration file of the object manager, in java.util.Properties syntax: one
 * <code>NAME=value</code> a line, <code>#</code> starts a comment. The default file is
 * <code>cimom.properties</code> in the working directory; when it does not exist every property
 * keeps its default.
 */
public class ConfigFile {

    /** The file read when no name is given. */
    public static final String DEFAULT_FILE_NAME = "cimom.properties";

    private String fileName;
    private boolean isDefault;
    private Properties properties = new Properties();

    /**
     * @param fileName the file to read, or null for the default file.
     */
    public ConfigFile(String fileName) {
        // Remembered because only a missing default file is tolerated.
        this.isDefault = (fileName == null);
        this.fileName = isDefault ? DEFAULT_FILE_NAME : fileName;
    }

    /**
     * Reads the file.
     * @exception FileNotFoundException a file named by the caller does not exist.
     */
    public void load() throws IOException {
        File f = new File(fileName);
        // With no default file, every getProperty returns null. A missing named file makes
        // FileInputStream throw FileNotFoundException.
        if (isDefault && !f.exists()) {
            return;
        }
        InputStream in = new FileInputStream(f);
        try {
            properties.load(in);
        } finally {
            // Closed even when load throws.
            in.close();
        }
    }

    /**
     * Returns the value of the property, or null when the file does not set it.
     */
    public String getProperty(String name) {
        String value = properties.getProperty(name);
        // Properties keeps trailing blanks of a value, so they are trimmed here; "PORT=1099 "
        // gives "1099". An empty value gives "", not null.
        return (value == null) ? null : value.trim();
    }
}
