// Stand-in for the maker's unpublished HTTP set-up: Retrofit with Gson and RxJava 2. The system
// property universal.server, where set, replaces the base URL so that a run can point at this machine.
package com.fenrorex.universal.http

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpModel {
    fun getRetrofitAsGsonAndRxJava(baseUrl: String): Retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("universal.server") ?: baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
}
