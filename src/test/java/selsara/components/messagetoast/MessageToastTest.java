package selsara.components.messagetoast;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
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

    private static List<Stage> toasts() {
        return Window.getWindows().stream().map(window -> (Stage) window).collect(Collectors.toList());
    }

    @Test
    public void toastShowsTitleAndMessageThenGoes() throws Exception {
        FxThread.call(() -> {
            UIProvider.toastMessage("E-İMZA TERMİNALİ", "12345678901 : E-Token ile e-imza uygulandı", NotificationType.SUCCESS);
            return null;
        });

        List<Stage> shown = FxThread.call(MessageToastTest::toasts);
        assertEquals(1, shown.size());
        Stage toast = shown.get(0);
        List<String> texts = FxThread.call(() -> toast.getScene().getRoot().lookupAll(".label").stream()
                .map(node -> ((Label) node).getText()).collect(Collectors.toList()));
        assertEquals(List.of("E-İMZA TERMİNALİ", "12345678901 : E-Token ile e-imza uygulandı"), texts);
        assertEquals(Color.web("#009961"), toast.getScene().getFill());
        assertTrue(toast.isAlwaysOnTop());

        Thread.sleep(5500);
        assertTrue(FxThread.call(MessageToastTest::toasts).isEmpty());
    }
}
