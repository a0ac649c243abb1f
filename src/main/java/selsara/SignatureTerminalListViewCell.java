/*
 * Renders each SignatureTerminal in a ListView row. The FXML layout is loaded once per cell, with
 * the cell itself as controller so its @FXML fields are injected. Every update refills the labels
 * from the item's certificate, shows the warning icon only for invalid certificates and picks a
 * person or organisation icon. It also picks a sync icon from the connection state and wires the
 * copy icon to put the serial number on the system clipboard with a toast.
 */
package selsara;

import selsara.components.messagetoast.NotificationType;
import selsara.security.ECertificate;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class SignatureTerminalListViewCell extends ListCell<SignatureTerminal> {

    /**
     * Injected by FXMLLoader by matching fx:id names, so they are usable only after loader.load().
     */
    @FXML
    private AnchorPane cellAnchor;
    @FXML
    private ImageView certificateType;
    @FXML
    private Label certificateOwnerId;
    @FXML
    private Label certificateOwnerName;
    @FXML
    private Label certificateSerialNumber;
    @FXML
    private ImageView certificateStatus;
    @FXML
    private ImageView status;
    @FXML
    private ImageView copypaste;

    /**
     * Created lazily; being non-null means this cell's layout is already loaded. ListView reuses
     * cells, so the load happens once per cell, not once per item.
     */
    private FXMLLoader loader;

    @Override
    protected void updateItem(SignatureTerminal item, boolean empty) {
        super.updateItem(item, empty);

        // Empty cells clear both text and graphic so a reused cell does not keep showing a
        // previous terminal.
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            if (loader == null) {
                loader = new FXMLLoader(getClass().getResource("SignatureTerminalListViewCellPane.fxml"));
                loader.setController(this);

                try {
                    loader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ECertificate cert = item.getCertificate();
            certificateOwnerId.setText(cert.getOwnerSerialNumber());
            certificateOwnerName.setText(cert.getOwnerName());
            certificateSerialNumber.setText(cert.getSerialNumber());

            // certificateStatus acts as the invalid-certificate marker: hidden when valid, shown
            // otherwise.
            if (cert.isValid()) {
                certificateStatus.setVisible(false);
            } else {
                certificateStatus.setVisible(true);
            }

            if (cert.isOrganizationalCertificate()) {
                certificateType.setImage(new Image("selsara/resources/images/ic_business_white_24dp_1x.png"));
            } else {
                certificateType.setImage(new Image("selsara/resources/images/ic_perm_identity_white_24dp_1x.png"));
            }

            // Shows the connection state at update time; the icon changes only when the ListView
            // updates this cell again.
            if (item.isConnected()) {
                status.setImage(new Image("selsara/resources/images/ic_sync_white_24dp_1x.png"));
            } else {
                status.setImage(new Image("selsara/resources/images/ic_sync_problem_white_24dp_1x.png"));
            }

            // The handler is replaced on every update, so it always copies the serial number
            // currently shown in this cell.
            copypaste.setOnMouseClicked((MouseEvent event) -> {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(certificateSerialNumber.getText());
                clipboard.setContent(content);

                Platform.runLater(() -> {
                    UIProvider.toastMessage("E-İMZA TERMİNALİ",
                            "Kopyalanan metin : " + certificateSerialNumber.getText(),
                            NotificationType.NOTICE);
                });
            });

            // Text is cleared so only the loaded pane is displayed as the cell's content.
            setText(null);
            setGraphic(cellAnchor);
        }
    }

}
