/*
 * Exception whose message is always the fixed text asking to log in again.
 */
package com.example.photovault.net

class SessionExpiredException : Exception("Session expired, please log in again")
