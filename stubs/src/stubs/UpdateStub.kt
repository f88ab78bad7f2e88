/* Stand-in for the update manifests (https): update.json with a newer version, its APK and MD5. */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.peldalia.qiangke.BuildConfig
import java.security.MessageDigest

object UpdateStub : StubHandler {
    override val hosts = listOf("api.update.example", "api2.update.example", "gitee.com", "raw.githubusercontent.com", "github.com")

    /** The newer version served: one above the app's own versionCode. */
    val versionCode: Int get() = BuildConfig.VERSION_CODE + 1

    /** The bytes of the served APK (an archive placeholder with the version in it). */
    val apk: ByteArray get() = "PK\u0003\u0004qiangke-update-$versionCode".toByteArray()

    fun md5(bytes: ByteArray): String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    override fun handle(ex: StubExchange) {
        when {
            ex.path.endsWith("/update.json") -> manifest(ex)
            ex.path == "/apk/qiangke-$versionCode.apk" -> ex.sendBytes(200, apk, "application/vnd.android.package-archive")
            ex.path.endsWith("/releases/latest") -> ex.html("<html><body><a href=\"/apk/qiangke-$versionCode.apk\">v$versionCode</a></body></html>")
        }
    }

    private fun manifest(ex: StubExchange) {
        val m = JsonParser.parseString(StubServer.data("update_manifest.json")).asJsonObject
        m.addProperty("versionCode", versionCode)
        m.addProperty("apkUrl", "https://api.update.example/apk/qiangke-$versionCode.apk")
        m.addProperty("md5", md5(apk))
        ex.json(Gson().toJson(m))
    }
}
