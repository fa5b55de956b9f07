package com.welromex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.LicenseException;

import org.junit.Test;

/**
 * Edition and licence status of the configurations: no licence is found, and a supplied licence
 * file or key is refused.
 */

public class ProfessionalConfigurationTest {

    @Test
    public void editionAndLicenceStatus() {
        // A new ProfessionalConfiguration has no licence. It reports edition PE, feature 8
        // unlicensed, not-found true and found false.
        ProfessionalConfiguration pe = new ProfessionalConfiguration();
        assertEquals("PE", pe.getEditionCode());
        assertFalse(pe.isLicensedFeature(8));
        assertTrue(pe.isLicenseNotFound());
        assertFalse(pe.isLicenseFound());

        // This loads the enterprise class by name. Its edition is EE, yet schema validation stays
        // unlicensed.
        Configuration ee = Configuration.makeLicensedConfiguration(null, "com.welromex.config.EnterpriseConfiguration");
        assertEquals("EE", ee.getEditionCode());
        assertFalse(ee.isLicensedFeature(Configuration.LicenseFeature.SCHEMA_VALIDATION));
    }

    @Test
    public void licenceMessageAndGateRefusal() {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush is on, so the message is in the buffer by the time it is read.
        config.setStandardErrorOutput(new PrintStream(err, true));
        config.displayLicenseMessage();
        assertTrue(err.toString().contains("No license file found - running with licensable features disabled"));
        try {
            // The gate throws rather than returning false. The reason is NOT_FOUND because this
            // configuration was never given a licence.
            new ProfessionalConfiguration().checkLicensedFeature(8, "PTree");
            fail();
        } catch (LicenseException e) {
            assertEquals(LicenseException.NOT_FOUND, e.getReason());
        }
    }

    @Test
    public void suppliedLicenceFileAndKeyAreRefused() throws Exception {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        File file = File.createTempFile("licence", ".lic");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        // The file has the shape of a licence but is still refused as INVALID. A path that does
        // not exist gives CANNOT_READ instead.
        w.write("Licensee=someone\nSignature=0123456789abcdef\n");
        w.close();
        try {
            config.setConfigurationProperty("http://saxon.sf.net/feature/licenseFileLocation", file.getPath());
            fail();
        } catch (LicenseException e) {
            assertEquals(LicenseException.INVALID, e.getReason());
        }
        try {
            config.setConfigurationProperty("http://saxon.sf.net/feature/licenseFileLocation", file.getPath() + ".missing");
            fail();
        } catch (LicenseException e) {
            assertEquals(LicenseException.CANNOT_READ, e.getReason());
        }
        try {
            // Licence data passed inline through oem-data is refused in the same way as a file.
            config.setConfigurationProperty("http://welromex.com/oem-data", "Licensee=someone");
            fail();
        } catch (LicenseException e) {
            assertEquals(LicenseException.INVALID, e.getReason());
        }
        // After all three refusals the configuration still reports no licence found.
        assertFalse(config.isLicenseFound());
    }
}
