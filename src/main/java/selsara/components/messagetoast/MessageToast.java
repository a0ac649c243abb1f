/*
 * Builds an undecorated, always-on-top window with a bold title over a wrapped message, coloured
 * by notification type, and places it in the bottom-right corner of the primary screen, where an
 * animation brings it in, waits and takes it out. The constructor builds all three animations over
 * the same stage and defaults to the NOTICE colour and SLIDE. setAnimationType then picks the
 * animation whose type matches. Set the title, message and types before calling showAndDismiss.
 */
package selsara.components.messagetoast;

import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class MessageToast {

    private static final double WIDTH = 360;

    private final Stage stage = new Stage(StageStyle.UNDECORATED);
    private final Scene scene;
    private final Label title = new Label();
    private final Label message = new Label();
    private final AnimationProvider animationProvider;
    private CustomTray animation;

    public MessageToast() {
        title.setFont(Font.font(null, FontWeight.BOLD, 15));
        title.setTextFill(Color.WHITE);
        message.setTextFill(Color.WHITE);
        message.setWrapText(true);
        VBox pane = new VBox(6, title, message);
        pane.setPadding(new Insets(12));
        pane.setPrefWidth(WIDTH);
        // The pane stays transparent, so the scene fill chosen in setNotificationType is what
        // shows as the toast's background.
        pane.setStyle("-fx-background-color: transparent;");

        scene = new Scene(pane);
        stage.setScene(scene);
        stage.setAlwaysOnTop(true);

        animationProvider = new AnimationProvider(new FadeAnimation(stage), new SlideAnimation(stage), new PopupAnimation(stage));
        setNotificationType(NotificationType.NOTICE);
        setAnimationType(AnimationType.SLIDE);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setNotificationType(NotificationType notificationType) {
        Color colour = switch (notificationType) {
            case SUCCESS -> Color.web("#009961");
            case WARNING -> Color.web("#E23E0A");
            case ERROR -> Color.web("#CC0033");
            case NOTICE -> Color.web("#5A6770");
            // Any type not listed above falls back to this blue.
            default -> Color.web("#2C54AB");
        };
        scene.setFill(colour);
    }

    public void setAnimationType(AnimationType animationType) {
        animation = animationProvider.findFirstWhere(tray -> tray.getAnimationType() == animationType);
    }

    public void showAndDismiss(Duration dismissDelay) {
        // The stage is shown before it is placed because its width and height are only known after
        // it has been laid out.
        stage.show();
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // Visual bounds leave out taskbars, so the toast sits 8 pixels in from the usable right
        // and bottom edges.
        stage.setX(bounds.getMaxX() - stage.getWidth() - 8);
        stage.setY(bounds.getMaxY() - stage.getHeight() - 8);
        // With the ToastAnimation subclasses built above, the stage closes itself when the show,
        // pause and dismiss sequence ends.
        animation.playSequential(dismissDelay);
    }
}
