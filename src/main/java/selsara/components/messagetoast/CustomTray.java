/*
 * Contract for a toast animation: play show or dismiss, play both in sequence given a Duration,
 * and report whether it is showing.
 */
package selsara.components.messagetoast;

import javafx.util.Duration;

public interface CustomTray {

    AnimationType getAnimationType();

    void playSequential(Duration milis);

    void playShowAnimation();

    void playDismissAnimation();

    boolean isShowing();

}
