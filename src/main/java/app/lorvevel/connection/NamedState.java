package app.lorvevel.connection;

/**
 * Gives a state a name; LorvevelConnector matches states by name, such as "CheckReadyState".
 */
public interface NamedState {
    String getName();
}
