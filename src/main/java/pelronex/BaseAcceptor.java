package pelronex;

/**
 * Base class for record acceptance checks.
 */
public class BaseAcceptor {

    /**
     * Accepts by default; subclasses may override.
     */
    protected boolean accepts() {
        // Every check passes unless a subclass overrides this method.
        return true;
    }
}
