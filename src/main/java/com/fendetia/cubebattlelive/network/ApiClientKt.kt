@file:JvmName("ApiClientKt")

package com.fendetia.cubebattlelive.network

import java.io.IOException
import retrofit2.HttpException

/**
 * Runs one API request and maps failures onto [ApiException]: 401 gets [ApiException.unauthorized]
 * set, other HTTP errors carry the server's `{error}` message, and transport failures
 * (IOException) become a network-style exception.
 */
suspend fun <T> apiCall(block: suspend () -> T): T = try {
    block()
} catch (error: HttpException) {
    val code = error.code()
    // An absent error body becomes "", which fails decoding and falls back to the generic message
    // below.
    val body = error.response()?.errorBody()?.string().orEmpty()
    val serverMessage = runCatching {
        ApiClient.json.decodeFromString(ErrorResponse.serializer(), body).error
    }.getOrNull()
    throw ApiException(code, serverMessage ?: "Request failed ($code).", unauthorized = code == 401)
} catch (error: ApiException) {
    // An ApiException thrown inside block is passed through as is, not wrapped again.
    throw error
} catch (error: IOException) {
    // Status 0 marks a failure with no HTTP response at all.
    throw ApiException(0, "Couldn't reach Cube Battle Live. Check your connection.")
}
