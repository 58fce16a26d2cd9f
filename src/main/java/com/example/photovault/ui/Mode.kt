package com.example.photovault.ui

/* ---------------- first-run vs unlock vs recover ---------------- */

private enum class Mode { Setup, Unlock, Recover }
