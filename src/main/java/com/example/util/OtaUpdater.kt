/*
 * Checks a remote JSON release manifest for a newer APK, offers it in a dialog, downloads it
 * behind a progress dialog and hands the file to the system package installer. checkForUpdates
 * fetches the manifest on a single background executor and compares it with the installed version
 * and with the last downloaded release stored in shared preferences. It then posts back to the
 * main thread to show the offer. Accepting calls downloadAndInstallApk, which streams the file to
 * app-specific storage and calls installOrRequestPermission. If installs from this app are not yet
 * allowed, the file is parked in pendingInstallApk until a later resumePendingInstallIfReady call,
 * and that field and the session flags are process-wide state of this object.
 */
package com.example.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.example.R

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * A Kotlin object keeps its fields for the life of the process, so "session" below means until the
 * process ends.
 */
object OtaUpdater {

    // Release manifest describing the latest available APK.
    private const val MANIFEST_URL = "https://updates.example/android/version.json"
    private const val PREFS_NAME = ""
    private const val KEY_LAST_CHECK_MS = "ota_last_check_ms"

    // Not used; automatic checks are limited to once per session instead.
    private const val CHECK_INTERVAL_MS = 0L

    // Persist the last version we downloaded+offered install for so repeated installs of the same
    // APK don't constantly re-show the update dialog.
    private const val KEY_LAST_INSTALLED_OTA_CODE = "last_installed_ota_version_code"
    private const val KEY_LAST_INSTALLED_OTA_NAME = "last_installed_ota_version_name"
    private const val KEY_LAST_INSTALLED_OTA_URL = "last_installed_ota_apk_url"

    /**
     * Used for both the manifest connection and the APK download connection.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 20_000
    /**
     * Each read of the download stream moves at most 16384 bytes into the file.
     */
    private const val DOWNLOAD_BUFFER_BYTES = 16 * 1024
    /**
     * Minimum gap between progress posts to the main thread, so the UI gets about one update per
     * 150 ms however fast chunks arrive.
     */
    private const val UI_PROGRESS_THROTTLE_MS = 150L
    /**
     * Appended to the package name to form the FileProvider authority, which must match the
     * provider's registered authority or getUriForFile throws and the failure toast is shown.
     */
    private const val FILE_PROVIDER_SUFFIX = ".provider"

    /**
     * A single thread serialises checks and downloads, so a download started while a manifest
     * fetch is running waits until the fetch ends.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * All dialog, toast and view updates from the executor are posted through this main-looper
     * handler.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Set before the fetch starts, so a failed or empty automatic check still uses up this
     * process's one automatic check.
     */
    @Volatile
    private var autoCheckedThisSession = false
    /**
     * Set before every fetch and cleared only inside the posted main-thread callbacks, on both
     * success and failure, so overlapping calls return without doing anything.
     */
    @Volatile
    private var checkInProgress = false

    // If user is sent to Settings to allow "install unknown apps", remember which APK to install on resume.
    @Volatile
    private var pendingInstallApk: File? = null

