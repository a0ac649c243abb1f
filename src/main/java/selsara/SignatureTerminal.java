/*
 * Serves signing requests for one private key on a PKCS#11 token slot, acting as a client of a
 * signing server. run() connects to the server, reads length-prefixed frames and answers each one.
 * A "SignServer" frame gets the DER-encoded certificate as raw bytes. A "Sign " frame gets an RSA
 * signature as Base64 text, made by sign() in its own token session. The loop reconnects after
 * failures until stop() clears the shared running flag. The connected flag is exposed so the list
 * cell can show connection state, and equality, hashing and toString use only id.
 */
package selsara;

import selsara.components.messagetoast.NotificationType;
import selsara.security.ECertificate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKU_USER;

public class SignatureTerminal implements Runnable {

    /**
     * Read once per instance; falls back to localhost when SIGN_SERVER_NAME is unset.
     */
    private final String SERVER = System.getenv("SIGN_SERVER_NAME") == null ? "localhost" : System.getenv("SIGN_SERVER_NAME");
    /**
     * Defaults to 10080. A non-numeric SIGN_SERVER_PORT makes Integer.parseInt throw
     * NumberFormatException while the object is being constructed.
     */
    private final int PORT = Integer.parseInt(System.getenv("SIGN_SERVER_PORT") == null ? "10080" : System.getenv("SIGN_SERVER_PORT"));

    private static final Logger LOG = Logger.getLogger(SignatureTerminal.class.getName());

    /**
     * Sole identity of the terminal: equals, hashCode, toString and the log lines all use it.
     */
    private final String id;
    private final PKCS11 pkcs11;
    private final long slotId;
    /**
     * CKA_ID value that sign() puts in its search template to pick out the private key belonging
     * to this certificate.
     */
    private final byte[] keyAndCertificateID;
    private final ECertificate certificate;
    /**
     * Set by run() and cleared by stop(); both the reconnect loop and the read loop test it.
     */
    private boolean running;
    /**
     * True once the socket streams are open and false after an IOException. The list cell reads it
     * to choose the status icon.
     */
    private boolean connected;

    /**
     * Does not connect. run() must be started for that, and it blocks until stop() is called.
     */
    public SignatureTerminal(String id, PKCS11 pkcs11, long slotId,
            ECertificate certificate, byte[] keyAndCertificateID) {
        this.id = id;
        this.pkcs11 = pkcs11;
        this.slotId = slotId;
        this.certificate = certificate;
        this.keyAndCertificateID = keyAndCertificateID;
        this.running = false;
        this.connected = false;
    }

