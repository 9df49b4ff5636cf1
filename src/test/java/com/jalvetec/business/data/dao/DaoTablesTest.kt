/*
 * Runs the DAOs for drafts, illustrate drafts and edited videos against a real SQLite file opened
 * through JalvetecOpenHelper under Robolectric. Each test inserts rows, then calls session.clear()
 * so that the next query builds entities from stored rows instead of returning cached objects. It
 * then checks field values, ordering, filtering and deletion. All tests use the same database file
 * name, and openDatabase runs before each test to make a new session.
 */
package com.jalvetec.business.data.dao

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.VideoEditEntity
import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The three draft/video tables in the real SQLite database, opened the way DaoManager opens it,
 * and queried the way the business classes query them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DaoTablesTest {

    /**
     * Set in openDatabase before every test from a writable connection; each table's DAO is taken
     * from it.
     */
    private lateinit var session: DaoSession

    @Before
    fun openDatabase() {
        val context = RuntimeEnvironment.getApplication()
        // DaoMaster wraps this connection and hands out sessions that hold one DAO per table.
        val db = JalvetecOpenHelper(context, "dao_tables_test.db").writableDb
        session = DaoMaster(db).newSession()
    }

    @Test
    fun draftIsSavedFoundByTemplateIdReplacedAndDeleted() {
        val dao = session.draftEntityDao
        // Saving the edited t1 later must replace this row rather than add one; the final count of
        // 1 after deleting t1 from two rows shows that.
        dao.insertOrReplace(DraftEntity("t1", 7L, "old", "cover.png", 2, 1000L, "/w/t1/template.json",
                "t1", true, false, 12.5f, 0L, 0, 0, 3, "", 1))
        dao.insertOrReplace(DraftEntity("t2", 7L, "second", "", 0, 2000L, "/w/t2/template.json",
                "t2", false, true, 1f, 0L, 1, 0, 0, "", 2))

        val draft = dao.queryBuilder().where(DraftEntityDao.Properties.TemplateId.eq("t1")).unique()
        draft.title = "new"
        draft.collectTime = 55L
        dao.insertOrReplace(draft)
        // Drops the session's cached entities, so the next query reads the stored row instead of
        // the object edited just above.
        session.clear()

        val stored = dao.queryBuilder().where(DraftEntityDao.Properties.TemplateId.eq("t1")).unique()
        assertEquals("new", stored.title)
        assertEquals(55L, stored.collectTime)
        assertEquals(12.5f, stored.time, 0f)
        assertEquals(true, stored.isNormalExit)
        assertEquals("/w/t1/template.json", stored.templateJsonPath)
        // The dates 1000 and 2000 in descending order put t2 first.
        assertEquals(listOf("t2", "t1"),
                dao.queryBuilder().orderDesc(DraftEntityDao.Properties.Date).list().map { it.templateId })
        // Only t1, whose collectTime is now 55, is above zero.
        assertEquals(listOf("t1"), dao.queryBuilder()
                .where(DraftEntityDao.Properties.CollectTime.gt(0)).list().map { it.templateId })

        dao.delete(stored)
        session.clear()
        assertNull(dao.queryBuilder().where(DraftEntityDao.Properties.TemplateId.eq("t1")).unique())
        // Of the two rows, only t2 is left.
        assertEquals(1L, dao.count())
    }

    @Test
    fun illustrateDraftIsSavedPagedByDateAndDeleted() {
        val dao = session.illustrateDraftEntityDao
        dao.insertOrReplace(IllustrateDraftEntity("a", "", 7L, "A", null, 1_000_000L, 1_500_000L, "/w/a/draft.json", 0, 0))
        dao.insertOrReplace(IllustrateDraftEntity("b", "", 7L, "B", "b.png", 3_000_000L, 3_000_000L, "/w/b/draft.json", 0, 0))
        session.clear()

        // 2_000 * 1000L is 2,000,000, which falls between a's date of 1,000,000 and b's 3,000,000,
        // so only a qualifies.
        val older = dao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Date.lt(2_000 * 1000L))
                .orderDesc(IllustrateDraftEntityDao.Properties.Date).list()
        assertEquals(listOf("a"), older.map { it.id })
        assertEquals(1_500_000L, older[0].modifyDate)
        assertEquals("/w/a/draft.json", older[0].draftJsonPath)

        // Looked up by the string id column, not by a row number.
        val b = dao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Id.eq("b")).unique()
        assertEquals("b.png", b.thumbnailUrl)
        dao.delete(b)
        session.clear()
        assertNull(dao.queryBuilder().where(IllustrateDraftEntityDao.Properties.Id.eq("b")).unique())
        assertEquals(listOf("a"), dao.loadAll().map { it.id })
    }

    @Test
    fun editedVideoIsSavedListedNewestFirstAndDeletedById() {
        val dao = session.videoEditEntityDao
        dao.insertOrReplace(VideoEditEntity("v1", 1000L, "/dcim/v1.mp4", "", "one", 2500L, 7L, ""))
        dao.insertOrReplace(VideoEditEntity("v2", 5000L, "/dcim/v2.mp4", "/c/v2.png", "two", 4000L, 7L, "videoType = 1"))
        session.clear()

        val list = dao.queryBuilder().orderDesc(VideoEditEntityDao.Properties.Create_time).list()
        assertEquals(listOf("v2", "v1"), list.map { it.id })
        assertEquals("videoType = 1", list[0].append_info)
        assertEquals(4000L, list[0].video_duration)

        // A bulk delete runs straight on the table without detaching cached entities, which is why
        // the session is cleared before reading back.
        dao.queryBuilder().where(VideoEditEntityDao.Properties.Id.eq("v2")).buildDelete()
                .executeDeleteWithoutDetachingEntities()
        session.clear()
        assertEquals(listOf("v1"), dao.loadAll().map { it.id })
    }
}
