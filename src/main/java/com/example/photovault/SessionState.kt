/*
 * Defines the three possible session states as one enum.
 */
package com.example.photovault

/**
 * Declaration order sets the ordinals: LoggedOut is 0, Locked is 1 and Ready is 2.
 */
enum class SessionState { LoggedOut, Locked, Ready }
