/*
 * Starts the JavaFX application. It creates the SignatureProvider singleton so that card polling
 * begins, shows the management pane as an undecorated window docked to the right edge of the
 * primary screen, and adds a system tray icon. Implicit exit is switched off, so closing the
 * window leaves the process running. The tray icon and its open item toggle the window, and its
 * exit item ends the process. stop() shuts the provider down when the JavaFX platform exits.
 */
package selsara;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;
import javax.smartcardio.CardException;
import javax.swing.SwingUtilities;

public class SelsaRaClient extends Application {

    private static final Logger LOG = Logger.getLogger(SelsaRaClient.class.getName());
    private Stage stage;

    @Override
    public void start(Stage stage) throws Exception {
        // Called only for its side effect: building the singleton starts the background thread
        // that watches the card readers.
        SignatureProvider.getInstance();
        this.stage = stage;
        // Without this, closing the last window would end the JavaFX runtime, and the tray icon
        // could not reopen it.
        Platform.setImplicitExit(false);
        // The AWT tray objects are built on the AWT event thread through Swing's queue, not on the
        // JavaFX thread.
        SwingUtilities.invokeLater(this::addApplicationToTray);

        Parent root = FXMLLoader.load(getClass().getResource("ManagementPane.fxml"));
        Scene scene = new Scene(root);

        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setWidth(470.0);
        stage.setHeight(primaryScreenBounds.getHeight());
        // Docks the 470-pixel-wide window to the right edge. For a visual area starting at x 0 and
        // 1920 pixels wide, x is 1920 − 470 = 1450, and the height spans the whole visual area.
        stage.setX(primaryScreenBounds.getMinX() + primaryScreenBounds.getWidth() - 470);
        stage.setY(primaryScreenBounds.getMinY());

        stage.setScene(scene);
        stage.getIcons().add(new Image(getClass().getResourceAsStream("resources/images/application_logo.png")));
        stage.show();

    }

    /**
     * JavaFX calls this when the platform exits, including after Platform.exit from the tray's
     * exit item, so every terminal the provider holds is stopped.
     */
    public void stop() {
        SignatureProvider.getInstance().shutdown();
    }

    private void addApplicationToTray() {
        try {
            Toolkit.getDefaultToolkit();
            if (!SystemTray.isSupported()) {           
                System.out.println("Sistem tray desteği yoktur. Uygulamadan çıkış yapılıyor.");
                Platform.exit();
            }
            final SystemTray tray = SystemTray.getSystemTray();

            URL imageLoc = SelsaRaClient.class.getClassLoader().getResource(
                    "selsara/resources/images/application_logo.png");
            java.awt.Image image = ImageIO.read(imageLoc);
            TrayIcon trayIcon = new TrayIcon(image);
            trayIcon.setImageAutoSize(true);
            // Tray callbacks run on the AWT thread, so showing the stage is handed to the JavaFX
            // thread.
            trayIcon.addActionListener((ActionEvent event) -> {
                Platform.runLater(SelsaRaClient.this::showStage);
            });

            MenuItem openItem = new MenuItem("E-İmza Terminali");
            openItem.addActionListener((ActionEvent event) -> {
                Platform.runLater(SelsaRaClient.this::showStage);
            });
            
           
            // Font.decode(null) returns the default dialog font; a bold variant of it is applied
            // to the open item.
            final Font defaultFont = Font.decode(null);
            final Font boldFont = defaultFont.deriveFont(Font.BOLD);
            openItem.setFont(boldFont);

            MenuItem exitItem = new MenuItem("Çıkış");
            // Platform.exit triggers stop() on the JavaFX thread. The one-second sleep gives that
            // shutdown time to run before System.exit ends the JVM.
            exitItem.addActionListener((ActionEvent event) -> {
                Platform.exit();
                tray.remove(trayIcon);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
                System.exit(0);
            });

            final PopupMenu popup = new PopupMenu();
            popup.add(openItem);
            popup.addSeparator();
            popup.add(exitItem);

            trayIcon.setPopupMenu(popup);

            tray.add(trayIcon);
        } catch (AWTException | IOException e) {
            System.out.println("Unable to init system tray");
            e.printStackTrace();
        }
    }

    /**
     * Toggles visibility. A showing window is closed, and because implicit exit is off it can be
     * shown again later. A hidden window is shown and raised.
     */
    private void showStage() {
        if (stage != null) {
            if (stage.isShowing()) {
                stage.close();
            }else{
                stage.show();
                stage.toFront();
            }
        }
    }

    /**
     * @param args the command line arguments
     * @throws javax.smartcardio.CardException
     */
    public static void main(String[] args) throws CardException {
        LOG.info("BNG Sign Server Client 1.0.2");
        // The server name and port are read from the environment here only to be logged.
        LOG.info("SIGN_SERVER_NAME=" + System.getenv("SIGN_SERVER_NAME"));
        LOG.info("SIGN_SERVER_PORT=" + System.getenv("SIGN_SERVER_PORT"));
        launch(args);
    }
}
