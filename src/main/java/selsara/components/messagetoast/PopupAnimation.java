/*
 * Scales the toast's root node from zero to full size to show it and back to zero to dismiss it,
 * over SPEED, while the window itself keeps its size.
 */
package selsara.components.messagetoast;

import javafx.animation.Animation;
import javafx.animation.ScaleTransition;
import javafx.stage.Stage;

public class PopupAnimation extends ToastAnimation {

    public PopupAnimation(Stage stage) {
        super(stage, AnimationType.POPUP);
    }

    @Override
    protected Animation transition(boolean showing) {
        ScaleTransition popup = new ScaleTransition(SPEED, stage.getScene().getRoot());
        popup.setFromX(showing ? 0 : 1);
        popup.setFromY(showing ? 0 : 1);
        popup.setToX(showing ? 1 : 0);
        popup.setToY(showing ? 1 : 0);
        return popup;
    }
}
