/*
 * A static holder of the event database's name, events.db; no instances can be made.
 */
package app.persistence;

import android.content.Context;

/**
 * The settings of the event store's database.
 */
final class PersistenceModule {
    private static final String DB_NAME = "events.db";

    private PersistenceModule() {
    }

    static String dbName(Context context) {
        return DB_NAME;
    }
}
