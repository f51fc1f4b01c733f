/*
 * Retrofit contract for fetching key-file information. It posts a BaseMsg-wrapped KeyRequest and
 * returns the reply as an RxJava Observable.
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

/**
 * ================================================
 * 网络服务
 *
 */
internal interface IService {

    @POST("/mono-biz-app/update/getTsinghuaLicnse")
    fun checkUpgrade(@Body body: BaseMsg<KeyRequest>): Observable<BaseReply<KeyReply>>


    /**
     * Builds a new service from HttpModel with this base URL on every call; nothing is cached
     * here.
     */
    object Creator {
        internal fun newService(): IService {

            val retrofit = HttpModel.getRetrofitAsGsonAndRxJava("https://api.example/webapi/")
            return retrofit.create(IService::class.java)
        }
    }

}
