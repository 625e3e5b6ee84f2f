/*
 * Downloads an update APK over HTTP into the app cache and reads the version code back out of the
 * stored file. The body is streamed into a ".part" file, and that file is renamed to the final
 * name only after the whole body has been written.
 */
package ru.quabelor.app.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads an APK into the app cache (no install, no storage perms).
 * Throws [HttpStatusException] carrying [HttpStatusException.status] on a non-2xx response.
 */
object ApkUpdater {

    private const val APK_NAME = "update.apk"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000

    class HttpStatusException(val status: Int) : IOException("HTTP $status")

    fun apkFile(context: Context): File = File(context.cacheDir, APK_NAME)

    /** Streams [url] to cache, reporting 0..100 via [onProgress] when the size is known. */
    @Throws(IOException::class)
    fun download(context: Context, url: String, onProgress: (Int) -> Unit): File {
        val dest = apkFile(context)
        val tmp = File(context.cacheDir, "$APK_NAME.part")
        /**
         * A leftover partial file from an earlier attempt must be removed first, and if it can't
         * be removed the download is aborted.
         */
        if (tmp.exists() && !tmp.delete()) {
            throw IOException("Не удалось очистить старую загрузку")
        }

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
            requestMethod = "GET"
        }
        try {
            val code = conn.responseCode
            // Any status outside 200..299 becomes HttpStatusException, so callers can read the
            // code.
            if (code !in 200..299) throw HttpStatusException(code)
            val total = conn.contentLength
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(8 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is reported only when the server sends a length; without one
                        // contentLength is -1. For example, 2,500,000 of 10,000,000 bytes gives
                        // 25. The cap keeps the value at 100 even when more bytes arrive than were
                        // announced.
                        if (total > 0) onProgress(((100 * done) / total).toInt().coerceAtMost(100))
                    }
                }
            }
        } finally {
            conn.disconnect()
        }

        /**
         * The old APK is deleted before the rename, and on any failure the partial file is removed
         * too.
         */
        if (dest.exists() && !dest.delete()) {
            tmp.delete()
            throw IOException("Не удалось заменить старый APK")
        }
        if (!tmp.renameTo(dest)) {
            tmp.delete()
            throw IOException("Не удалось сохранить APK")
        }
        return dest
    }

    /** versionCode parsed from the downloaded APK itself; null if it can't be read. */
    fun versionCode(context: Context, apk: File): Long? {
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
        // Returns null when the package manager can't parse the archive.
        return info?.let { PackageInfoCompat.getLongVersionCode(it) }
    }
}
