/*
 * Backs the management window's terminal list, keeping a ListView of SignatureTerminal objects in
 * step with the map exposed by SignatureProvider. Additions to and removals from that map are
 * forwarded to the list, and a timer also rebuilds the list from the map every five seconds. Every
 * list change is posted through Platform.runLater so that it runs on the JavaFX application
 * thread. A click on the close image closes the window that holds it.
 */
package selsara;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ManagementPaneController implements Initializable {

    private final static Logger LOG = Logger.getLogger(ManagementPaneController.class.getName());

    @FXML
    ListView<SignatureTerminal> listTerminals = new ListView<>();

    @FXML
    ImageView closeButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");

        closeButton.addEventHandler(MouseEvent.MOUSE_CLICKED, (event) -> {
            Node source = (Node) event.getSource();
            Stage stage = (Stage) source.getScene().getWindow();
            stage.close();
            event.consume();
        });

        // The provider writes this map from its card-polling thread, so the listener can fire off
        // the JavaFX thread; each list edit is therefore posted to the JavaFX thread rather than
        // applied here.
        SignatureProvider.getInstance().getObservableTerminals().addListener((MapChangeListener<String, SignatureTerminal>) (change) -> {
            if (change.wasAdded()) {
                SignatureTerminal terminal = change.getValueAdded();
                Platform.runLater(() -> {
                    listTerminals.getItems().add(terminal);
                });
            } else if (change.wasRemoved()) {
                SignatureTerminal terminal = change.getValueRemoved();
                Platform.runLater(() -> {
                    listTerminals.getItems().remove(terminal);
                });
            }
        });

        // The initial fill clears first, so entries the listener may already have queued are not
        // doubled.
        Platform.runLater(() -> {
            listTerminals.getItems().clear();
            listTerminals.getItems().addAll(SignatureProvider.getInstance().getObservableTerminals().values());
            listTerminals.setCellFactory((ListView<SignatureTerminal> l) -> new SignatureTerminalListViewCell());
        });

        // Delay 0 and period 5000 ms: the list is rebuilt at once and then every five seconds from
        // the map's current values, which replaces any entry the listener added or removed out of
        // step.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    listTerminals.getItems().clear();
                    listTerminals.getItems().addAll(SignatureProvider.getInstance().getObservableTerminals().values());
                });
            }
        }, 0, 5000);

    }
}
