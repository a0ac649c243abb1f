/*
 * Serves as the base for the toast animations. Subclasses supply one transition for each
 * direction, and this class chains, plays and ends those transitions on the shared stage.
 * playSequential joins a show, a pause of the given length and a dismiss into one
 * SequentialTransition.
 */
package selsara.components.messagetoast;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.stage.Stage;
import javafx.util.Duration;

public abstract class ToastAnimation implements CustomTray {

    protected static final Duration SPEED = Duration.millis(400);

    protected final Stage stage;
    private final AnimationType animationType;

    protected ToastAnimation(Stage stage, AnimationType animationType) {
        this.stage = stage;
        this.animationType = animationType;
    }

    // the transition that brings the toast in (showing) or takes it away
    protected abstract Animation transition(boolean showing);

    @Override
    public AnimationType getAnimationType() {
        return animationType;
    }

    @Override
    public void playSequential(Duration milis) {
        play(new SequentialTransition(transition(true), new PauseTransition(milis), transition(false)));
    }

    @Override
    public void playShowAnimation() {
        // A show on its own gets no finish handler, so the stage stays open afterwards.
        transition(true).play();
    }

    @Override
    public void playDismissAnimation() {
        play(transition(false));
    }

    @Override
    public boolean isShowing() {
        return stage.isShowing();
    }

    private void play(Animation animation) {
        // Closing on finish is what removes the window after a dismiss or a full sequence.
        animation.setOnFinished(event -> stage.close());
        animation.play();
    }
}
