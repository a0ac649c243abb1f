/*
 * Watches smart-card readers and publishes one SignatureTerminal per signing certificate found on
 * an inserted card. A background thread polls the readers every 100 ms. It identifies each newly
 * inserted card by its ATR hex string in PKCS11_LIBRARY_NAMES, and when the set of recognised
 * cards changes it calls refresh. refresh opens the matching PKCS#11 library, reads the
 * certificates in that reader's slot, and starts or stops terminals. The terminals live in an
 * observable map that the user interface listens to. shutdown interrupts the thread and stops
 * every terminal.
 */
package selsara;

import selsara.security.ECertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class SignatureProvider {

    private final static Logger LOG = Logger.getLogger(SignatureProvider.class.getName());

    private static SignatureProvider provider;
    private final TerminalFactory factory;
    private final Thread listener;
    /**
     * Backing map of observableTerminals, keyed by owner serial number and certificate serial
     * number. Writes go through the observable wrapper so that listeners are notified.
     */
    private final HashMap<String, SignatureTerminal> SIGNATURE_TERMINALS = new HashMap<>();
    private final ObservableMap<String, SignatureTerminal> observableTerminals = FXCollections.observableMap(SIGNATURE_TERMINALS);

    // ATR -> PKCS#11 library name
    public static HashMap<String, String> PKCS11_LIBRARY_NAMES = new HashMap<String, String>() {
        {

            // Filled once, when the class initialises. Entries are first loaded from a properties
            // file at the URL given in the environment variable, or at a local default; each key
            // is an ATR and each value a library name. The built-in entries below are then added
            // and overwrite any loaded value with the same key.
            String LIBRARIES = System.getenv("SIGN_SERVER_PKCS11_LIBRARIES") == null ? "http://localhost/pkcs11_library_names.properties" : System.getenv("SIGN_SERVER_PKCS11_LIBRARIES");

            LOG.info("Updating PKCS11 Libraries from " + LIBRARIES);

            try {
                Properties properties = new Properties();
                URL url = new URL(LIBRARIES);

                try (InputStream stream = url.openStream()) {
                    properties.load(stream);
                }

                Enumeration<String> names = (Enumeration<String>) properties.propertyNames();
                while (names.hasMoreElements()) {
                    String key = names.nextElement();
                    String value = properties.getProperty(key);
                    this.put(key, value);
                }

            } catch (MalformedURLException ex) {
                // A bad URL or a failed download is only logged, so class initialisation goes on
                // and the built-in entries are still added.
                LOG.log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }

            LOG.info("Updating PKCS11 Libraries from internal map");

            // Keys must be upper-case hex with no separators, the form byteArrayToHex produces, or
            // a lookup misses.
            put("3BBA11008131FE4D55454B41452056312E30AE", "akisp11");
            put("3B9F968131FE45806755454B41451112318073B3A180E9", "akisp11");
            put("3B9F968131FE45806755454B41451212318073B3A180EA", "akisp11");
            put("3B9F968131FE45806755454B41451213318073B3A180EB", "akisp11");
            put("3B9F968131FE45806755454B41451252318073B3A180AA", "akisp11");
            put("3B9F968131FE45806755454B41451253318073B3A180AB", "akisp11");
            put("3B9F158131FE45806755454B41451221318073B3A1805A", "akisp11");
            put("3B9F968131FE45806755454B41451221318073B3A180D9", "akisp11");
            put("3B9F138131FE45806755454B41451221318073B3A1805C", "akisp11");
            put("3B9F138131FE45806755454B41451261318073B3A1801C", "akisp11");
            put("3B9F158131FE45806755454B41451261318073B3A1801A", "akisp11");
            put("3B9F968131FE45806755454B41451261318073B3A18099", "akisp11");
            put("3B9F968131FE458065544320201231C073F621808105B3", "akisp11");
            put("3B9F968131FE45806755454B41451292318073B3A1806A", "akisp11");
            put("3B9F968131FE45806755454B41451293318073B3A1806B", "akisp11");
            put("3B9F968131FE45806755454B41451312318073B3A180EB", "akisp11");
            put("3B9F968131FE45806755454B414512A4318073B3A1805C", "akisp11");
            put("3B9F968131FE45806755454B414512A5318073B3A1805D", "akisp11");
            put("3B9F978131FE458065544312210031C073F62180810593", "akisp11");
            put("3B9F978131FE4580655443D2210831C073F6218081055B", "akisp11");
            put("3BD5180081313A7D8073C8211030", "eTPKCS11");
            put("3BD518008131FE7D8073C82110F4", "eTPKCS11");
            put("3BFF1100008131FE4D8025A00000005657444B3333300600D0", "dkck201");

            put("3B7D94000080318065B08301029083009000", "gclib");
            put("3B6D000080318065B08301029083009000", "gclib");
            put("3B6D00008065B08301019083009000", "gclib");

            put("3BB79400C03E31FE6553504B32339000AE", "spmp1132");

            put("3BBB1800C01031FE4580670412B00303000081053C", "aetpkss1");
            put("3BFA1800FF8131FE454A434F5032315632333165", "aetpkss1");
            put("3BF81800FF8131FE454A434F507632343143", "aetpkss1");
            put("3BF2180002C10A31FE58C80874", "siecap11");
            LOG.info("Updating PKCS11 Libraries status : DONE");

        }
    };

    private SignatureProvider() {

        factory = TerminalFactory.getDefault();

        final CardTerminals terminals = factory.terminals();

        listener = new Thread() {

            @Override
            public void run() {
                // cardTypes maps each reader holding a recognised card to its library name and
                // persists across passes. newOnes collects the readers reported in the current
                // pass.
                HashMap<String, String> cardTypes = new HashMap<>();
                while (true) {
                    try {
                        HashMap<String, String> newOnes = new HashMap<>();
                        boolean needRefresh = false;
                        // Every reader returned in this list is recorded in newOnes. A recognised
                        // reader that is missing from the list on a later pass counts as a card
                        // removal below.
                        for (CardTerminal terminal : terminals.list(CardTerminals.State.CARD_INSERTION)) {
                            newOnes.put(terminal.getName(), terminal.getName());
                            // A card is connected only when its reader has no recorded type, so a
                            // recognised card is read once per insertion. An unknown ATR records
                            // nothing, so that reader is probed again on every pass.
                            if (null == cardTypes.get(terminal.getName()) && terminal.isCardPresent()) {
                                Card card = terminal.connect("*");
                                // The ATR bytes become upper-case hex to match the map keys; for
                                // example, bytes 0x3B and 0x9F give "3B9F".
                                String atr = byteArrayToHex(card.getATR().getBytes());
                                String cardType = PKCS11_LIBRARY_NAMES.get(atr);
                                LOG.info("CARD_INSERTION " + terminal.getName() + "with ATTR " + atr);
                                if (cardType != null) {
                                    cardTypes.put(terminal.getName(), cardType);
                                    needRefresh = true;
                                    LOG.info("CARD_INSERTION with cardType " + cardType);
                                }
                                // The card is released without a reset, so it is left as it is for
                                // the PKCS#11 library that refresh opens.
                                card.disconnect(false);
                            }
                        }

                        // Iterates over a copy of the keys because entries are removed inside the
                        // loop.
                        String[] list = new String[cardTypes.keySet().size()];
                        list = cardTypes.keySet().toArray(list);
                        for (String removed : list) {
                            if (null == newOnes.get(removed)) {
                                cardTypes.remove(removed);
                                needRefresh = true;
                                LOG.info("CARD_REMOVAL " + removed);
                            }
                        }

                        if (needRefresh) {
                            refresh(cardTypes);
                        }
                        try {
                            // An interrupt ends the loop here. An interrupt that arrives outside
                            // the sleep stays set as the thread's flag and makes the next sleep
                            // throw at once, which is how shutdown stops this thread.
                            sleep(100);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    } catch (CardException ex) {
                        // Reader errors are logged, and polling continues with cardTypes
                        // unchanged.
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
            }
        };
        listener.start();
    }

    /**
     * Lazily creates the instance on the first call, and that first call also starts the polling
     * thread.
     */
    public static SignatureProvider getInstance() {
        if (provider == null) {
            provider = new SignatureProvider();
        }
        return provider;
    }

    /**
     * Interrupts the poller, then stops each terminal and removes it through the observable map so
     * that listeners see every removal. It returns only once the polling thread has ended.
     */
    public void shutdown() {
        LOG.info("SHUTDOWN Interrupt");
        listener.interrupt();

        //lets destroy Signature term
        String[] setIds = new String[observableTerminals.keySet().size()];
        setIds = observableTerminals.keySet().toArray(setIds);

        for (String id : setIds) {
            SignatureTerminal st = observableTerminals.get(id);
            st.stop();
            observableTerminals.remove(id);
        }
        while (listener.isAlive()) {
        }
        LOG.info("SHUTDOWN Completed");
    }

    /**
     * Each byte is masked to 0..255 and written as two hex digits, so the result is twice the
     * input length; for example, the byte -1 becomes "FF".
     */
    private String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Synchronized so that only one scan runs at a time. For each reader in cardTypes it loads the
     * named PKCS#11 library and finds the slot whose trimmed description equals the reader name.
     * It then reads that slot's certificate objects. Each certificate with the first key-usage bit
     * set gets an id, and a new id gets a SignatureTerminal started on its own thread. Finally,
     * any terminal whose id was not seen in this scan is stopped and removed.
     */
    public synchronized void refresh(HashMap<String, String> cardTypes) {

        LOG.info("Scanning certificates @ " + new Date());
        List<String> ids = new ArrayList<>();
        for (String terminal : cardTypes.keySet()) {
            try {
                String library = cardTypes.get(terminal);
                PKCS11 pkcs11 = PKCS11.getInstance(library, "C_GetFunctionList", null, false);
                // Passing true lists only slots that currently hold a token.
                long[] slots = pkcs11.C_GetSlotList(true);
                for (long slot : slots) {
                    CK_SLOT_INFO slotInfo = pkcs11.C_GetSlotInfo(slot);
                    String slotDescription = new String(slotInfo.slotDescription);

                    if (terminal.equals(slotDescription.trim())) {

                        try {
                            // The session is opened read-only, with only the serial flag and no
                            // login, and is closed after the certificate search.
                            long session = pkcs11.C_OpenSession(slot, PKCS11Constants.CKF_SERIAL_SESSION, null, null);

                            CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
                            template[0] = new CK_ATTRIBUTE();
                            template[0].type = PKCS11Constants.CKA_CLASS;
                            template[0].pValue = PKCS11Constants.CKO_CERTIFICATE;

                            pkcs11.C_FindObjectsInit(session, template);
                            // At most 100 certificate objects are read per slot, because the
                            // search is finished after this single call.
                            long[] objects = pkcs11.C_FindObjects(session, 100);
                            pkcs11.C_FindObjectsFinal(session);
                            if (objects != null) {
                                for (long object : objects) {
                                    template = new CK_ATTRIBUTE[2];
                                    template[0] = new CK_ATTRIBUTE();
                                    template[0].type = PKCS11Constants.CKA_VALUE;

                                    template[1] = new CK_ATTRIBUTE();
                                    template[1].type = PKCS11Constants.CKA_ID;

                                    pkcs11.C_GetAttributeValue(session, object, template);
                                    // CKA_VALUE holds the encoded certificate, and CKA_ID holds
                                    // the identifier, which is passed on to the terminal.
                                    final byte[] certBytes = (byte[]) template[0].pValue;
                                    final byte[] keyAndCertificateID = (byte[]) template[1].pValue;

                                    X509Certificate certificate;
                                    try {
                                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                        certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));

                                        // only certificates with the digitalSignature key usage
                                        if (certificate.getKeyUsage() != null && certificate.getKeyUsage()[0]) {
                                            LOG.info(certificate.getSubjectDN().getName());
                                            ECertificate eCert = new ECertificate(certificate);
                                            // For example, owner serial 123 and certificate serial
                                            // 456 give the id "123:456", so the same certificate
                                            // found in a later scan keeps its existing terminal.
                                            final String id = eCert.getOwnerSerialNumber() + ":" + eCert.getSerialNumber();
                                            ids.add(id);
                                            if (!observableTerminals.containsKey(id)) {
                                                SignatureTerminal st = new SignatureTerminal(id, pkcs11, slot, eCert, keyAndCertificateID);
                                                // The terminal is started before it goes into the
                                                // observable map, and map listeners are notified on
                                                // this calling thread.
                                                new Thread(st).start();
                                                observableTerminals.put(id, st);
                                            }
                                        }
                                    } catch (CertificateException ex) {
                                        // Objects that do not parse as X.509 are logged and
                                        // skipped.
                                        LOG.info(pkcs11.toString() + ":::" + ex.getMessage());
                                    }
                                }
                            }

                            pkcs11.C_CloseSession(session);
                        } catch (PKCS11Exception e) {
                            LOG.info(pkcs11.toString() + ":::" + e.getMessage());
                        }
                    }

                }

            } catch (PKCS11Exception | IOException ex) {
                // A library that fails to load, or a token error, is logged and the scan moves on.
                // That reader's ids are then not collected, so its terminals are removed below.
                LOG.info(terminal + " ::: " + ex.getMessage());
            }
        }

        // Removal pass: the ids gathered in this scan are the live set. When a card is pulled, its
        // reader drops out of cardTypes, its certificates are not read, and their terminals are
        // stopped and removed here.
        String[] setIds = new String[observableTerminals.keySet().size()];

        setIds = observableTerminals.keySet().toArray(setIds);

        for (String id : setIds) {
            if (!ids.contains(id)) {
                SignatureTerminal st = observableTerminals.get(id);
                st.stop();
                observableTerminals.remove(id);
            }
        }

    }

    /**
     * Returns the live map itself. Listeners added to it run on whichever thread writes it, which
     * is the polling thread during refresh.
     */
    public ObservableMap<String, SignatureTerminal> getObservableTerminals() {
        return observableTerminals;
    }

}
