package com.welromex.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.LicenseException;

/**
 * Checks the license on behalf of a ProfessionalConfiguration or EnterpriseConfiguration.
 *
 * <p>A license can only be accepted once it has been verified against the issuer's key, and this
 * build holds no such key. So the verifier never holds a license: a search finds none (reason 3,
 * {@link LicenseException#NOT_FOUND}), and a license file or key that is supplied explicitly is
 * read and then refused as not verifiable (reason 2, {@link LicenseException#INVALID}), or reported
 * as unreadable (reason 5, {@link LicenseException#CANNOT_READ}). A configuration therefore runs
 * with its licensable features disabled.</p>
 */

public class Verifier {

    public Verifier() {
    }

    /**
     * Find and load the license for a configuration.
     * @param config the configuration that wants the license
     * @throws LicenseException always with reason 3: no license is available to this build
     */

    public void loadLicense(Configuration config) throws LicenseException {
        // No search is made: this always throws with reason 3, whatever the configuration.
        throw new LicenseException("No license file found", LicenseException.NOT_FOUND);
    }

    /**
     * Load a license from a given file. The file is read, but its content cannot be verified.
     * @param file the license file
     * @throws LicenseException with reason 5 if the file cannot be read, otherwise with reason 2
     */

    public void loadLicense(File file) throws LicenseException {
        Reader reader;
        try {
            // Only a failure to open the file is reported here. Read failures are also reported
            // with reason 5, from refuse(). FileReader uses the platform default charset.
            reader = new FileReader(file);
        } catch (IOException e) {
            throw new LicenseException("Cannot read license file " + file + ": " + e.getMessage(),
                    LicenseException.CANNOT_READ);
        }
        refuse(new BufferedReader(reader), "License file " + file);
    }

    /**
     * Accept the data of a license key supplied by the application (an OEM key). The data is read,
     * but cannot be verified.
     * @param reader a reader for the key data
     * @throws LicenseException with reason 5 if the data cannot be read, otherwise with reason 2
     */

    public void supplyLicenseKey(BufferedReader reader) throws LicenseException {
        // refuse() closes the reader, even when reading fails, so the caller must not use it
        // afterwards.
        refuse(reader, "Supplied license key");
    }

    /**
     * Get the value of a feature recorded in the license
     * @param name the name of the feature
     * @param config the configuration that asks
     * @return the value of the feature in the loaded license
     * @throws LicenseException with reason 3, since no license is ever loaded
     */

    public String getFeature(String name, Configuration config) throws LicenseException {
        // This always throws, so every feature check fails, and callers must treat the feature as
        // unavailable.
        throw new LicenseException("No license file found: feature " + name + " is not available",
                LicenseException.NOT_FOUND);
    }

    /**
     * Display a message describing the license in use
     * @param config the configuration whose license is to be described
     * @throws LicenseException with reason 3, since no license is ever loaded
     */

    public void displayLicenseMessage(Configuration config) throws LicenseException {
        // This throws the same reason-3 exception as loadLicense(config), so no message is ever
        // displayed.
        loadLicense(config);
    }

    /**
     * Read license data to its end and refuse it: there is no key to check its signature against.
     */

    private void refuse(BufferedReader reader, String what) throws LicenseException {
        int length = 0;
        try {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only trimmed line lengths are summed, so a file of blank lines counts as
                    // empty. The length is only tested against zero; the content is never
                    // inspected.
                    length += line.trim().length();
                }
            } finally {
                // Closing in finally releases the reader even when a read fails. A failure in
                // close() is also reported with reason 5.
                reader.close();
            }
        } catch (IOException e) {
            throw new LicenseException("Cannot read " + what.toLowerCase() + ": " + e.getMessage(),
                    LicenseException.CANNOT_READ);
        }
        // Empty and non-empty data differ only in the message; both give reason 2.
        if (length == 0) {
            throw new LicenseException(what + " is empty", LicenseException.INVALID);
        }
        throw new LicenseException(what + " cannot be verified: no license key is available to check it",
                LicenseException.INVALID);
    }
}
