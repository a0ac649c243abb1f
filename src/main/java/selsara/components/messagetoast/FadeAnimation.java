/*
 * Fades the toast window's opacity over SPEED, from 0 to 1 when showing and from 1 to 0 when
 * dismissing.
 */
package selsara.components.messagetoast;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FadeAnimation extends ToastAnimation {

    public FadeAnimation(Stage stage) {
        super(stage, AnimationType.FADE);
    }

    @Override
    protected Animation transition(boolean showing) {
        // The key frame at zero sets the start opacity explicitly, so a show always begins fully
        // transparent whatever the stage's opacity was.
        return new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(stage.opacityProperty(), showing ? 0.0 : 1.0)),
                new KeyFrame(SPEED, new KeyValue(stage.opacityProperty(), showing ? 1.0 : 0.0)));
    }
}
