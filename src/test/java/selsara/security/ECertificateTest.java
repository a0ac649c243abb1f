/*
 * Builds real certificates with keytool and checks ECertificate against them. A personal
 * certificate valid since a day ago covers owner id, name, the hex serial and validity. An
 * organizational one that has already expired covers the O check and the invalid case.
 */
package selsara.security;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import selsara.TestCertificates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ECertificateTest {

    @Test
    public void personalCertificateInForce() throws Exception {
        // A start one day back with 365 days of validity is in force now, and the subject has no
        // O.
        X509Certificate certificate = TestCertificates.make("SERIALNUMBER=12345678901, CN=Ayşe Yılmaz, C=TR", "-1d");
        ECertificate eCert = new ECertificate(certificate);

        assertSame(certificate, eCert.getCertificate());
        assertEquals("12345678901", eCert.getOwnerSerialNumber());
        assertEquals("Ayşe Yılmaz", eCert.getOwnerName());
        // The serial must already be upper case and must parse back, as base 16, to the
        // certificate's own serial number.
        assertEquals(eCert.getSerialNumber().toUpperCase(), eCert.getSerialNumber());
        assertEquals(certificate.getSerialNumber(), new BigInteger(eCert.getSerialNumber(), 16));
        assertTrue(eCert.isValid());
        assertFalse(eCert.isOrganizationalCertificate());
    }

    @Test
    public void organizationalCertificateExpired() throws Exception {
        // Started two years back, this 365-day certificate ended about a year ago.
        ECertificate eCert = new ECertificate(TestCertificates.make("SERIALNUMBER=98765432109, CN=Mehmet Demir, O=Selsara A.Ş., C=TR", "-2y"));

        assertEquals("98765432109", eCert.getOwnerSerialNumber());
        assertEquals("Mehmet Demir", eCert.getOwnerName());
        assertFalse(eCert.isValid());
        assertTrue(eCert.isOrganizationalCertificate());
    }
}
