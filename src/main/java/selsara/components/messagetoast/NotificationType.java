/*
 * Kinds of toast message; the shown callers use NOTICE, SUCCESS and ERROR.
 */
package selsara.components.messagetoast;

public enum NotificationType {

    INFORMATION,
    NOTICE,
    SUCCESS,
    WARNING,
    ERROR,
    CUSTOM

}
