package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/** 특정 유저 이름(username)만 보내는 간단한 요청 본문 (친구 요청 등). */
@Serializable
data class FriendUsernameRequest(
    val username: String
)
