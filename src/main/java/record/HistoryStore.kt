/*
 * Keeps translation records in one SQLite table and mirrors them in a LiveData list. get hands out
 * one instance per application context. add inserts a row and puts it at the head of the list, and
 * load replaces the list with every row, newest first. Star marks changed on the in-memory items
 * are written back later by saveStars or saveState. The list is posted, so its value changes on
 * the main thread after each call returns.
 */
package record

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.MutableLiveData

/**
 * The records of the conversation screen, which the history and favourites screens show: one SQLite
 * table, and its rows in memory (records) once loaded, where star marks change until saved.
 */
class HistoryStore private constructor(val context: Context) :
    SQLiteOpenHelper(context, "history.db", null, 1) {

    /**
     * Starts empty, so observers see an empty list until load or add posts one.
     */
    val records = MutableLiveData<List<HistoryItem>>(emptyList())

    /**
     * Runs once, when the database file is first created. The column order here fixes the indexes
     * query reads by: 0 id, 1 source, 2 source_code, 3 content, 4 language_code, 5 is_source, 6
     * star.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, source TEXT, source_code TEXT, " +
                "content TEXT, language_code TEXT, is_source INTEGER, star INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(item: HistoryItem): HistoryItem {
        // insert returns the new row id, or -1 if the insert fails, and that becomes the item's id
        // so later star updates find its row.
        item.id = writableDatabase.insert("history", null, values(item))
        // Puts the new item first, matching query's newest-first order. The list it builds on is
        // the value at call time, and postValue applies the result later on the main thread.
        records.postValue(listOf(item) + records.value.orEmpty())
        return item
    }

    /** The newest records first. */
    fun query(limit: Int? = null): List<HistoryItem> =
        readableDatabase.query("history", null, null, null, null, null, "id DESC", limit?.toString()).use {
            // Steps the cursor until moveToNext is false, and use closes it after toList. With
            // limit 1 only the newest row comes back. The booleans are read from the 0/1 integers
            // they were stored as.
            generateSequence { if (it.moveToNext()) it else null }.map { c ->
                HistoryItem(
                    c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getInt(5) == 1, c.getInt(6) == 1, c.getLong(0)
                )
            }.toList()
        }

    /**
     * Replaces the in-memory list with every row, newest first.
     */
    fun load() = records.postValue(query())

    /** Writes the rows in memory back whole. */
    fun saveState() = records.value.orEmpty().forEach {
        // replace rewrites the row with the same id whole, so every column takes its in-memory
        // value, not only the star.
        writableDatabase.replace("history", null, values(it).apply { put("id", it.id) })
    }

    /**
     * Writes only the star column, matched by id; an item whose id has no row changes nothing.
     */
    fun saveStars() = records.value.orEmpty().forEach {
        writableDatabase.update(
            "history", ContentValues().apply { put("star", it.starMark) }, "id = ?", arrayOf(it.id.toString())
        )
    }

    /**
     * Leaves id out so that add lets SQLite assign it; saveState puts it back.
     */
    private fun values(item: HistoryItem) = ContentValues().apply {
        put("source", item.source)
        put("source_code", item.sourceCode)
        put("content", item.content)
        put("language_code", item.languageCode)
        put("is_source", item.isSource)
        put("star", item.starMark)
    }

    companion object {
        /**
         * Bound to the application context it was made with.
         */
        private var store: HistoryStore? = null

        /** One store for the application. */
        @Synchronized
        fun get(context: Context): HistoryStore {
            val app = context.applicationContext
            // A store made for another application is replaced, so each new Application, as every
            // Robolectric test gets, opens a fresh helper. @Synchronized keeps two callers from
            // creating two stores at once.
            return store?.takeIf { it.context === app } ?: HistoryStore(app).also { store = it }
        }
    }
}
