// Stand-in for an SQLite binding interface under a short name that no registry serves: the members
// that app.sqlite.SqliteProgramBinder implements.
package w0;

import java.io.Closeable;

public interface d_2 extends Closeable {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);

    @Override
    void close();
}
