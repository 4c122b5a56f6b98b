/*
 * Selects whether the auth form logs a user in or signs one up.
 */
package com.fendetia.cubebattlelive.ui.auth

enum class AuthMode { LOGIN, SIGNUP }
