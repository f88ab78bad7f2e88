package com.peldalia.qiangke.data.repository

import com.peldalia.qiangke.util.LoginPrefs

/** 把凭据包装成返回 (学号, CAS 密码) 的回调。 */
fun LoginPrefs.LoginData.credentialsOf(): () -> Pair<String, String> =
    { studentId to casPassword }
