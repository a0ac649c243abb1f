/*
 * Unlike a real smartcardio provider, every wait method and every card operation except getATR and
 * disconnect throws UnsupportedOperationException, and disconnect does nothing.
 */
package reader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for the smart-card readers (a device this machine lacks): a TerminalFactory of type
 * "StubReader" whose readers, each holding a card, are the lines "reader name=ATR in hex" of the
 * properties file named by the system property stub.readers, read at each list() call, so that
 * deleting a line removes the card. Registered through stubs/reader/reader.security.
 */
public class StubReaderProvider extends Provider {

    public StubReaderProvider() {
        super("StubReader", "1.0", "Card reader stand-in");
        put("TerminalFactory.StubReader", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object parameter) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Readers();
        }
    }

    static Properties readers() throws CardException {
        Properties readers = new Properties();
        Path list = Path.of(System.getProperty("stub.readers"));
        if (Files.exists(list)) {
            try (InputStream in = Files.newInputStream(list)) {
                readers.load(in);
            } catch (IOException ex) {
                throw new CardException(ex);
            }
        }
        return readers;
    }

    static class Readers extends CardTerminals {

        @Override
        public List<CardTerminal> list(State state) throws CardException {
            List<CardTerminal> terminals = new ArrayList<>();
            // In javax.smartcardio, CARD_INSERTION and CARD_REMOVAL mean changes seen by the last
            // waitForChange. Here CARD_INSERTION returns every listed reader and CARD_REMOVAL
            // returns none.
            if (state != State.CARD_ABSENT && state != State.CARD_REMOVAL) {
                for (String name : readers().stringPropertyNames()) {
                    terminals.add(new Reader(name));
                }
            }
            return terminals;
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    static class Reader extends CardTerminal {

        private final String name;

        Reader(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            String atr = readers().getProperty(name);
            if (atr == null) {
                throw new CardException("No card in " + name);
            }
            return new StubCard(new ATR(HexFormat.of().parseHex(atr)));
        }

        @Override
        public boolean isCardPresent() throws CardException {
            return readers().containsKey(name);
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    static class StubCard extends Card {

        private final ATR atr;

        StubCard(ATR atr) {
            this.atr = atr;
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public void disconnect(boolean reset) {
        }

        @Override
        public String getProtocol() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CardChannel getBasicChannel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void beginExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }
    }
}
