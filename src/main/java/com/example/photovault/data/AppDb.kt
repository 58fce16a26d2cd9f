/*
 * Declares a Room database with a single UploadedMedia table, exposing its DAO and a factory that
 * opens photovault.db.
 */
package com.example.photovault.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [UploadedMedia::class], version = 1, exportSchema = false)
abstract class AppDb : RoomDatabase() {
    abstract fun uploads(): UploadedMediaDao

    companion object {
        /**
         * Each call builds a new database instance.
         */
        fun create(context: Context): AppDb =
            Room.databaseBuilder(context, AppDb::class.java, "photovault.db").build()
    }
}
