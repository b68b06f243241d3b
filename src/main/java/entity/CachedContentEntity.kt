package entity

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase

/** One cached card of a category page. */
@Entity(tableName = "cached_content", primaryKeys = ["url", "category", "page"])
data class CachedContentEntity(
    val url: String,
    val category: String,
    val contentId: String,
    val title: String,
    val thumbnail: String,
    val page: Int,
    val cachedAt: Long
)

@Dao
interface CachedContentDao {
    @Query("SELECT * FROM cached_content WHERE category = :category AND page = :page ORDER BY rowid")
    fun getContents(category: String, page: Int): List<CachedContentEntity>

    @Query("SELECT MAX(cachedAt) FROM cached_content WHERE category = :category")
    fun getLastUpdated(category: String): Long?

    @Query("SELECT MAX(page) FROM cached_content WHERE category = :category")
    fun getMaxPage(category: String): Int?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: List<CachedContentEntity>)

    @Query("DELETE FROM cached_content")
    fun deleteAll()
}

@Database(entities = [CachedContentEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cachedContentDao(): CachedContentDao
}
