package math.util;

/**
 * Base of {@link MathUtils}.
 */
public class MathBase {
}
