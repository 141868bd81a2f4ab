package androidx.work.impl.model

import androidx.room.RoomRawQuery
import androidx.sqlite.driver.AndroidSQLiteDriver
import app.download.WorkStateMapping
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqlDispatchTest {
    @Test
    fun sqlDispatchersRunTheirSqlOnTheConnectionForEachKind() {
        val path = File(RuntimeEnvironment.getApplication().cacheDir, "work.db").absolutePath
        val connection = AndroidSQLiteDriver().open(path)
        listOf("CREATE TABLE t(id INTEGER, v TEXT)", "INSERT INTO t VALUES (1, 'a'), (2, 'b')")
            .forEach { sql -> connection.prepare(sql).use { it.step() } }
        val dao = WorkSpecDao_Impl()
        val both = listOf(listOf("a"), listOf("b"))
        for (kind in 0..6) assertEquals(both, WorkSpecQueryFunction("SELECT v FROM t ORDER BY id", dao, kind).invoke(connection))
        for (kind in 0..2) {
            assertEquals(both, WorkSpecListQueryFunction("SELECT v FROM t WHERE id = ? OR v = ? ORDER BY id", listOf(2, "a"), dao, kind).invoke(connection))
            assertEquals(listOf(listOf("b")), WorkSpecLongQueryFunction(kind, "SELECT v FROM t WHERE id = ?", 2L).invoke(connection))
            assertEquals(listOf(listOf("2")), RawWorkInfoQueryFunction("SELECT count(*) FROM t", RoomRawQuery(), RawWorkInfoDao_Impl(), kind).invoke(connection))
        }
        connection.close()
    }

    @Test
    fun workStateMappingTable() {
        assertEquals(listOf(1, 2, 0, 0, 0, 0), WorkStateMapping.`$EnumSwitchMapping$0`.toList())
    }
}
