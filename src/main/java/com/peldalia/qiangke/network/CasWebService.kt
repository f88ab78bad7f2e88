package com.peldalia.qiangke.network

/** 统一身份认证（CAS）接口；登录流程直接用 NetworkManager.loginClient 请求。 */
interface CasWebService
