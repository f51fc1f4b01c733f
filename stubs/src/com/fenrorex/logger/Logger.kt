// Stand-in for the maker's unpublished logger: the calls the library makes, written to android.util.Log.
package com.fenrorex.logger

import android.util.Log

object Logger {
    private const val TAG = "Logger"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(throwable: Throwable, message: String) {
        Log.e(TAG, message, throwable)
    }
}
