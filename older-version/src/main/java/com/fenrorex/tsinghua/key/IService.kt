/*
 * Declares a Retrofit POST endpoint that sends a wrapped key request and emits the server's key
 * reply as an RxJava Observable. The nested factory builds that service through HttpModel.
 */
package com.fenrorex.tsinghua.key

import com.fenrorex.tsinghua.entity.KeyReply
import com.fenrorex.tsinghua.entity.KeyRequest
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.http.HttpModel
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface IService {

    /**
     * The path starts with a slash, so Retrofit resolves it against the host root and drops the
     * base URL's path segment.
     */
    @POST("/mono-biz-app/update/getTsinghuaLicnse")
    fun checkUpgrade(@Body key : BaseMsg<KeyRequest>) : Observable<BaseReply<KeyReply>>

    object Creator{
        internal fun newService() : IService{
            val retrofit = HttpModel.getRetrofitAsGsonAndRxJava("https://www.service.example/webapi/")
            return retrofit.create(IService::class.java)
        }
    }

}
