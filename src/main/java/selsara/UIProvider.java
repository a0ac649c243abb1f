/*
 * Shows a titled toast of the given type that slides in and dismisses itself after 4000 ms. The
 * callers shown post it through Platform.runLater.
 */
package selsara;

import selsara.components.messagetoast.AnimationType;
import selsara.components.messagetoast.MessageToast;
import selsara.components.messagetoast.NotificationType;

import javafx.util.Duration;

public class UIProvider {

    public static void toastMessage(String title, String message, NotificationType notificationType) {
        MessageToast tray = new MessageToast();
        tray.setTitle(title);
        tray.setMessage(message);

        tray.setNotificationType(notificationType);

        tray.setAnimationType(AnimationType.SLIDE);

        tray.showAndDismiss(Duration.millis(4000));
    }

}
