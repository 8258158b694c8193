@file:JvmName("GdChatNameKt")

package ru.nornenix.messenger.push

import org.json.JSONObject

/** Trimmed text of [key], or empty when it is missing or JSON null. */
fun JSONObject.optText(key: String) = opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.trim().orEmpty()
