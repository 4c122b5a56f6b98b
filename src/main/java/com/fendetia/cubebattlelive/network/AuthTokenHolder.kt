package com.fendetia.cubebattlelive.network

import java.util.concurrent.atomic.AtomicReference

/** Mutable bearer token, read by the auth interceptor in [ApiClient]. */
object AuthTokenHolder {
    /**
     * The atomic reference makes a token set on one thread visible to OkHttp's threads. Null means
     * no Authorization header is sent.
     */
    private val ref = AtomicReference<String?>(null)
    var token: String?
        get() = ref.get()
        set(value) = ref.set(value)
}
