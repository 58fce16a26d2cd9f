package com.example.photovault.ui

/* ---------------- first-run vs unlock vs recover ---------------- */

internal enum class Mode { Setup, Unlock, Recover }
