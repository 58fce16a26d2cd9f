package com.example.photovault

import android.app.Application
import android.content.Context

class App : Application() {
    // One manual dependency graph, built at startup.
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so activities can read graph.
        graph = AppGraph(this)
    }
}