    /**
     * Parsed manifest; missing fields become 0 or empty strings rather than null, and each
     * changelog has already fallen back to the shared text.
     */
    data class ReleaseInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val changelogEn: String,
        val changelogSr: String
    )

    /**
     * Checks update in background.
     *
     * - auto check (manualCheck=false): once per app session.
     * - manual check (manualCheck=true): always runs and shows "up to date" feedback when no update.
     */
    @JvmOverloads
    @JvmStatic
    fun checkForUpdates(activity: Activity, manualCheck: Boolean, allowRoamingAutoCheck: Boolean = true) {
        // Automatic checks first install a previously downloaded APK (after the user enabled "unknown apps" install permission).
        if (!manualCheck && resumePendingInstallIfReady(activity)) return

        val appContext = activity.applicationContext
        /**
         * The same preferences file is written after a successful download, which is how the
         * re-prompt guard learns the last downloaded release.
         */
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        if (!manualCheck) {
            // A manual check may run after the automatic one, but neither kind starts while
            // another fetch is pending.
            if (autoCheckedThisSession || checkInProgress) return

            // Automatic checks need a connection; while roaming they run only if [allowRoamingAutoCheck] is set.
            if (!isNetworkConnected(appContext)) return
            if (isRoaming(appContext) && !allowRoamingAutoCheck) return

            // Marked only after the network and roaming gates pass, so a call made while offline
            // leaves the automatic check available for a later call.
            autoCheckedThisSession = true
        } else {
            if (checkInProgress) return
            Toast.makeText(activity, R.string.ota_checking_updates, Toast.LENGTH_SHORT).show()
        }

        checkInProgress = true
        ioExecutor.execute {
            try {
                // Returns null for a non-2xx status; connection and JSON errors throw and are
                // handled by the catch below.
                val releaseInfo = fetchReleaseInfo()
                // Stored whenever the fetch did not throw, including when it returned null.
                prefs.edit().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()

                // The defaults of 0 and empty strings mean nothing has been downloaded yet, which
                // switches off the re-prompt guard in shouldOfferUpdate.
                val lastInstallOtaCode = prefs.getInt(KEY_LAST_INSTALLED_OTA_CODE, 0)
                val lastInstallOtaName = prefs.getString(KEY_LAST_INSTALLED_OTA_NAME, "") ?: ""
                val lastInstallOtaUrl = prefs.getString(KEY_LAST_INSTALLED_OTA_URL, "") ?: ""

                val (installedVersionCode, installedVersionName) = resolveInstalledVersion(appContext)

                val shouldUpdate = releaseInfo != null && shouldOfferUpdate(
                    remoteVersionCode = releaseInfo.versionCode,
                    remoteVersionName = releaseInfo.versionName,
                    remoteApkUrl = releaseInfo.apkUrl,
                    installedVersionCode = installedVersionCode,
                    installedVersionName = installedVersionName,
                    lastInstalledOtaCode = lastInstallOtaCode,
                    lastInstalledOtaName = lastInstallOtaName,
                    lastInstalledOtaUrl = lastInstallOtaUrl
                )

                mainHandler.post {
                    checkInProgress = false
                    // The activity may have finished during the request; checkInProgress is
                    // cleared first so later checks are not blocked.
                    if (activity.isFinishing || activity.isDestroyed) return@post

                    if (shouldUpdate && releaseInfo != null) {
                        showUpdateDialog(activity, releaseInfo)
                    } else if (manualCheck) {
                        Toast.makeText(activity, R.string.ota_up_to_date, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Throwable) {
                // Any Throwable from fetching or comparing ends here, and only a manual check
                // tells the user.
                mainHandler.post {
                    checkInProgress = false
                    if (manualCheck && !activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, R.string.ota_check_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Launches the installer for a pending APK once "install unknown apps" is allowed.
     */
    @JvmStatic
    fun resumePendingInstallIfReady(activity: Activity): Boolean {
        // Returns true only when the installer was actually launched, which makes checkForUpdates
        // skip its automatic check for that call.
        val apk = pendingInstallApk ?: return false
        // The file can disappear, for example when a later download clears the update folder; the
        // stale reference is dropped.
        if (!apk.exists()) {
            pendingInstallApk = null
            return false
        }

        // canRequestPackageInstalls exists from Android O; on older versions the installer is
        // launched directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // Permission is still missing, so the pending file is kept for another try on a later
            // call.
            return false
        }

        // Cleared before launching, so a launch that fails is not retried on every later call.
        pendingInstallApk = null
        launchApkInstaller(activity, apk)
        return true
    }

    private fun fetchReleaseInfo(): ReleaseInfo? {
        // Cache-buster query parameter on top of the no-cache request headers.
        val manifestFetchUrl =
            MANIFEST_URL + (if (MANIFEST_URL.contains('?')) "&" else "?") + System.currentTimeMillis().toString()
        val connection = (URL(manifestFetchUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            useCaches = false
            instanceFollowRedirects = true
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("User-Agent", "")
        }

        try {
            val code = connection.responseCode
            // Non-2xx responses return null without reading the body.
            if (code !in 200..299) return null

            // Reads the whole body into memory; use closes the reader even if reading fails.
            val body = connection.inputStream.bufferedReader().use(BufferedReader::readText)
            // A malformed body throws JSONException, which propagates to the catch in
            // checkForUpdates.
            val json = JSONObject(body)

            val versionCode = json.optInt("versionCode", 0)
            val versionName = json.optString("versionName", "").trim()
            val apkUrl = json.optString("apkUrl", "").trim()
            // Each language's changelog falls back first to "changelog" and then to
            // "releaseNotes"; a manifest with only releaseNotes "Fixes" yields "Fixes" for both
            // languages.
            var sharedChange = json.optString("changelog", "").trim()
            if (sharedChange.isBlank()) {
                sharedChange = json.optString("releaseNotes", "").trim()
            }
            var changelogEn = json.optString("changelog_en", "").trim()
            if (changelogEn.isBlank()) changelogEn = sharedChange
            var changelogSr = json.optString("changelog_sr", "").trim()
            if (changelogSr.isBlank()) changelogSr = sharedChange

            return ReleaseInfo(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkUrl,
                changelogEn = changelogEn,
                changelogSr = changelogSr
            )
        } finally {
            // Runs on every exit, including the early null return and thrown parse errors.
            connection.disconnect()
        }
    }

    private fun showUpdateDialog(activity: Activity, info: ReleaseInfo) {
        // A blank versionName falls back to the code, so code 42 with no name is shown as "42".
        val versionLabel = if (info.versionName.isNotBlank()) info.versionName else info.versionCode.toString()
        val changelogText = pickLocalizedChangelog(info)

        // Declining only dismisses the dialog and records nothing, so a later check can offer the
        // same release again.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.ota_update_available_title, versionLabel))
            .setMessage(changelogText.ifBlank { activity.getString(R.string.ota_update_default_message) })
            .setPositiveButton(R.string.ota_download_install) { _, _ ->
                downloadAndInstallApk(activity, info)
            }
            .setNegativeButton(R.string.ota_later, null)
            .setCancelable(true)
            .show()
    }

    private fun downloadAndInstallApk(activity: Activity, info: ReleaseInfo) {
        // Converts dp padding to pixels; 20 dp at density 2.0 becomes 40 px.
        val density = activity.resources.displayMetrics.density
        // Set by the Cancel button on the main thread and polled by the download loop on the
        // executor.
        val userCanceled = AtomicBoolean(false)

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * density).toInt(), (16 * density).toInt(), (20 * density).toInt(), (8 * density).toInt())
        }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Stays indeterminate until the first progress post with a known content length.
            isIndeterminate = true
            max = 100
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val progressText = TextView(activity).apply {
            text = activity.getString(R.string.ota_downloading_starting)
            setPadding(0, (8 * density).toInt(), 0, 0)
        }
        layout.addView(progressBar)
        layout.addView(progressText)

        val versionLabel = if (info.versionName.isNotBlank()) info.versionName else info.versionCode.toString()
        // Not cancelable by back or outside taps, so the Cancel button is the only way to stop the
        // download, and it is what sets the flag.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.ota_downloading_title, versionLabel))
            .setView(layout)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { d, _ ->
                userCanceled.set(true)
                d.dismiss()
            }
            .create()
        dialog.show()

        val appContext = activity.applicationContext
        ioExecutor.execute {
            val apkDir = File(appContext.getExternalFilesDir(null), "update").apply {
                mkdirs()
            }

            // Removes every earlier APK in the folder before downloading, including one parked in
            // pendingInstallApk, which resumePendingInstallIfReady then finds missing.
            apkDir.listFiles { f ->
                f.isFile && f.name.endsWith(".apk", ignoreCase = true)
            }?.forEach { it.delete() }

            // The file is named after the version code, for example 42.apk.
            val outputApk = File(apkDir, "${info.versionCode}.apk")

            // Declared outside the try so the finally block can disconnect even when a later step
            // throws.
            var activeConnection: HttpURLConnection? = null
            try {
                // Same cache-busting scheme as the manifest: an apkUrl that already has a query
                // gets "&<millis>", otherwise "?<millis>".
                val downloadUrl =
                    info.apkUrl +
                        (if (info.apkUrl.contains('?')) "&" else "?") +
                        System.currentTimeMillis().toString()
                val connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    useCaches = false
                    instanceFollowRedirects = true
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("User-Agent", "")
                }
                activeConnection = connection

                val code = connection.responseCode
                if (code !in 200..299) {
                    // Thrown so a bad status goes through the same cleanup and toast path as
                    // network errors.
                    throw IllegalStateException("HTTP $code")
                }

                // contentLengthLong is -1 when the server sends no length, and then only the
                // downloaded amount is shown.
                val totalBytes = connection.contentLengthLong
                var downloadedBytes = 0L
                var lastUiUpdateAt = 0L

                BufferedInputStream(connection.inputStream).use { input ->
                    FileOutputStream(outputApk).use { output ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        while (true) {
                            // Cancellation is seen between reads, so it can wait for a blocked
                            // read, up to the read timeout.
                            if (userCanceled.get()) break
                            val read = input.read(buffer)
                            // read returns -1 at end of stream; a zero-length read also stops the
                            // loop.
                            if (read <= 0) break

                            output.write(buffer, 0, read)
                            downloadedBytes += read

                            val now = System.currentTimeMillis()
                            // lastUiUpdateAt starts at 0, so the first chunk always posts a
                            // progress update.
                            if (now - lastUiUpdateAt < UI_PROGRESS_THROTTLE_MS) continue
                            lastUiUpdateAt = now

                            // Copied into a val because the lambda would otherwise capture the
                            // mutable variable and read a later total when it runs.
                            val downloadedSoFar = downloadedBytes
                            mainHandler.post {
                                if (totalBytes > 0) {
                                    // 5 MB of a 20 MB file gives 25; coerceIn keeps the bar at 100
                                    // if the server sends more than it announced.
                                    val percent = ((downloadedSoFar * 100) / totalBytes).toInt().coerceIn(0, 100)
                                    progressBar.isIndeterminate = false
                                    progressBar.progress = percent
                                    progressText.text = String.format(
                                        Locale.US,
                                        "",
                                        percent,
                                        downloadedSoFar / (1024.0 * 1024.0),
                                        totalBytes / (1024.0 * 1024.0)
                                    )
                                } else {
                                    progressText.text = String.format(
                                        Locale.US,
                                        "",
                                        downloadedSoFar / (1024.0 * 1024.0)
                                    )
                                }
                            }
                        }
                        output.flush()
                    }
                }

                // The Cancel button already dismissed the dialog, so this only discards the
                // partial file.
                if (userCanceled.get()) {
                    outputApk.delete()
                    return@execute
                }

                // Remember the downloaded release so the same APK isn't offered again.
                appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_LAST_INSTALLED_OTA_CODE, info.versionCode)
                    .putString(KEY_LAST_INSTALLED_OTA_NAME, info.versionName)
                    .putString(KEY_LAST_INSTALLED_OTA_URL, info.apkUrl)
                    .commit()

                // The commit above writes synchronously on the executor, so the release is
                // recorded before the installer is shown.
                mainHandler.post {
                    if (dialog.isShowing) dialog.dismiss()
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        installOrRequestPermission(activity, outputApk)
                    }
                }
            } catch (_: Throwable) {
                // Any failure, including a bad status or a write error, discards the partial file
                // before the dialog closes.
                outputApk.delete()
                mainHandler.post {
                    if (dialog.isShowing) dialog.dismiss()
                    // No failure toast after the user cancelled, even if the stream broke while
                    // stopping.
                    if (!userCanceled.get() && !activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, R.string.ota_download_failed, Toast.LENGTH_LONG).show()
                    }
                }
            } finally {
                // Disconnects only if a connection was opened; an invalid URL fails before that
                // and leaves it null.
                activeConnection?.disconnect()
            }
        }
    }

    /**
     * Launches the installer at once, or on Android O and later parks the file and sends the user
     * to this app's "install unknown apps" settings screen first.
     */
    private fun installOrRequestPermission(activity: Activity, apkFile: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = activity.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                // Set before the dialog so that returning from Settings lets
                // resumePendingInstallIfReady find the file.
                pendingInstallApk = apkFile
                AlertDialog.Builder(activity)
                    .setTitle(R.string.ota_install_permission_title)
                    .setMessage(R.string.ota_install_permission_message)
                    .setPositiveButton(R.string.ota_open_settings) { _, _ ->
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                        // The user comes back to the activity afterwards, and the next automatic
                        // checkForUpdates call launches the install.
                        activity.startActivity(intent)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        // Forget the pending install; the downloaded APK is left in place.
                        pendingInstallApk = null
                    }
                    .show()
                return
            }
        }

        launchApkInstaller(activity, apkFile)
    }

    private fun launchApkInstaller(activity: Activity, apkFile: File) {
        try {
            val authority = "${activity.packageName}${FILE_PROVIDER_SUFFIX}"
            val apkUri = FileProvider.getUriForFile(activity, authority, apkFile)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Gives the package installer read access to the content URI for this intent only.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(installIntent)
        } catch (_: Throwable) {
            // Any failure, such as an unmatched provider authority or no app able to handle the
            // intent, shows the download-failed toast.
            Toast.makeText(activity, R.string.ota_download_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Picks one language's changelog and falls back to the other when it is blank, so text present
     * in either field is shown.
     */
    private fun pickLocalizedChangelog(info: ReleaseInfo): String {
        // Only the language part of the default locale is used, lowercased with a fixed locale so
        // the result does not depend on locale-specific case rules.
        val tag = Locale.getDefault().language.lowercase(Locale.US)
        val useSr = tag.startsWith("")
        return if (useSr) {
            info.changelogSr.ifBlank { info.changelogEn }
        } else {
            info.changelogEn.ifBlank { info.changelogSr }
        }
    }

    private fun resolveInstalledVersion(context: Context): Pair<Long, String> {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from Android P; older releases only have the deprecated int
            // field.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            val versionName = packageInfo.versionName?.takeIf { it.isNotBlank() }

            val effectiveVersionCode = maxOf(versionCode, 10006L)
            val effectiveVersionName = versionName ?: "1.0.0.6"
            effectiveVersionCode to effectiveVersionName
        } catch (_: Throwable) {
            10006L to "1.0.0.6"
        }
    }

    /**
     * Pure decision with no Android calls: first a guard against re-offering the release already
     * downloaded, then a comparison with the installed version.
     */
    internal fun shouldOfferUpdate(
        remoteVersionCode: Int,
        remoteVersionName: String,
        remoteApkUrl: String,
        installedVersionCode: Long,
        installedVersionName: String,
        lastInstalledOtaCode: Int,
        lastInstalledOtaName: String,
        lastInstalledOtaUrl: String,
    ): Boolean {
        // Without a download URL there is nothing to offer.
        if (remoteApkUrl.isBlank()) return false

        // If we already downloaded+offered install for this remote release, do not re-prompt for the same APK.
        if (lastInstalledOtaCode > 0 && remoteVersionCode > 0) {
            // A release older than the one already downloaded is never offered.
            if (remoteVersionCode < lastInstalledOtaCode) {
                return false
            }
            // For the same code, the offer comes back only if the URL changed or the name grew.
            // With code 42 and name 2.1 recorded, a remote 42 named 2.1.1 at the same URL passes
            // on to the installed-version comparison.
            if (remoteVersionCode == lastInstalledOtaCode) {
                val sameUrl =
                    lastInstalledOtaUrl.isBlank() || remoteApkUrl == lastInstalledOtaUrl
                val versionNameStillNewer =
                    !remoteVersionName.isBlank() &&
                        lastInstalledOtaName.isNotBlank() &&
                        isRemoteNewer(remoteVersionName, lastInstalledOtaName)
                if (sameUrl && !versionNameStillNewer) {
                    return false
                }
            }
        }

        // For example, remote 43 against installed 42 is offered at once, whatever the names say.
        if (remoteVersionCode.toLong() > installedVersionCode) return true

        // With equal codes, only a newer non-blank name triggers an offer; a lower remote code is
        // never offered.
        if (remoteVersionCode.toLong() == installedVersionCode && remoteVersionName.isNotBlank()) {
            return isRemoteNewer(remoteVersionName, installedVersionName)
        }

        return false
    }

    /** Compares versions segment by segment (numeric segments, missing ones count as 0). */
    internal fun isRemoteNewer(remote: String, local: String): Boolean {
        // Segments that are not integers are dropped by mapNotNull, which shifts the segments
        // after them to earlier positions.
        fun parts(s: String): List<Int> =
            s.split(*charArrayOf())
                .mapNotNull { it.toIntOrNull() }

        val r = parts(remote)
        val l = parts(local)
        // The shorter list is padded with zeros, so [1, 2] and [1, 2, 0] compare equal, and [1,
        // 10] beats [1, 9].
        val maxLen = maxOf(r.size, l.size)
        for (i in 0 until maxLen) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            if (rv != lv) {
                // The first differing segment decides the result; later segments are ignored.
                return rv > lv
            }
        }
        // Equal versions are not newer, so an equal remote name is never offered.
        return false
    }

    /**
     * Requires only the INTERNET capability on the active network, not that the connection has
     * been validated.
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun isRoaming(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // From Android P, roaming is read from the active network's capabilities.
        if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val network = cm.activeNetwork
            val caps = network?.let { cm.getNetworkCapabilities(it) }
            // Only a cellular network can be roaming here; Wi-Fi or another transport counts as
            // not roaming.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            }
            return false
        }

        // Before Android P, or without a ConnectivityManager, the telephony roaming flag is used,
        // and a missing TelephonyManager counts as not roaming.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        @Suppress("DEPRECATION")
        return tm?.isNetworkRoaming == true
    }
}
