/*
 * Room access to uploaded_media, keyed by user and mediaStoreId: records uploads, lists a user's
 * uploaded ids and streams how many rows that user has.
 */
package com.example.photovault.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UploadedMediaDao {

    /**
     * IGNORE keeps the first row when the same userId and mediaStoreId are inserted again.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(media: UploadedMedia)

    @Query("SELECT mediaStoreId FROM uploaded_media WHERE userId = :userId")
    suspend fun uploadedIds(userId: Int): List<Long>

    @Query("SELECT COUNT(*) FROM uploaded_media WHERE userId = :userId")
    fun count(userId: Int): Flow<Int>
}
