/*
 * Loads and holds one offline speech engine per language, with ids 0, 3 and 18 mapped to the cn,
 * en and jp model folders under a hidden directory on external storage. Each init method starts a
 * new thread that checks the model folder and a licence file, builds the engine, stores it in a
 * volatile field and reports through mCallback. getEngine hands out the stored engine, and starts
 * an init when the engine is absent or a refresh is asked for. In that case callers usually get
 * null first and learn that the engine is ready from the callback. Set mCallback before
 * initializing, because each attempt reports only once.
 */
package com.fenrorex.tsinghua

import android.content.Context
import android.os.Environment
import com.fenrorex.logger.Logger
import com.fenrorex.tsinghua.key.KeyManager
import com.fenrorex.universal.utils.FileUtils
import com.freeneb.fnasr.AsrEngine
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object TsinghuaEngine {

    private const val OFFLINE_PACK_VERSION = "v1.0"
    private const val KEY_NAME = "lic"
    private const val KEY_PATH = "key"
    /**
     * Resolved once, when the object is first used; every model folder and the cached licence sit
     * below it.
     */
    private val ROOT_PATH: String = "${Environment.getExternalStorageDirectory().absolutePath}/.models"
    /**
     * Written by init threads and read from caller threads, hence volatile; null means not loaded
     * yet or released.
     */
    @Volatile private var mCnEngine: AsrEngine? = null
    @Volatile private var mEnEngine: AsrEngine? = null
    @Volatile private var mJpEngine: AsrEngine? = null

    /**
     * True only while an init thread for that language runs, so overlapping calls start just one
     * thread; it is cleared when the thread ends, which allows later re-inits.
     */
    private val isInitCN = AtomicBoolean(false)
    private val isInitEN = AtomicBoolean(false)
    private val isInitJP = AtomicBoolean(false)
    private var keyManager: KeyManager? = null
    /**
     * Invoked on the init thread, not on the caller's thread.
     */
    var mCallback: InitCallback? = null

    /**
     * Starts all three language inits without waiting; each language reports separately through
     * mCallback.
     */
    fun initEngine(context: Context) {
        initKeyManager()
        initCnEngine()
        initEnEngine()
        initJpEngine()
    }

    fun initKeyManager() {
        // Creates the key manager only on the first call; later calls do nothing.
        if (null == keyManager) {
            keyManager = KeyManager("$ROOT_PATH/$KEY_PATH/$KEY_NAME")
            keyManager?.checkUpdate()
        }
    }

    /**
     * Makes sure a licence exists at keyPath, copying it from the shared cached location when it
     * is missing. Returns true only if the file exists after that step. For example, with no
     * licence in the cn folder and a cached copy that copies successfully, it returns true.
     */
    internal fun checkAndGetKey(keyPath: String): Boolean {
        val cacheKeyPath = "$ROOT_PATH/$KEY_PATH/$KEY_NAME"
        val keyFile = File(keyPath)
        if (!keyFile.exists()) {//check is have local key file
            val cacheKey = File(cacheKeyPath)
            //copy from cache key
            if (cacheKey.exists() && !FileUtils.fileCopy(cacheKey, keyFile) && keyFile.exists()) {
                keyFile.delete()
            }
        }
        val exist = keyFile.exists()
        if (!exist) {//如果没有key文件，则重新检查，且保证下次有
            // On a missing licence, asks the key manager to check again so a later attempt may
            // find one; this does nothing if initKeyManager was never called.
            keyManager?.checkUpdate()
        }
        return exist
    }

    fun initCnEngine() {
        // A second call while a cn init is running returns at once and gets no callback of its
        // own.
        if (isInitCN.compareAndSet(false, true)) {
            Thread {
                var errorCode = 0
                val configPath = "$ROOT_PATH/cn/${OFFLINE_PACK_VERSION}"
                val configFile = File(configPath)
                Logger.i("start cn engine init")
                // Elvis binds tighter than >=, so this reads (entry count or 0) >= 7; a folder
                // with six entries, or one that cannot be listed, yields 5020.
                if (configFile.exists() && configFile.list()?.size ?: 0 >= 7) {
                    if (checkAndGetKey("$configPath/$KEY_NAME")) {
                        mCnEngine = AsrEngine(configPath)
                        Logger.d("init cn engine ok")
                    } else {
                        Logger.w("local cn engine key is null")
                        errorCode = 5021
                    }
                } else {
                    Logger.w("local cn engine, local packet is null")
                    errorCode = 5020
                }
                // Language id 0 is reported either way: 5021 means the licence is missing, and
                // 5020 means the pack is missing or incomplete.
                if (errorCode == 0) {
                    mCallback?.onInitCompleted(0)
                } else {
                    mCallback?.onError(0, errorCode)
                }
                // Cleared only after the callback, so a getEngine call made inside that callback
                // cannot start another cn init.
                isInitCN.set(false)
            }.start()
        }
    }

    fun initEnEngine() {
        // Same flow as the cn init, using folder en and reporting language id 3.
        if (isInitEN.compareAndSet(false, true)) {
            Thread {
                var errorCode = 0
                val configPath = "$ROOT_PATH/en/${OFFLINE_PACK_VERSION}"
                val configFile = File(configPath)
                Logger.i("start en engine init")
                if (configFile.exists() && configFile.list()?.size ?: 0 >= 7) {
                    if (checkAndGetKey("$configPath/$KEY_NAME")) {
                        mEnEngine = AsrEngine(configPath)
                        Logger.d("init en engine ok")
                    } else {
                        Logger.w("local en engine key is null")
                        errorCode = 5021
                    }
                } else {
                    Logger.w("local en engine, local packet is null")
                    errorCode = 5020
                }
                if (errorCode == 0) {
                    mCallback?.onInitCompleted(3)
                } else {
                    mCallback?.onError(3, errorCode)
                }
                isInitEN.set(false)
            }.start()
        }
    }

    fun initJpEngine() {
        // Same flow as the cn init, using folder jp and reporting language id 18.
        if (isInitJP.compareAndSet(false, true)) {
            Thread {
                var errorCode = 0
                val configPath = "$ROOT_PATH/jp/${OFFLINE_PACK_VERSION}"
                val configFile = File(configPath)
                Logger.i("start jp engine init")
                if (configFile.exists() && configFile.list()?.size ?: 0 >= 7) {
                    if (checkAndGetKey("$configPath/$KEY_NAME")) {
                        mJpEngine = AsrEngine(configPath)
                        Logger.d("init jp engine ok")
                    } else {
                        Logger.w("local jp engine key is null")
                        errorCode = 5021
                    }
                } else {
                    Logger.w("local jp engine, local packet is null")
                    errorCode = 5020
                }
                if (errorCode == 0) {
                    mCallback?.onInitCompleted(18)
                } else {
                    mCallback?.onError(18, errorCode)
                }
                isInitJP.set(false)
            }.start()
        }
    }

    /**
     * True only once the engine is stored; for an unloaded language this call also starts its
     * init, and an unknown id reports error 5012.
     */
    fun isInitCompleted(langId: Int): Boolean {
        return getEngine(langId) != null
    }

    /**
     * get local engine
     */
    fun getEngine(langId: Int, refresh: Boolean): AsrEngine? {
        // With refresh, a loaded engine is released and rebuilt, and the field is read right after
        // the thread starts, so the result is null unless that thread has already finished. For
        // example, getEngine(3, true) with English loaded usually returns null, and
        // onInitCompleted(3) follows.
        val engine = when (langId) {
            0 -> {
                if (null == mCnEngine) {
                    initCnEngine()
                } else if (refresh) {
                    releaseCN()
                    initCnEngine()
                }
                mCnEngine
            }
            3 -> {
                if (null == mEnEngine) {
                    initEnEngine()
                } else if (refresh) {
                    releaseEN()
                    initEnEngine()
                }
                mEnEngine
            }
            18 -> {
                if (null == mJpEngine) {
                    initJpEngine()
                } else if (refresh) {
                    releaseJP()
                    initJpEngine()
                }
                // Returns directly, so the jp branch never reaches the warning below.
                return mJpEngine
            }
            else -> {
                // 5012 is the error reported for ids other than 0, 3 and 18.
                mCallback?.onError(langId, 5012)
                null
            }
        }
        if (null == engine) {
            Logger.w("local engine no init")
        }
        return engine
    }

    /**
     * Plain lookup without refresh; it still starts an init when the engine is missing.
     */
    fun getEngine(langId: Int): AsrEngine? {
        return getEngine(langId, false)
    }

    fun releaseCN() {
        // Nulling the field after release makes getEngine and isInitCompleted treat the language
        // as unloaded; an init thread that is already running may still store a new engine
        // afterwards.
        mCnEngine?.release()
        mCnEngine = null
    }

    fun releaseEN() {
        mEnEngine?.release()
        mEnEngine = null
    }

    fun releaseJP() {
        mJpEngine?.release()
        mJpEngine = null
    }

    /**
     * Releases all three engines but keeps the key manager and callback, so the engines can be
     * loaded again later.
     */
    fun destroy() {
        releaseCN()
        releaseEN()
        releaseJP()
    }

}
