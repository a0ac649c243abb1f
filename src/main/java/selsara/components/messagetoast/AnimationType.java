/*
 * Animation styles for a toast; UIProvider always selects SLIDE.
 */
package selsara.components.messagetoast;

public enum AnimationType {

    FADE,
    SLIDE,
    POPUP

}
