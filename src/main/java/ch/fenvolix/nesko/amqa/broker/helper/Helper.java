package ch.fenvolix.nesko.amqa.broker.helper;

/**
 * Runs code that throws checked exceptions from places that cannot declare them, such as lambdas
 * and threads. A checked exception comes back out wrapped in a RuntimeException.
 */
public final class Helper {

    private Helper() {}

    public static void runUnchecked(UncheckedRunnable runnable) {
        getUnchecked(() -> {
            runnable.run();
            return null;
        });
    }

    public static <T> T getUnchecked(UncheckedSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public interface UncheckedRunnable {
        void run() throws Exception;
    }

    public interface UncheckedSupplier<T> {
        T get() throws Exception;
    }
}
