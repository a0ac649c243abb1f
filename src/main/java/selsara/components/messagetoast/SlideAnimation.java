/*
 * Slides the toast's root node sideways inside its window: a show moves it in from one stage width
 * to the right, and a dismiss moves it back out.
 */
package selsara.components.messagetoast;

import javafx.animation.Animation;
import javafx.animation.TranslateTransition;
import javafx.stage.Stage;

public class SlideAnimation extends ToastAnimation {

    public SlideAnimation(Stage stage) {
        super(stage, AnimationType.SLIDE);
    }

    @Override
    protected Animation transition(boolean showing) {
        TranslateTransition slide = new TranslateTransition(SPEED, stage.getScene().getRoot());
        // The width is read when the transition is built, so the stage must already be shown and
        // sized for the offset to be right.
        slide.setFromX(showing ? stage.getWidth() : 0);
        slide.setToX(showing ? 0 : stage.getWidth());
        return slide;
    }
}
