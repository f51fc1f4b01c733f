package com.fenrorex.tsinghua.entity

/**
 * The device and key state that KeyManager sends to the licence server.
 */
data class KeyRequest(
        var firmwareVersion: String? = null,
        var productModel: String? = null,
        var uniqueIdentification: Int = 0,
        var uniqueNumber: String? = null,
        var versionName: String? = null,
        var md5: String? = null
)
