package pelronex;

/**
 * Extra unload options for a sink. No option is defined yet.
 */
public class ExtraOptions {
}
