package com.peldalia.qiangke.network

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * 全应用共享的内存 Cookie 罐：VPN（TWFID）、CAS 与教务会话都放在这里。
 * 同名、同域、同路径的 Cookie 以新值覆盖；过期的在读取时剔除。
 */
class SmartCookieJar : CookieJar {

    private val cookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (c in cookies) put(c)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        removeExpired()
        return cookies.filter { it.matches(url) }
    }

    /** 是否还有未过期的 Cookie（会话是否可能仍有效）。 */
    @Synchronized
    fun hasActiveCookie(): Boolean {
        removeExpired()
        return cookies.isNotEmpty()
    }

    /** 手动写入 Cookie；domain 下的所有子域名都会带上它。 */
    @Synchronized
    fun setCookie(name: String, value: String, domain: String) {
        put(Cookie.Builder().name(name).value(value).domain(domain).path("/").build())
    }

    /** 按名称取任一域名下未过期的 Cookie 值（最后写入者优先）。 */
    @Synchronized
    fun getCookie(name: String): String? {
        removeExpired()
        return cookies.lastOrNull { it.name == name }?.value
    }

    @Synchronized
    fun clear() {
        cookies.clear()
    }

    private fun put(c: Cookie) {
        cookies.removeAll { it.name == c.name && it.domain == c.domain && it.path == c.path }
        if (c.expiresAt > System.currentTimeMillis()) cookies.add(c)
    }

    private fun removeExpired() {
        val now = System.currentTimeMillis()
        cookies.removeAll { it.expiresAt <= now }
    }
}
