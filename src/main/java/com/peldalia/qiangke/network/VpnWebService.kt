package com.peldalia.qiangke.network

/** WebVPN 接口；登录流程直接用 NetworkManager.loginClient 请求。 */
interface VpnWebService
