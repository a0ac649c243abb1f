/*
 * Loads the management window from its FXML, adds a terminal holding an expired organizational
 * certificate to the provider's observable map, and waits for that terminal's list cell. It then
 * reads the cell's labels and images, removes the terminal and clicks the close button. Scene
 * lookups and the click run on the JavaFX thread through FxThread.call, while the map changes are
 * made from the test thread.
 */
package selsara;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import selsara.security.ECertificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ManagementPaneTest {

    private static String text(Node cell, String id) {
        // If the id is missing, lookup gives null and getText throws a NullPointerException.
        return ((Label) cell.lookup("#" + id)).getText();
    }

    @Test
    public void windowListsTerminalCells() throws Exception {
        Stage stage = FxThread.call(() -> {
            try {
                Parent root = FXMLLoader.load(SelsaRaClient.class.getResource("ManagementPane.fxml"));
                Stage window = new Stage();
                window.setScene(new Scene(root, 470, 400));
                window.show();
                return window;
            } catch (IOException ex) {
                // The supplier cannot throw checked exceptions, so the IOException is rethrown
                // unchecked and reaches the test through the future.
                throw new UncheckedIOException(ex);
            }
        });

        // A start two years back with 365 days of validity gives a certificate that ended about a
        // year ago, and the O attribute makes it organizational.
        ECertificate certificate = new ECertificate(TestCertificates.make("SERIALNUMBER=11122233344, CN=Ali Veli, O=Selsara, C=TR", "-2y"));
        // Only the name and the certificate are given; the other arguments are null or 0.
        SignatureTerminal terminal = new SignatureTerminal("window", null, 0, certificate, null);
        SignatureProvider.getInstance().getObservableTerminals().put("window", terminal);

        Node cell = null;
        // The cell can appear some time after the put, so the lookup is retried up to 50 times
        // with 100 ms pauses.
        for (int i = 0; i < 50 && cell == null; i++) {
            Thread.sleep(100);
            // The cast assumes every .list-cell in the window is a SignatureTerminalListViewCell,
            // and a cell is matched by identity with the terminal.
            cell = FxThread.call(() -> stage.getScene().getRoot().lookupAll(".list-cell").stream()
                    .filter(node -> ((SignatureTerminalListViewCell) node).getItem() == terminal).findFirst().orElse(null));
        }
        assertNotNull(cell, "the terminal has no cell in the list");
        // The lambdas below cannot capture the reassigned cell variable, so a final copy is taken.
        final Node shown = cell;
        // The expected texts are the subject's SERIALNUMBER, its CN and the certificate serial in
        // upper-case hex.
        assertEquals(List.of("11122233344", "Ali Veli", certificate.getSerialNumber()),
                FxThread.call(() -> List.of(text(shown, "certificateOwnerId"), text(shown, "certificateOwnerName"), text(shown, "certificateSerialNumber"))));
        assertTrue(FxThread.call(() -> shown.lookup("#certificateStatus").isVisible()), "an expired certificate shows the warning");
        // Image file names are compared by URL suffix: the business icon for a certificate with O,
        // and the sync-problem icon as the status.
        assertTrue(FxThread.call(() -> ((ImageView) shown.lookup("#certificateType")).getImage().getUrl()).endsWith("ic_business_white_24dp_1x.png"));
        assertTrue(FxThread.call(() -> ((ImageView) shown.lookup("#status")).getImage().getUrl()).endsWith("ic_sync_problem_white_24dp_1x.png"));

        SignatureProvider.getInstance().getObservableTerminals().remove("window");
        FxThread.call(() -> {
            // Event.fireEvent sends this single primary-button click straight to the button node,
            // with no hit testing at a screen position.
            Event.fireEvent(stage.getScene().lookup("#closeButton"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        assertFalse(FxThread.call(stage::isShowing), "the close button hides the window");
    }
}
