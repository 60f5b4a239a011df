/*
 * Looks for a newer app release on the site, stores it in the repository and downloads and checks
 * its installer. check reads the site manifest at most once a day unless forced, validates it,
 * saves the release under "app_release" and may send one notice per release. available reads that
 * saved record back later. prepare downloads the APK into the cache and returns it only after
 * checking its size, SHA-256, package and version.
 */
package ru.melredor.imperialschool.views

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

object AppRelease {
    // Version code of the installed build; only newer releases are offered.
    private const val BuildNumber = BuildConfig.VERSION_CODE
    private const val Manifest = "${SITE}android-release.json"
    private const val Downloads = "${SITE}downloads/"
    /**
     * Upper bound for the declared installer size, 512 MiB (536,870,912 bytes).
     */
    private const val MaxAPK = 512L * 1024L * 1024L

    fun available(repo: Repository): JSONObject? = try {
        // A missing or malformed record gives null. So does one that is not newer or whose URL
        // fails validURL.
        JSONObject(repo.text("app_release", "{}")).takeIf { it.optLong("build") > BuildNumber && validURL(it.optString("url")) }
    } catch (e: Exception) { null }

    // Accepts only a plain ".apk" file name directly under the downloads folder.
    private fun validURL(url: String) = url.startsWith(Downloads) && runCatching {
        // Percent-escapes are decoded before the check, so an encoded "%2F" is rejected as a '/'
        // separator.
        val name = Uri.decode(url.removePrefix(Downloads))
        name.isNotBlank() && name.none { it == '/' || it == '\\' || it.code < 32 || it.code == 127 } &&
                !url.contains('?') && !url.contains('#') && name.endsWith(".apk", true)
    }.getOrDefault(false)

    fun prepare(context: Context, release: JSONObject): File {
        val url = release.getString("url"); val size = release.getLong("bytes"); val hash = release.getString("sha256")
        requireView(validURL(url) && size in 1..MaxAPK && hash.matches(Regex("[a-f0-9]{64}")), "Неверные сведения об установщике")
        val folder = File(context.cacheDir, "views-updates").apply { mkdirs() }
        val target = File(folder, "$hash.apk")
        // A cached file named by its hash is reused only if it passes the full check again;
        // otherwise it is downloaded anew.
        if (target.isFile && isValidApk(size, hash, context, release, target)) return target
        // The download goes to a temporary file, so the hash-named target appears only after it is
        // verified. The finally block removes the temporary file if it is still there.
        val temporary = File.createTempFile("views-", ".apk", folder)
        try {
            Net.installer(url, temporary, size)
            requireView(isValidApk(size, hash, context, release, temporary), "APK не прошёл проверку размера, SHA-256 или версии")
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally { temporary.delete() }
        return target
    }

    @Suppress("DEPRECATION")
    private fun isValidApk(size: Long, hash: String, context: Context, release: JSONObject, file: File): Boolean {
        if (file.length() != size || Net.sha(file) != hash) return false
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: return false
        // longVersionCode exists only from API 28 (P); older systems expose the int versionCode.
        val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return info.packageName == BuildConfig.APPLICATION_ID && info.versionName == release.getString("version") &&
                build == release.getLong("build") && build > BuildNumber
    }

    fun check(context: Context, repo: Repository, force: Boolean = false): String {
        val now = System.currentTimeMillis()
        // Skips the check if less than 24 hours (86,400,000 ms) have passed. A stored time later
        // than now does not block a check.
        if (!force && now >= repo.number("app_checked") && now - repo.number("app_checked") < 86_400_000L) return ""
        // The time is saved before the fetch, so a failed fetch still counts as that day's check.
        repo.putNumber("app_checked", now)
        val text = String(Net.json("$Manifest?v=$now", 100_000L))
        val data = JSONObject(text)
        requireView(data.getInt("schema") == 1 && data.getString("app_id") == BuildConfig.APPLICATION_ID &&
                data.getString("platform") == "android", "Неверные сведения о версии")
        // Saving "{}" makes available return null.
        if (data.isNull("release")) { repo.put("app_release", "{}"); return "Сайт пока не опубликовал сведения о версии Android." }
        val release = data.getJSONObject("release")
        requireView(release.getString("version").matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) &&
                release.getLong("build") in 1..2_147_483_647L && release.getLong("bytes") > 0 &&
                release.getString("sha256").matches(Regex("[a-f0-9]{64}")) && validURL(release.getString("url")), "Неверные сведения о версии")
        repo.put("app_release", release.toString())
        if (release.getLong("build") <= BuildNumber) return "Установлена актуальная версия приложения."
        // Key such as "1.2.3+45", so each version and build is announced once.
        val notice = "${release.getString("version")}+${release.getLong("build")}"
        if (repo.settings().notifyApp && repo.text("app_notified") != notice) {
            repo.put("app_notified", notice)
            Notices.send(context, 2, "Виды Школы Империи · обновление", "Доступна версия ${release.getString("version")}. Скачать её можно в приложении.")
        }
        return "Доступна версия ${release.getString("version")}."
    }
}
