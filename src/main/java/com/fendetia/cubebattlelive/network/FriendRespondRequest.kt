package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

/** 수신한 친구 요청에 응답할 때 보내는 요청 본문. action: 요청에 대한 응답 동작. */
@Serializable
data class FriendRespondRequest(
    val requestId: String,
    val action: String
)
