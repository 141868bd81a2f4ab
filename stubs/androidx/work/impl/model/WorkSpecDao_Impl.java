// Stand-in for androidx.work.impl.model.WorkSpecDao_Impl: the served library keeps the members called here private or under other
// names, so this plain class has only those members and the types in their signatures.
package androidx.work.impl.model;

import androidx.collection.ArrayMap;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub the methods that return null do no database work at all. The rest hand their SQL to
 * run, which binds numbers as longs and everything else as text, and returns each row as a list of
 * column text. Room's generated DAO instead reads typed columns and maps rows into model objects.
 */
public final class WorkSpecDao_Impl {
    public static Object b(WorkSpecDao_Impl dao, WorkSpec workSpec, SQLiteConnection connection) { return null; }
    public static Object t(WorkSpecDao_Impl dao, WorkSpec workSpec, SQLiteConnection connection) { return null; }
    public static Object q(WorkSpecDao_Impl dao, SQLiteConnection connection, ArrayMap map) { return null; }
    public static Object n(WorkSpecDao_Impl dao, SQLiteConnection connection, ArrayMap map) { return null; }
    public static Object f(String id, int value, SQLiteConnection connection) { return null; }
    public static Object A(String id, int value, SQLiteConnection connection) { return null; }
    public static Object s(String sql, long value, SQLiteConnection connection) { return run(connection, sql, value); }
    public static Object y(String sql, long value, SQLiteConnection connection) { return run(connection, sql, value); }
    public static Object w(String sql, long value, SQLiteConnection connection) { return run(connection, sql, value); }
    public static Object K(String sql, List values, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql, values.toArray()); }
    public static Object L(String sql, List values, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql, values.toArray()); }
    public static Object M(String sql, List values, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql, values.toArray()); }
    public static Object N(String sql, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql); }
    public static Object G(String sql, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql); }
    public static Object Q(String sql, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql); }
    public static Object P(String sql, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql); }
    public static Object J(String sql, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql); }
    public static Object m(String sql, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql); }
    public static Object S(String sql, WorkSpecDao_Impl dao, SQLiteConnection connection) { return run(connection, sql); }

    /** Runs the statement with the values bound in order; returns its rows, each a list of column values. */
    static List<List<Object>> run(SQLiteConnection connection, String sql, Object... values) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                if (value == null) statement.bindNull(i + 1);
                else if (value instanceof Number) statement.bindLong(i + 1, ((Number) value).longValue());
                else statement.bindText(i + 1, value.toString());
            }
            List<List<Object>> rows = new ArrayList<>();
            while (statement.step()) {
                List<Object> row = new ArrayList<>();
                for (int c = 0; c < statement.getColumnCount(); c++) {
                    row.add(statement.isNull(c) ? null : statement.getText(c));
                }
                rows.add(row);
            }
            return rows;
        } finally {
            statement.close();
        }
    }
}
