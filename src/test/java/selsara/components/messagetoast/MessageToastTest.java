/*
 * Shows a success toast through UIProvider on the JavaFX thread and finds it among all open
 * windows by its message label. It checks the toast's texts, colour and always-on-top flag, then
 * checks that the window is gone after a wait.
 */
package selsara.components.messagetoast;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import selsara.FxThread;
import selsara.UIProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MessageToastTest {

    private static final String MESSAGE = "12345678901 : E-Token ile e-imza uygulandı";

    private static List<String> texts(Window window) {
        return window.getScene().getRoot().lookupAll(".label").stream()
                .map(node -> ((Label) node).getText()).collect(Collectors.toList());
    }

    private static List<Window> toasts() {
        // A window counts as this toast only if one of its labels holds exactly this message.
        return Window.getWindows().stream().filter(window -> texts(window).contains(MESSAGE)).collect(Collectors.toList());
    }

    @Test
    public void toastShowsTitleAndMessageThenGoes() throws Exception {
        FxThread.call(() -> {
            UIProvider.toastMessage("E-İMZA TERMİNALİ", MESSAGE, NotificationType.SUCCESS);
            return null;
        });

        List<Window> shown = FxThread.call(MessageToastTest::toasts);
        // Exactly one matching window is expected, so a toast left over from an earlier run of
        // this message would fail the test.
        assertEquals(1, shown.size());
        Stage toast = (Stage) shown.get(0);
        assertEquals(List.of("E-İMZA TERMİNALİ", MESSAGE), FxThread.call(() -> texts(toast)));
        // The fill must be the colour MessageToast picks for SUCCESS.
        assertEquals(Color.web("#009961"), toast.getScene().getFill());
        assertTrue(toast.isAlwaysOnTop());

        // 5.5 seconds has to cover UIProvider's dismiss delay plus the two 400 ms transitions
        // before the stage closes.
        Thread.sleep(5500);
        assertTrue(FxThread.call(MessageToastTest::toasts).isEmpty());
    }
}
