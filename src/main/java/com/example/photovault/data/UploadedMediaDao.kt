package com.example.photovault.data

import kotlinx.coroutines.flow.Flow

/**
 * Every query is scoped to one user, so records never mix across accounts.
 */
interface UploadedMediaDao {

    suspend fun insert(media: UploadedMedia)

    suspend fun uploadedIds(userId: Int): List<Long>

    fun count(userId: Int): Flow<Int>
}