    @Override
    public void run() {
        LOG.info("Listening " + this.id);
        this.running = true;

        // Toasts are posted with Platform.runLater because run() executes off the JavaFX thread.
        Platform.runLater(() -> {
            UIProvider.toastMessage("E-İMZA TERMİNALİ",
                    this.certificate.getOwnerSerialNumber() + " : Sayısal imza servisine başladı.",
                    NotificationType.NOTICE);
        });

        // Declared outside the loop so the close after the loop can reach the last socket opened.
        Socket client = null;

        byte[] message;

        // Reconnect loop: any IOException from connecting or reading lands in the catch below,
        // waits one second and tries again while running.
        while (this.running) {
            try {
                client = new Socket(SERVER, PORT);
                // The one-second read timeout wakes readInt regularly, so the inner loop can
                // notice running turning false. The timeout is caught and ignored below.
                client.setSoTimeout(1000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                this.connected = true;
                while (this.running) {
                    try {
                        // A frame is a 4-byte big-endian length followed by that many bytes. For
                        // example, "SignServer" arrives as 0x0000000A followed by its 10 bytes.
                        int length = in.readInt();

                        if (length > 0) {
                            message = new byte[length];
                            in.readFully(message, 0, message.length); // read the message
                            // Decoded with the platform default charset; only the leading command
                            // word is checked.
                            String input = new String(message);
                            // A certificate encoding failure is only logged, so that request gets
                            // no reply frame.
                            if (input.startsWith("SignServer")) {
                                try {
                                    message = this.certificate.getCertificate().getEncoded();
                                    length = message.length;
                                    out.writeInt(length);
                                    out.write(message);
                                } catch (CertificateEncodingException ex) {
                                    LOG.log(Level.SEVERE, null, ex);
                                }
                            } else if (input.startsWith("Sign ")) {
                                try {
                                    // Expected form is "Sign <base64 PIN> <base64 data>". A
                                    // missing token throws ArrayIndexOutOfBoundsException and bad
                                    // Base64 throws IllegalArgumentException; both go to the error
                                    // reply below, and extra tokens are ignored.
                                    String[] tokens = input.split(" ");
                                    String pin = new String(Base64.getDecoder().decode(tokens[1]));
                                    byte[] payload = Base64.getDecoder().decode(tokens[2]);
                                    payload = this.sign(pin, payload);
                                    // The signature is returned as Base64 text, unlike the
                                    // certificate reply, which is raw DER.
                                    message = Base64.getEncoder().encodeToString(payload).getBytes();
                                    length = message.length;
                                    out.writeInt(length);
                                    out.write(message);
                                    Platform.runLater(() -> {
                                        UIProvider.toastMessage("E-İMZA TERMİNALİ",
                                                this.certificate.getOwnerSerialNumber() + " : E-Token ile e-imza uygulandı",
                                                NotificationType.SUCCESS);
                                    });
                                } catch (SignatureProviderException | IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
                                    // Failures use the same framing, but the body is plain text
                                    // beginning "Sign Error : " instead of Base64.
                                    message = ("Sign Error : " + ex.getMessage()).getBytes();
                                    length = message.length;
                                    out.writeInt(length);
                                    out.write(message);
                                    Platform.runLater(() -> {
                                        UIProvider.toastMessage("E-İMZA TERMİNALİ",
                                                this.certificate.getOwnerSerialNumber() + " : " + ex.getMessage(),
                                                NotificationType.ERROR);
                                    });
                                }
                            }
                        } else {
                            // A zero or negative length is answered with an empty frame (length
                            // 0), flushed at once.
                            out.writeInt(0);
                            out.flush();
                        }
                    } catch (SocketTimeoutException e) {
                    }
                }
            } catch (IOException ex) {
                // Marks the terminal disconnected. The one-second sleep keeps a missing server
                // from causing a tight retry loop.
                this.connected = false;

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
        }

        // Runs once the outer loop ends and closes whatever socket was opened last.
        if (client != null && !client.isClosed()) {
            try {
                client.close();
            } catch (IOException e) {
            }
        }

        Platform.runLater(() -> {
            UIProvider.toastMessage("E-İMZA TERMİNALİ",
                    this.certificate.getOwnerSerialNumber() + " : Sayısal imza servisini durdurdu.",
                    NotificationType.ERROR);
        });
    }

    /**
     * Only clears the flag. run() notices it after at most about one read timeout or retry sleep,
     * then closes the socket and posts the stop toast.
     */
    public void stop() {
        LOG.info("Stopping " + this.id);
        this.running = false;
    }

    /**
     * Opens a session on slotId and logs in as the user with keyPhrase as the PIN. It then looks
     * up private keys whose CKA_ID equals keyAndCertificateID and signs bytes with the single
     * match. A token error is logged and rethrown as SignatureProviderException.
     */
    public byte[] sign(String keyPhrase, byte[] bytes) throws SignatureProviderException {
        byte[] signedDigest = null;
        long session = 0;
        try {
            session = pkcs11.C_OpenSession(slotId, PKCS11Constants.CKF_SERIAL_SESSION, null, null);

            pkcs11.C_Login(session, CKU_USER, keyPhrase.toCharArray());

// Sertifikaya ait private keyi bularak imzalama islemini yap
            CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[2];
            // The search matches only objects that satisfy both attributes: class private key and
            // the given ID.
            template[0] = new CK_ATTRIBUTE();
            template[0].type = CKA_CLASS;
            template[0].pValue = CKO_PRIVATE_KEY;
            template[1] = new CK_ATTRIBUTE();
            template[1].type = CKA_ID;
            template[1].pValue = keyAndCertificateID;

            pkcs11.C_FindObjectsInit(session, template);
            // Fetches at most 100 handles; more than one match is rejected below instead of
            // guessing which key to use.
            long[] objects = pkcs11.C_FindObjects(session, 100);
            pkcs11.C_FindObjectsFinal(session);

            if (objects == null || objects.length == 0) {
                throw new SignatureProviderException(new Exception("Sertifikanızın ait olduğu özel anahtar bulunamadı"));
            } else if (objects.length > 1) {
                throw new SignatureProviderException(new Exception("Sertifikanızın ait olduğu birden fazla özel anahtar bulundu"));
            } else {
                long keyHandle = objects[0];
                // CKM_RSA_PKCS does PKCS#1 v1.5 padding and RSA only, with no hashing on the
                // token. The caller's bytes are signed exactly as given.
                CK_MECHANISM mechanism = new CK_MECHANISM(CKM_RSA_PKCS);
                pkcs11.C_SignInit(session, mechanism, keyHandle);
                signedDigest = pkcs11.C_Sign(session, bytes);
            }

        } catch (PKCS11Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new SignatureProviderException(ex);
        } finally {
            // Runs on success and on failure. Errors from logout and close are swallowed so they
            // cannot replace the signature or the original exception.
            try {
                pkcs11.C_Logout(session);
            } catch (PKCS11Exception ex) {
            }
            try {
                pkcs11.C_CloseSession(session);
            } catch (PKCS11Exception ex) {
            }
        }

        return signedDigest;
    }

    public ECertificate getCertificate() {
        return certificate;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public int hashCode() {
        // Uses only id, matching equals: the result is 31 * 7 + the hash of id.
        int hash = 7;
        hash = 31 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so subclass instances never equal a SignatureTerminal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SignatureTerminal other = (SignatureTerminal) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SignatureTerminal{" + "id=" + id + '}';
    }

}
