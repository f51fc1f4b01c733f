/*
 * Keeps the local key file at keyPath current by asking a server whether its MD5 differs and
 * downloading a replacement if so. checkUpdate runs at most one check at a time through isRunning,
 * and is triggered one second after the network reports a connection. A reply with code 8000, a
 * different MD5 and a file URL stores that MD5 in expectedMd5 and starts a download to keyPath
 * plus "_tmp". The finished download is verified against expectedMd5 without regard to case,
 * renamed over keyPath, and reported through iCallback.onRefresh. Mismatched or unrenamable
 * downloads are deleted.
 */
package com.fenrorex.tsinghua.key

import com.fenrorex.logger.Logger
import com.fenrorex.tsinghua.entity.KeyReply
import com.fenrorex.tsinghua.entity.KeyRequest
import com.fenrorex.universal.app.Framework
import com.fenrorex.universal.download.Downinfo
import com.fenrorex.universal.download.Download
import com.fenrorex.universal.download.DownloadListener
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.utils.MD5

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ================================================
 * 证书升级管理类
 *
 */
internal class KeyManager(private val keyPath: String) {


    /**
     * Set while a check or download is in progress; the handled outcomes below clear it, so a
     * later network event can start a new check.
     */
    private val isRunning = AtomicBoolean(false)

    private val SUFFIX = "_tmp"

    init {
        Network.register(javaClass.name, object : Network.ICallback {
            override fun onNetworkTransform(isConnected: Boolean, type: Int) {
                if (isConnected) {
                    // Runs on a fresh thread, because the check starts with a one-second sleep.
                    Thread(Runnable { Thread.sleep(1000); checkUpdate() }).start()
                }
            }
        })
    }


    /**
     * The request carries the first three characters of the device identification as the model,
     * the full identification, and the MD5 of the current key file. The MD5 is left empty when no
     * key file exists.
     */
    private fun getRequest(): KeyRequest {

        val request = KeyRequest()
        request.firmwareVersion = "1.0.0"
        request.productModel = Framework.getDeviceInfo()?.identification?.substring(0, 3)
        request.uniqueIdentification = 1
        request.uniqueNumber = Framework.getDeviceInfo()?.identification
        request.versionName = "1.0.0"
        val file = File(keyPath)
        request.md5 = if (file.exists()) MD5.md5(file) else ""

        Logger.i("key request : " + request)

        return request
    }


    fun checkUpdate() {


        // compareAndSet lets only one caller through; calls made while a check is in flight return
        // at once.
        if (isRunning.compareAndSet(false, true)) {

            val request = getRequest()
            IService.Creator.newService().checkUpgrade(BaseMsg(request)).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(object : Observer<BaseReply<KeyReply>> {

                        override fun onComplete() {

                        }

                        override fun onSubscribe(d: Disposable) {

                        }

                        override fun onNext(reply: BaseReply<KeyReply>) {

                            if (reply.code != 8000) {
                                Logger.i("check local key config , " + reply.code)
                                isRunning.set(false)

                            } else {

                                // An exact string match with the local MD5 means the key file is
                                // already current, and the check ends.
                                if (reply.body?.md5 == request.md5) {
                                    Logger.i("local key config, md5 equal")
                                    isRunning.set(false)

                                } else reply.body?.fileUrl?.let {
                                    Logger.i("url : " + it)
                                    expectedMd5 = reply.body?.md5
                                    download(it)
                                } ?: let {
                                    Logger.w("get local key config, url is null")
                                    isRunning.set(false)
                                }


                            }

                        }

                        override fun onError(e: Throwable) {
                            Logger.e(e, "get local key config failure")
                            isRunning.set(false)
                        }

                    })


        }
    }


    var iCallback: ICallback? = null

    /**
     * Written from the Rx io thread in onNext and read in the download callback, which may run on
     * another thread.
     */
    @Volatile
    private var expectedMd5: String? = null

    /**
     * The temp file and its parent directory are created before the download starts; if that
     * fails, the flag is cleared and nothing is downloaded.
     */
    private fun download(url: String) {

        val path = keyPath + SUFFIX

        val file = File(path)
        try {
            if (!file.parentFile.exists())
                file.parentFile.mkdirs()
            if (!file.exists())
                file.createNewFile()
        } catch (e: Exception) {
            Logger.e(e, "create local key file exception")
            isRunning.set(false)
            return
        }

        val down = Downinfo(url = url, path = path, callback = object : DownloadListener {
            override fun onCompleted(id: Long) {


                try {
                    val keyFile = File(path)
                    if (keyFile.exists()) {
                        val md5 = expectedMd5
                        // A missing expected MD5 counts as a mismatch, so the file is deleted
                        // rather than installed.
                        if (md5 == null || !md5.equals(MD5.md5(keyFile), ignoreCase = true)) {
                            keyFile.delete()
                            Logger.w("local key config, md5 mismatch")
                        } else if (keyFile.renameTo(File(keyPath))) {

                            iCallback?.onRefresh()

                            Logger.i("update local key config ok")
                        } else {
                            keyFile.delete()
                            Logger.w("local key config, rename file failure")
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(e, "local key config rename file exception")
                }


                // Cleared even if the temp file was missing or an exception occurred above.
                isRunning.set(false)
            }

            override fun onStoped(id: Long) {

            }

            override fun onNext(id: Long, info: Downinfo) {

            }

            override fun onError(id: Long, e: Throwable) {
                isRunning.set(false)
                Logger.e(e, "download local key exception")

            }

            override fun onProgress(id: Long, readBytes: Long, totalBytes: Long) {

            }

            override fun onStarted(id: Long) {

            }
        })

        Download.build().start(down)


    }

    /**
     * Implemented by the owner to reload the key after a successful replacement.
     */
    interface ICallback {

        fun onRefresh()
    }


}
