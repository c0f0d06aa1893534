package pelronex;

import java.io.IOException;
import java.util.List;

/**
 * Consumer that accepts a list of strings and may throw IOException.
 */
@FunctionalInterface
public interface StringListConsumer {
    /**
     * Unlike java.util.function.Consumer, implementations may throw IOException to the caller.
     */
    void accept(List<String> data) throws IOException;
}
