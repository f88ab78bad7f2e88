package com.peldalia.qiangke.ui.grab

import android.content.Context

import com.peldalia.qiangke.data.remote.AppConfig
import com.peldalia.qiangke.data.remote.ConfigRepository
import com.peldalia.qiangke.data.remote.ControlPlaneClient

internal suspend fun refreshConfigFromRemote(
    appCtx: Context,
    studentId: String,
): AppConfig? {
    var config = ConfigRepository.bindAndRefresh(appCtx, studentId)
    // Repository refresh gave nothing: bind directly and fetch the config from the client.
    if (config == null) {
        // The bind result is ignored; fetchConfig alone decides what is returned, which may still
        // be null.
        ControlPlaneClient.bind(appCtx, studentId)
        config = ControlPlaneClient.fetchConfig(appCtx)
    }
    return config
}
