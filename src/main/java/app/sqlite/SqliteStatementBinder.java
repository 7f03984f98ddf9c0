/*
 * Extends the program binder with execution for a SQLiteStatement, keeping a second, typed
 * reference to the same object that is passed to super.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import w0.f_2;

class SqliteStatementBinder extends SqliteProgramBinder implements f_2 {
    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        // Returns the new row ID, or -1 if the insert failed.
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
