/*
 * Exception that carries a numeric status code along with its message.
 */
package com.example.photovault.net

class ApiException(val status: Int, message: String) : Exception(message)
