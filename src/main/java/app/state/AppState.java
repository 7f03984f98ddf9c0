package app.state;

/**
 * Where the app runs during an update; its value goes to the device in the start command
 * (0x1C08).
 */
public enum AppState {
    Active(0),
    Background(1),
    Adaptive(2);

    private final int value;

    AppState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
