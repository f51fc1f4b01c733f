/*
 * Receives the result of each per-language engine initialization, identified by language id.
 */
package com.fenrorex.tsinghua

interface InitCallback {
    fun onInitCompleted(langId: Int)
    fun onError(langId: Int, errorCode: Int)
}
