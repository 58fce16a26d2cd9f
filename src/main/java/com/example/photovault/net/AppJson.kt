package com.example.photovault.net

import kotlinx.serialization.json.Json

/**
 * The one Json that every caller uses. Unknown keys are skipped, so a server that adds a field
 * does not break the app.
 */
val appJson = Json { ignoreUnknownKeys = true }
