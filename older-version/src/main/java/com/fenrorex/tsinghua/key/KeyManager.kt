/*
 * Keeps a local key file at keyPath in step with a copy held by the server. checkUpdate posts the
 * device identity and the local file's MD5. When the server answers with success code 8000, a
 * different MD5 and a file URL, download fetches the file into a temporary sibling path, checks it
 * against that MD5, renames it over keyPath and notifies iCallback. The isRunning flag allows one
 * check-and-download cycle at a time, and the handlers clear it when a cycle ends. Each time the
 * network becomes available, a new check is started.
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

class KeyManager(private val keyPath : String) {

    /**
     * Set by compareAndSet in checkUpdate. It is reset when a reply is rejected, when a request or
     * download fails, or when a download completes.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * The download is written to keyPath plus this suffix, so an unverified file never overwrites
     * the live key; for example, "key.lic" downloads to "key.lic_tmp".
     */
    private val SUFFIX = "_tmp"
    /**
     * Written in onNext on an io thread and read by the download listener, which may run on
     * another thread, so the field is volatile to keep the write visible.
     */
    @Volatile private var expectedMd5 : String? = null
    var iCallback : ICallback? = null

    init {
        // Re-check the key config when the network becomes available
        Network.register(javaClass.name, object : Network.ICallback {
            override fun onChanged(available: Boolean) {
                if (available) checkUpdate()
            }
        })
    }

    /**
     * md5 is the hash of the current local file, so onNext can tell whether the server copy
     * differs.
     */
    private fun getRequest() : KeyRequest{
        val request = KeyRequest().apply {
            firmwareVersion = "1.0.0"
            productModel = Framework.deviceInfo?.identification?.substring(0,3)
            uniqueIdentification = 1
            uniqueNumber = Framework.deviceInfo?.identification
            versionName = "1.0.0"
            val file = File(keyPath)
            md5 = if(file.exists()) MD5.md5(file) else ""
        }

        Logger.i("key request : $request")

        return request
    }

    fun checkUpdate(){
        // If a cycle is already running, compareAndSet fails and the call returns at once, for
        // example when the network callback fires during a check, so no parallel download starts.
        if(!isRunning.compareAndSet(false, true)) return
        // The request is kept so onNext can compare the server's MD5 with the local one it was
        // sent.
        val request = getRequest()
        IService.Creator.newService().checkUpgrade(BaseMsg(request))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : Observer<BaseReply<KeyReply>>{
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(reply: BaseReply<KeyReply>) {
                        // 8000 is the success code of the server
                        if(reply.code != 8000){
                            Logger.i("check local key config , " + reply.code)
                            isRunning.set(false)
                            return
                        }

                        // Matching hashes mean the local key is already current and nothing is
                        // downloaded.
                        if(reply.body?.md5 == request.md5){
                            Logger.i("local key config, md5 equal")
                            isRunning.set(false)
                            return
                        }

                        // If the body or fileUrl is null, the run branch logs a warning and ends
                        // the cycle.
                        reply.body?.fileUrl?.also {
                            Logger.i("url : $it")
                            expectedMd5 = reply.body?.md5
                            download(it)
                        } ?: run {
                            Logger.w("get local key config, url is null")
                            isRunning.set(false)
                        }
                    }

                    override fun onComplete() {

                    }

                    // Clearing the flag lets the next network change retry.
                    override fun onError(e: Throwable) {
                        Logger.e(e, "get local key config failure")
                        isRunning.set(false)
                    }
                })
    }

    private fun download(url : String){
        val filePath = keyPath + SUFFIX
        val file = File(filePath)
        try {
            // The parent directories and an empty temporary file are created before the downloader
            // writes to that path.
            if(!file.parentFile.exists()) file.parentFile.mkdirs()
            if(!file.exists()) file.createNewFile()
        }catch (e : Exception){
            Logger.e(e, "create local key file exception")
            isRunning.set(false)
            return
        }
        val downinfo = Downinfo(0L, url, filePath,
            downloadListener = object : DownloadListener{
                override fun onCompleted(id: Long) {
                    try {
                        val keyFile = File(filePath)
                        if(keyFile.exists()){
                            val md5 = expectedMd5
                            // If the expected hash is missing, or differs from the file's hash
                            // ignoring case, the temporary file is deleted and the live key is
                            // left unchanged.
                            if(md5.isNullOrEmpty() || !md5.equals(MD5.md5(keyFile), ignoreCase = true)){
                                keyFile.delete()
                                Logger.w("local key config, md5 mismatch")
                            }else if(keyFile.renameTo(File(keyPath))){
                                iCallback?.onRefresh()
                                Logger.i("update local key config ok")
                            }else{
                                keyFile.delete()
                                Logger.w("local key config, rename file failure")
                            }
                        }
                    }catch (e : Exception){
                        Logger.e(e, "local key config rename file exception")
                    }
                    // This runs after success, a mismatch or an exception, so a later check can
                    // start.
                    isRunning.set(false)
                }

                override fun onError(id: Long, e: Throwable) {
                    isRunning.set(false)
                    Logger.e(e, "download local key exception")
                }

                override fun onNext(id: Long, info: Downinfo) { }
                override fun onProgress(id: Long, readBytes: Long, totalBytes: Long) { }
                override fun onStarted(id: Long) { }
                override fun onStoped(id: Long) { }
            })
        Download.build().start(downinfo)
    }

    interface ICallback{
        fun onRefresh()
    }
}
