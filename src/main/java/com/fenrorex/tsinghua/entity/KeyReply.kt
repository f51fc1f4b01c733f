package com.fenrorex.tsinghua.entity

/**
 * The licence server's current key: its md5 and where to download it.
 */
data class KeyReply(val md5: String? = null, val fileUrl: String? = null)
