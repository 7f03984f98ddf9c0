/*
 * Holds two flags, whether data collection is on and what its default is; both are set once in the
 * constructor and only read afterwards.
 */
package app.options;

/**
 * The app's data-collection settings that the analytics connector reads when it is built.
 */
public class AppOptions {
    /**
     * Both fields are final, so a changed setting needs a new instance.
     */
    private final boolean dataCollectionEnabled;
    private final boolean dataCollectionDefaultEnabled;

    public AppOptions(boolean dataCollectionEnabled, boolean dataCollectionDefaultEnabled) {
        this.dataCollectionEnabled = dataCollectionEnabled;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }
}
