/*
 * Each call is queued with Platform.runLater, and the caller blocks on a future for at most 10
 * seconds.
 */
package selsara;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

// Starts the JavaFX platform once for the tests and runs code on its thread.
public class FxThread {

    static {
        // Turning implicit exit off keeps the platform alive after a test's last window closes, so
        // later tests can still use it.
        Platform.setImplicitExit(false);
        Platform.startup(() -> {
        });
    }

    public static <T> T call(Supplier<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.get());
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
