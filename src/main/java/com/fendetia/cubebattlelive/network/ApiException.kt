package com.fendetia.cubebattlelive.network

/** A mobile-API failure. [unauthorized] flags a 401. */
class ApiException(
    val statusCode: Int,
    message: String,
    val unauthorized: Boolean = false,
) : Exception(message)
