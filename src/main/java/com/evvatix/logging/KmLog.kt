package com.evvatix.logging

import android.util.Log

/**
 * Switches the app checks before it builds a log message.
 */
object KmLogging {
    var isLoggingInfo: Boolean = true
    var isLoggingError: Boolean = true
}

/**
 * Logger for one tag, writing to android.util.Log; the message lambdas run only when their level
 * is on.
 */
class KmLog(val tagName: String) {
    fun i(message: () -> Any?) = info(message)

    fun w(message: () -> Any?) = warn(message)

    fun e(throwable: Throwable? = null, message: () -> Any?) = error(throwable, message)

    fun info(message: () -> Any?) {
        if (KmLogging.isLoggingInfo) infoApi(tagName, message().toString())
    }

    fun warn(message: () -> Any?) {
        if (KmLogging.isLoggingInfo) Log.w(tagName, message().toString())
    }

    fun error(throwable: Throwable? = null, message: () -> Any?) {
        if (KmLogging.isLoggingError) errorApi(tagName, message().toString(), throwable)
    }

    fun infoApi(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun errorApi(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}

fun logging(tag: String): KmLog = KmLog(tag)
