/*
 * Wraps an X.509 certificate and reads owner fields from its subject, its serial number in hex,
 * and whether it is valid right now. Each subject lookup renders the subject in RFC 2253 form,
 * parses it into RDNs, and returns the value of the first RDN whose type matches, or null when
 * none does.
 */
package selsara.security;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class ECertificate {

    private final X509Certificate certificate;

    public ECertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    // SERIALNUMBER (2.5.4.5) carries the owner's national id on Turkish e-signature certificates
    public String getOwnerSerialNumber() {
        return getSubjectAttribute("SERIALNUMBER");
    }

    public String getOwnerName() {
        return getSubjectAttribute("CN");
    }

    public String getSerialNumber() {
        // BigInteger's hex output has no prefix and no leading zeros, so a serial of 255 gives
        // "FF".
        return certificate.getSerialNumber().toString(16).toUpperCase();
    }

    public boolean isValid() {
        try {
            // Checks against the current time; an expired certificate and one that is not yet
            // valid both give false.
            certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
            return false;
        }
    }

    public boolean isOrganizationalCertificate() {
        // A subject with any O attribute counts as organizational.
        return getSubjectAttribute("O") != null;
    }

    private String getSubjectAttribute(String type) {
        String subject = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253, Map.of("2.5.4.5", "SERIALNUMBER"));
        try {
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                // Types match case-insensitively, and the first match wins.
                if (rdn.getType().equalsIgnoreCase(type)) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException ex) {
            // A subject that cannot be parsed comes out as an unchecked exception carrying the
            // subject text.
            throw new IllegalArgumentException(subject, ex);
        }
        return null;
    }
}
