// Stand-in for the maker's unpublished message envelopes: a request body and a reply with its code.
package com.fenrorex.universal.entity.http

data class BaseMsg<T>(val body: T)

data class BaseReply<T>(val code: Int, val body: T?)
