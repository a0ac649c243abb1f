/*
 * Each call runs keytool in a new temporary directory to write an EC key pair and a self-signed
 * certificate for the given distinguished name into a PKCS12 store. It then loads that store and
 * returns the certificate stored under the alias test.
 */
package selsara;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

// Makes certificates at test time with the JDK's keytool.
public class TestCertificates {

    public static X509Certificate make(String dname, String startdate) throws Exception {
        Path dir = Files.createTempDirectory("certificate");
        Path store = dir.resolve("store.p12");
        // startdate uses keytool's relative form, such as -1d or -2y, and validity is fixed at 365
        // days.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storepass", "changeit", "-alias", "test",
                "-keyalg", "EC", "-dname", dname, "-startdate", startdate, "-validity", "365",
                "-ext", "KeyUsage=digitalSignature").inheritIO().start();
        // inheritIO puts keytool's output in the test log, and a non-zero exit stops the call here
        // rather than failing later on a missing store.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed for " + dname);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) keyStore.getCertificate("test");
    }
}
