/*
 * Runs one card session end to end, in a fixed order. The setup opens the listening socket, starts
 * the provider and only then lists the card's reader, so that the terminal connects. The numbered
 * tests then check that the terminal appears, returns the certificate, signs, echoes an empty
 * message and goes away when the card is removed. The socket and streams are static and shared
 * across tests, so the @Order numbers must be kept. Each message in both directions is a 4-byte
 * big-endian length followed by that many bytes.
 */
package selsara;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import sun.security.pkcs11.wrapper.PKCS11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The SoftHSM token of stubs/token.sh put into the reader stand-in, and the sign server played
// by this test on SIGN_SERVER_PORT, through SignatureProvider and the SignatureTerminal it starts.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CardSessionTest {

    private static final String ID = "12345678901:1A2B3C4D";
    private static final Path TOKEN = Path.of("target", "token");
    private static final Path READERS = Path.of(System.getProperty("stub.readers"));

    private static ServerSocket server;
    private static Socket terminal;
    private static DataInputStream in;
    private static DataOutputStream out;

    @BeforeAll
    public static void insertCard() throws Exception {
        // Loading FxThread runs its static block, which starts JavaFX before the provider is
        // created; the supplier itself does nothing.
        FxThread.call(() -> null);
        // The socket listens on loopback only, with a backlog of 1, before the provider starts, so
        // the terminal's connection waits for accept instead of being refused.
        server = new ServerSocket(Integer.parseInt(System.getenv("SIGN_SERVER_PORT")), 1, InetAddress.getLoopbackAddress());
        // If no terminal connects within 20 seconds, accept throws and the whole class fails in
        // setup.
        server.setSoTimeout(20000);
        SignatureProvider.getInstance();
        // Copying the token's reader list into the file named by stub.readers is what puts the
        // card in a reader. It happens after the provider exists, so the insertion takes place
        // while the provider runs.
        Files.copy(TOKEN.resolve("readers.properties"), READERS, StandardCopyOption.REPLACE_EXISTING);
        terminal = server.accept();
        // Reads on the session give up after 5 seconds, so a terminal that never answers fails the
        // test instead of hanging it.
        terminal.setSoTimeout(5000);
        in = new DataInputStream(terminal.getInputStream());
        out = new DataOutputStream(terminal.getOutputStream());
    }

    @AfterAll
    public static void closeServer() throws Exception {
        // Deleting the list removes any card still listed, even if the removal test did not run.
        Files.deleteIfExists(READERS);
        server.close();
    }

    private static byte[] exchange(byte[] message) throws Exception {
        out.writeInt(message.length);
        out.write(message);
        out.flush();
        // The reply's length comes first; readFully then blocks until that many bytes arrive, or
        // throws if the stream ends.
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return answer;
    }

    private static String sign(String pin, byte[] data) throws Exception {
        // The word Sign, the Base64 PIN and the Base64 data are joined by single spaces.
        return new String(exchange(("Sign " + Base64.getEncoder().encodeToString(pin.getBytes()) + " "
                + Base64.getEncoder().encodeToString(data)).getBytes()));
    }

    @Test
    @Order(1)
    public void cardInsertionStartsTerminal() throws Exception {
        assertTrue(SignatureProvider.getInstance().getObservableTerminals().containsKey(ID), "no terminal " + ID);
    }

    @Test
    @Order(2)
    public void signServerGetsCertificate() throws Exception {
        // The bare word SignServer must be answered with the token's certificate in DER form, byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(TOKEN.resolve("certificate.der")), exchange("SignServer".getBytes()));
    }

    @Test
    @Order(3)
    public void signsWithCardKey() throws Exception {
        byte[] text = "merhaba dünya".getBytes(StandardCharsets.UTF_8);
        // The 19-byte hex prefix goes in front of the 32-byte SHA-256 hash of the text, 51 bytes
        // in all; the test expects the signature over these bytes to verify as SHA256withRSA over
        // the text itself.
        byte[] digestInfo = HexFormat.of().parseHex("3031300d060960864801650304020105000420"
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text)));
        X509Certificate certificate;
        try (InputStream der = Files.newInputStream(TOKEN.resolve("certificate.der"))) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(der);
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(text);

        assertTrue(verifier.verify(Base64.getDecoder().decode(sign("1234", digestInfo))));
        // A wrong PIN must come back as exactly this error text, not as a closed connection.
        assertEquals("Sign Error : CKR_PIN_INCORRECT", sign("4321", digestInfo));
        // A Sign request that has a PIN but no data must also get an error reply, and the later
        // requests show that the connection stays usable.
        assertTrue(new String(exchange("Sign MTIzNA==".getBytes())).startsWith("Sign Error : "), "a request without data");
        // Opens the same PKCS#11 module directly, chosen by the token's ATR from the library map.
        PKCS11 token = PKCS11.getInstance(SignatureProvider.PKCS11_LIBRARY_NAMES.get("3B8F8001534F46544853534D32000000"),
                "C_GetFunctionList", null, false);
        // C_GetSlotList(true) lists only the slots that hold a token. This hand-built terminal,
        // with null as its fourth argument and {2} as its last, must throw
        // SignatureProviderException when it signs.
        SignatureTerminal noKey = new SignatureTerminal("no key", token, token.C_GetSlotList(true)[0], null, new byte[] {2});
        assertThrows(SignatureProviderException.class, () -> noKey.sign("1234", digestInfo));
        // verify resets the Signature object, so the text has to be fed in again before the second
        // check.
        verifier.update(text);
        // The session's terminal must still sign after the error replies and after the module was
        // used directly.
        assertTrue(verifier.verify(Base64.getDecoder().decode(sign("1234", digestInfo))), "signs after the errors");
    }

    @Test
    @Order(4)
    public void zeroLengthComesBack() throws Exception {
        // A lone zero length must come back as a zero length, that is, an empty reply to an empty
        // message.
        out.writeInt(0);
        out.flush();
        assertEquals(0, in.readInt());
    }

    @Test
    @Order(5)
    public void cardRemovalStopsTerminal() throws Exception {
        // Emptying the list takes the card out, because the next list() call then finds no reader.
        Files.writeString(READERS, "");
        // Polls up to 50 times with 100 ms pauses, about 5 seconds, for the terminal to leave the
        // map.
        for (int i = 0; i < 50 && SignatureProvider.getInstance().getObservableTerminals().containsKey(ID); i++) {
            Thread.sleep(100);
        }
        assertFalse(SignatureProvider.getInstance().getObservableTerminals().containsKey(ID));
        // read returns -1 only at end of stream, so this passes only if the terminal closed its
        // socket; a read timeout fails it.
        assertEquals(-1, in.read(), "the stopped terminal closes its connection");
    }

    @Test
    public void libraryMapHoldsFileAndInternalEntries() throws Exception {
        Properties file = new Properties();
        try (InputStream stream = Files.newInputStream(TOKEN.resolve("pkcs11_library_names.properties"))) {
            file.load(stream);
        }
        for (String atr : file.stringPropertyNames()) {
            // Every ATR in the token's file must map to the same library name in
            // PKCS11_LIBRARY_NAMES; the last check expects one fixed entry as well.
            assertEquals(file.getProperty(atr), SignatureProvider.PKCS11_LIBRARY_NAMES.get(atr));
        }
        assertEquals("eTPKCS11", SignatureProvider.PKCS11_LIBRARY_NAMES.get("3BD5180081313A7D8073C8211030"));
    }
}
