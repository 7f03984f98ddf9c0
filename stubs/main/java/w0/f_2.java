// Stand-in for an SQLite statement interface under a short name that no registry serves: the
// members that app.sqlite.SqliteStatementBinder implements.
package w0;

public interface f_2 extends d_2 {
    long executeInsert();

    int executeUpdateDelete();
}
