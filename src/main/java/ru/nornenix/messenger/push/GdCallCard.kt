/*
 * Posts, silences and removes the ringing incoming-call notification for a chat, one call at a
 * time. `present` builds the card from the push JSON, with caller name, avatar, full-screen
 * screen, and accept and reject actions, after checking that no other call is ringing or being
 * answered. `silenceForAnswer` swaps the ringing card for a silent copy marked as answering, which
 * later `present` calls respect. `dismissForEvent` and `dismiss` cancel it. Each instance shares
 * one lock and the companion-level `publishedCalls` map, so calls on different instances or
 * threads see the same record of posted calls.
 */
package ru.nornenix.messenger.push

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import org.json.JSONObject
import pro.greendata.app.messenger.R
import java.util.Locale
import java.util.UUID

/**
 * Holds only the Context; all cross-call state lives in the companion object, so any number of
 * instances can be created per push.
 */
class GdCallCard(private val context: Context) {
    private companion object {
        private const val LOG_TAG = "GdPush"

        private const val INCOMING_CALL = "incomingCall"
        private const val CALL_ACCEPTED = "callAccepted"
        private const val CALL_REJECTED = "callRejected"
        private const val CALL_CLOSED = "callClosed"

        /**
         * New channel id; `ensureCallChannel` copies settings from the older "calls" channel when
         * it builds this one.
         */
        private const val CALLS_CHANNEL = "calls.desktop.v1"
        private const val CALLS_CHANNEL_NAME = "Calls"
        /**
         * The id is the same for every call; the tag "call.<chatId>" is what tells chats apart, so
         * every lookup matches on tag and id together.
         */
        private const val CALL_NOTIFICATION_ID = 1
        private const val CALL_TAG_PREFIX = "call."
        /**
         * Extras keys written into the posted notification and read back from
         * `activeNotifications` to recognise it later.
         */
        private const val CALL_TOKEN = "gd.call.token"
        private const val CALL_ANSWERING = "gd.call.answering"
        private const val CALL_DEADLINE = "gd.call.deadline"

        /**
         * Twenty seconds, used both as the system timeout of the card and as the lifetime of a
         * `publishedCalls` entry.
         */
        private const val CALL_TIMEOUT_MS = 20_000L
        /**
         * Maps a call tag to the `elapsedRealtime` moment after which the entry counts as stale;
         * it covers the gap before a posted notification shows up in `activeNotifications`.
         */
        private val publishedCalls = mutableMapOf<String, Long>()

        private const val CALL_ACTION_OPEN = "open"
        private const val CALL_ACTION_ACCEPT = "accept"
        private const val CALL_ACTION_REJECT = "reject"

        private const val CALL_DEEP_LINK_SCHEME = "gd"

        private const val CALL_ACCENT = 0xFF1DB577.toInt()

        /**
         * Guards `publishedCalls` and the check-then-post sequences in `present`, `dismiss` and
         * `silenceForAnswer`.
         */
        private val CALL_NOTIFICATION_LOCK = Any()

        /**
         * Tried in this order by `callerName`; the first key with a non-empty value wins.
         */
        private val CALL_NAME_KEYS = listOf(
            "chatName",
            "chatTitle",
            "callerName",
            "initiatorName",
            "title",
            "name",
        )
    }

    /**
     * Runs cheap checks first, then gathers names, avatar and profile outside the lock, then
     * repeats the checks inside the lock before posting. A `return` inside `synchronized` leaves
     * `present` itself, so the closing "present" log is written only after a post.
     */
    fun present(call: JSONObject, chatId: Long, appUserId: Long?) {
        val callTag = callNotificationTag(chatId)

        val manager = context.getSystemService(NotificationManager::class.java)

        // A card tagged for a different chat means another call is already ringing, so this one is
        // dropped rather than replacing it.
        val anotherCallIsShowing = manager?.activeNotifications?.any {
            it.tag?.startsWith(CALL_TAG_PREFIX) == true && it.tag != callTag
        } == true

        if (anotherCallIsShowing) {
            log(
                "skip",
                "reason=another call already ringing",
                "chatId=$chatId",
            )
            return
        }

        // A card for this chat that `silenceForAnswer` has marked as answering must not be
        // re-posted as ringing.
        val answerIsInProgress = manager?.activeNotifications?.any {
            it.tag == callTag &&
                it.id == CALL_NOTIFICATION_ID &&
                it.notification.extras.getBoolean(CALL_ANSWERING)
        } == true

        if (answerIsInProgress) {
            log("skip", "reason=answer in progress", "chatId=$chatId")
            return
        }

        if (GdCallState.busy()) {
            log(
                "skip",
                "reason=call already handled by app",
                "chatId=$chatId",
            )
            return
        }

        // The default of -1 and the `takeIf` turn a missing id into null; zero is kept here.
        val initiatorContactId = call.optLong("initiatorContactId", -1).takeIf { it >= 0 }
        val video = call.optBoolean("isVideoCall", false)
        val appUrl = call.optString("appUrl", "").trim()
        // A blank appUrl is passed as null so the profile is resolved from appUserId alone.
        val profile = GdProfiles(context).resolve(appUrl.ifEmpty { null }, appUserId)
        ensureCallChannel()

        val strings = callStrings()
        val callerName = callerName(call)
        val chatSource = GdChatName(context).of(
            chatId,
            Locale.getDefault().language,
            profile?.id,
        )
        // A name taken from the payload takes precedence over the one `GdChatName` looks up;
        // `nameSource` records which was used, for the log only.
        val chatName = callerName.ifEmpty { chatSource.name }

        val nameSource = if (callerName.isNotEmpty()) {
            "payload"
        } else {
            chatSource.source
        }

        val isGroupCall = chatSource.isGroupCall(call)

        val image = GdNotificationAvatar(context).forCall(
            isGroup = isGroupCall,
            initiatorContactId = initiatorContactId,
            callAvatarId = chatSource.chatAvatarId,
            chatLabel = chatName,
            profileId = profile?.id,
        )

        // With no name from either source, the title falls back to the localized "incoming call"
        // text.
        val incomingTitle = chatName.ifEmpty { strings.incoming }

        // A stable Person key, for example "user.7" with an initiator or "call.42" without one for
        // chat 42.
        val callerKey = initiatorContactId
            ?.let { "user.$it" }
            ?: "call.$chatId"

        val caller = Person.Builder()
            .setName(incomingTitle)
            .setKey(callerKey)
            .setImportant(true)
            .also { builder ->
                image.bitmap?.let {
                    builder.setIcon(IconCompat.createWithBitmap(it))
                }
            }
            .build()

        // Everything from here to `notify` runs under the lock, so two pushes for the same call
        // cannot both pass the checks and post twice.
        synchronized(CALL_NOTIFICATION_LOCK) {
            val postedAt = System.currentTimeMillis()
            val now = SystemClock.elapsedRealtime()

            // Entries whose expiry is at or before now are pruned first, so a call that timed out
            // no longer blocks new ones.
            val staleTags = publishedCalls
                .filterValues { it <= now }
                .keys

            publishedCalls.keys.removeAll(staleTags)

            val currentNotification = manager?.activeNotifications?.firstOrNull {
                it.tag == callTag && it.id == CALL_NOTIFICATION_ID
            }

            // An answering card found here ends `present` without a log line, unlike the earlier
            // check.
            if (currentNotification?.notification?.extras?.getBoolean(CALL_ANSWERING) == true) {
                return
            }

            // Either the card is already visible, or it was posted within the last twenty seconds
            // and may not be listed by the system yet.
            if (
                currentNotification != null ||
                callTag in publishedCalls
            ) {
                log(
                    "skip",
                    "reason=incoming call already published",
                    "chatId=$chatId",
                )
                return
            }

            if (GdCallState.busy()) {
                return
            }

            // The checks made before the lock are repeated because another thread may have posted
            // in between.
            val hasActiveCall = manager?.activeNotifications?.any {
                it.tag?.startsWith(CALL_TAG_PREFIX) == true && it.tag != callTag
            } == true

            if (hasActiveCall) {
                return
            }

            // After pruning, any unexpired entry for another chat also blocks, even if its card is
            // not visible.
            if (publishedCalls.isNotEmpty()) {
                return
            }

            // A fresh token per post ties the accept link, the reject fallback link, the
            // full-screen screen and `silenceForAnswer` to this one notification.
            val callToken = UUID.randomUUID().toString()
            // Wall-clock deadline stored in the extras; for example, a post at 1,000,000 ms gives
            // 1,020,000.
            val deadline = postedAt + CALL_TIMEOUT_MS

            val fullScreen = fullScreen(
                chatId = chatId,
                call = call,
                appUserId = appUserId,
                token = callToken,
            )

            val acceptIntent = callPendingIntent(
                chatId = chatId,
                action = CALL_ACTION_ACCEPT,
                initiatorContactId = initiatorContactId,
                video = video,
                token = callToken,
                profileId = profile?.id,
            )

            val rejectIntent = callRejectIntent(
                chatId = chatId,
                initiatorContactId = initiatorContactId,
                video = video,
                appUrl = appUrl,
                appUserId = appUserId,
                token = callToken,
            )

            val builder = NotificationCompat.Builder(context, CALLS_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(incomingTitle)
                .setContentText(strings.incoming)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(CALL_ACCENT)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                .setTimeoutAfter(CALL_TIMEOUT_MS)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true)

            // Before Android O the sound is set per notification; from O onward it comes from the
            // channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(incomingRingtone(), AudioManager.STREAM_RING)
            }

            // From Android 12 the platform call style draws the caller and both buttons; earlier
            // versions get two plain actions and a large icon instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(
                        caller,
                        rejectIntent,
                        acceptIntent,
                    )
                )
            } else {
                builder.addAction(
                    R.drawable.ic_call_decline,
                    strings.decline,
                    rejectIntent,
                ).addAction(
                    R.drawable.ic_call_answer,
                    strings.accept,
                    acceptIntent,
                )

                image.bitmap?.let(builder::setLargeIcon)
            }

            val notification = builder.build()

            notification.extras.putString(CALL_TOKEN, callToken)
            notification.extras.putLong(CALL_DEADLINE, deadline)
            // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or
            // updated.
            notification.flags = notification.flags or Notification.FLAG_INSISTENT

            NotificationManagerCompat.from(context)
                .notify(callTag, CALL_NOTIFICATION_ID, notification)

            // Expiry is recorded on the monotonic clock, so changes to the wall clock do not
            // affect pruning.
            publishedCalls[callTag] = now + CALL_TIMEOUT_MS
        }

        // `canUseFullScreenIntent` exists only from Android 14, so earlier versions log "n/a".
        log(
            "present",
            "reason=incoming call",
            "fullScreenAllowed=${
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    value(manager?.canUseFullScreenIntent())
                } else {
                    "n/a"
                }
            }",
            "chatId=$chatId",
            "video=$video",
            "hasInitiator=${initiatorContactId != null}",
            "hasName=${chatName.isNotEmpty()}",
            "nameSource=$nameSource",
            "profile=${if (profile != null) "exact" else "unknown"}",
            "avatar=${image.source}",
            "group=$isGroupCall",
            "style=${
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "call" else "actions"
            }",
            "tag=$callTag",
            "source=native",
        )
    }

    /**
     * The "data" field is a JSON string parsed separately; if parsing fails, only top-level fields
     * are used. For each key the top level is checked before "data", so a "chatName" inside data
     * beats a top-level "title".
     */
    private fun callerName(call: JSONObject): String {
        val data = runCatching {
            JSONObject(call.optString("data", ""))
        }.getOrNull()

        return CALL_NAME_KEYS.firstNotNullOfOrNull { key ->
            call.optText(key).takeIf { it.isNotEmpty() }
                ?: data?.optText(key)?.takeIf { it.isNotEmpty() }
        }.orEmpty()
    }

    /**
     * "callClosed" always clears the card. "callAccepted" and "callRejected" clear it only when
     * the event's initiator is the resolved profile's own user, so a device is cleared by its own
     * action. Any other event is logged and ignored.
     */
    fun dismissForEvent(
        call: JSONObject,
        chatId: Long,
        eventIdentifier: String,
        appUserId: Long?,
    ) {
        if (eventIdentifier == CALL_CLOSED) {
            dismiss(chatId = chatId, eventIdentifier = eventIdentifier)
            return
        }

        if (
            eventIdentifier != CALL_ACCEPTED &&
            eventIdentifier != CALL_REJECTED
        ) {
            log(
                "skip",
                "reason=event does not end incoming call",
                "chatId=$chatId",
                "event=${value(eventIdentifier.ifEmpty { null })}",
            )
            return
        }

        // Here `takeIf { it > 0 }` also treats zero as absent.
        val initiatorContactId = call.optLong("initiatorContactId", -1).takeIf { it > 0 }
        val appUrl = call.optString("appUrl", "").trim()
        val profile = GdProfiles(context).resolve(appUrl.ifEmpty { null }, appUserId)
        val profileUserId = profile?.userId
        // Null when either id is unknown, true only when both are known and equal; null and false
        // both lead to the skip below.
        val own = initiatorContactId?.let { initiator -> profileUserId?.let { it == initiator } }

        if (own != true) {
            log(
                "skip",
                "reason=not own action",
                "chatId=$chatId",
                "event=$eventIdentifier",
                "own=${value(own)}",
            )
            return
        }

        dismiss(chatId = chatId, eventIdentifier = eventIdentifier)
    }

    /**
     * Cancels the card for the chat if it was recorded or is visible, then tells the full-screen
     * screen to close. The early `return` inside the lock also skips the broadcast and the
     * "dismiss" log.
     */
    fun dismiss(
        chatId: Long,
        eventIdentifier: String,
    ) {
        val callTag = callNotificationTag(chatId)

        synchronized(CALL_NOTIFICATION_LOCK) {
            // Removal always runs first, so the chat's entry is cleared even when no card is
            // visible.
            val knownCall = publishedCalls.remove(callTag) != null

            val manager = context.getSystemService(NotificationManager::class.java)
            val visibleCall = manager?.activeNotifications?.any {
                it.tag == callTag
            } == true

            if (!knownCall && !visibleCall) {
                log(
                    "skip",
                    "reason=no call notification for chat",
                    "chatId=$chatId",
                    "event=${value(eventIdentifier.ifEmpty { null })}",
                )
                return
            }

            NotificationManagerCompat.from(context)
                .cancel(callTag, CALL_NOTIFICATION_ID)
        }

        // Sent outside the lock, after the cancel.
        GdIncomingCallActivity.broadcastClose(context, chatId)

        log(
            "dismiss",
            "reason=call event",
            "chatId=$chatId",
            "event=$eventIdentifier",
            "source=native",
        )
    }

    /**
     * Creates the call channel once; a channel's sound and importance cannot be changed by the app
     * after creation, so these values are fixed at first run.
     */
    private fun ensureCallChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return

        if (manager.getNotificationChannel(CALLS_CHANNEL) != null) {
            return
        }

        // Settings from the older "calls" channel, if present, carry over into the new one.
        val legacyChannel = manager.getNotificationChannel("calls")
        val defaultRing = incomingRingtone()

        // An existing importance on the older channel is kept; otherwise high importance is used
        // so the card can pop up and ring.
        val importance = legacyChannel?.importance
            ?: NotificationManager.IMPORTANCE_HIGH

        val channel = NotificationChannel(
            CALLS_CHANNEL,
            CALLS_CHANNEL_NAME,
            importance,
        ).apply {
            setShowBadge(false)

            // The legacy channel's sound is kept when it is muted or differs from the default ringtone.
            val keepLegacySound = legacyChannel != null && (
                legacyChannel.sound == null ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && legacyChannel.hasUserSetSound() ||
                    legacyChannel.sound != RingtoneManager.getActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_RINGTONE,
                    )
                )

            setSound(
                if (keepLegacySound) legacyChannel?.sound else defaultRing,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )

            // Vibration on/off, its pattern and lock-screen visibility are copied only when an
            // older channel exists; otherwise the system defaults stay.
            legacyChannel?.let { restored ->
                enableVibration(restored.shouldVibrate())
                restored.vibrationPattern?.let { setVibrationPattern(it) }
                lockscreenVisibility = restored.lockscreenVisibility
            }
        }

        manager.createNotificationChannel(channel)
    }

    /**
     * For chat 42 this gives "call.42".
     */
    private fun callNotificationTag(chatId: Long): String {
        return "$CALL_TAG_PREFIX$chatId"
    }

    private data class CallStrings(
        val incoming: String,
        val accept: String,
        val decline: String,
    )

    /**
     * Chosen from the device language: Russian and French have their own texts, and every other
     * language uses English.
     */
    private fun callStrings(): CallStrings {
        return when (Locale.getDefault().language) {
            "ru" -> CallStrings(
                incoming = "Входящий вызов...",
                accept = "Принять",
                decline = "Отклонить",
            )

            "fr" -> CallStrings(
                incoming = "Appel entrant...",
                accept = "Accepter",
                decline = "Décliner",
            )

            else -> CallStrings(
                incoming = "Incoming call...",
                accept = "Accept",
                decline = "Decline",
            )
        }
    }

    /**
     * Opens `GdCallActivity` with the call's deep link as its data; CLEAR_TOP with SINGLE_TOP lets
     * an existing instance on top receive the new link instead of stacking a second one.
     */
    private fun callPendingIntent(
        chatId: Long,
        action: String,
        initiatorContactId: Long?,
        video: Boolean,
        token: String,
        profileId: String?,
    ): PendingIntent {
        val deepLink = callDeepLink(
            chatId = chatId,
            action = action,
            initiatorContactId = initiatorContactId,
            video = video,
            token = token,
            profileId = profileId,
        )

        val intent = Intent(context, GdCallActivity::class.java).apply {
            data = deepLink
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // The request code is the hash of "<chatId>.<action>", so accept intents for different
        // chats are separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the link and token when
        // the same chat rings again.
        val requestCode = "$chatId.$action".hashCode()

        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT,
            backgroundLaunchOptions(),
        )
    }

    /**
     * Intent for the full-screen incoming-call screen; it carries the raw payload, the user id (-1
     * when null) and the token, and CLEAR_TASK starts that screen in a fresh task.
     */
    private fun fullScreen(
        chatId: Long,
        call: JSONObject,
        appUserId: Long?,
        token: String,
    ): PendingIntent {
        val intent = Intent(context, GdIncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("gd.call.payload", call.toString())
            putExtra("gd.call.appUserId", appUserId ?: -1L)
            putExtra("gd.call.linkToken", token)
        }

        // "<chatId>.fullscreen" keeps this request code apart from the accept and reject codes for
        // the same chat.
        return PendingIntent.getActivity(
            context,
            "$chatId.fullscreen".hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT,
            backgroundLaunchOptions(),
        )
    }

    private fun callDeepLink(
        chatId: Long,
        action: String,
        initiatorContactId: Long?,
        video: Boolean,
        token: String,
        profileId: String? = null,
    ): Uri {
        return Uri.parse("$CALL_DEEP_LINK_SCHEME://call")
            .buildUpon()
            .appendQueryParameter("chatId", chatId.toString())
            .appendQueryParameter("action", action)
            .appendQueryParameter("video", video.toString())
            .also { uri ->
                if (initiatorContactId != null) {
                    uri.appendQueryParameter(
                        "initiatorContactId",
                        initiatorContactId.toString(),
                    )
                }
            }
            .appendQueryParameter("token", token)
            .also { uri ->
                profileId?.let {
                    uri.appendQueryParameter("profileId", it)
                }
            }
            .build()
    }

    /**
     * Reject goes to the `GdCallReject` receiver rather than an activity; the chat id, app URL and
     * user id travel as extras, and a reject deep link is added as "gd.call.fallback". The link is
     * built without a profile id.
     */
    private fun callRejectIntent(
        chatId: Long,
        initiatorContactId: Long?,
        video: Boolean,
        appUrl: String,
        appUserId: Long?,
        token: String,
    ): PendingIntent {
        val intent = Intent(context, GdCallReject::class.java).apply {
            putExtra("gd.call.chatId", chatId)
            putExtra("gd.call.appUrl", appUrl)
            putExtra("gd.call.appUserId", appUserId ?: -1L)
            putExtra(
                "gd.call.fallback",
                callDeepLink(
                    chatId = chatId,
                    action = CALL_ACTION_REJECT,
                    initiatorContactId = initiatorContactId,
                    video = video,
                    token = token,
                ).toString(),
            )
        }

        // The ".silent" suffix keeps this request code apart from any "<chatId>.reject" code.
        val requestCode = "$chatId.$CALL_ACTION_REJECT.silent".hashCode()

        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Writes one line such as "[gd] Push: skip reason=... chatId=42" at info level.
     */
    private fun log(
        stage: String,
        vararg fields: String,
    ) {
        Log.i(
            LOG_TAG,
            "[gd] Push: $stage ${fields.joinToString(" ")}",
        )
    }

    /**
     * Prints null as "none" so missing values are visible in the log.
     */
    private fun value(value: Any?): String {
        return value?.toString() ?: "none"
    }

    /**
     * Turns the ringing card into a silent one for the rest of its twenty seconds once the user
     * starts answering. It acts only when the visible card carries the same token, so a stale
     * answer from an earlier ring does nothing.
     */
    fun silenceForAnswer(
        chatId: Long,
        token: String,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
            ?: return

        val tag = callNotificationTag(chatId)

        synchronized(CALL_NOTIFICATION_LOCK) {
            val visible = manager.activeNotifications.firstOrNull {
                it.tag == tag &&
                    it.id == CALL_NOTIFICATION_ID &&
                    it.notification.extras.getString(CALL_TOKEN) == token
            } ?: return

            // Already silenced, so a repeated call does nothing.
            if (visible.notification.extras.getBoolean(CALL_ANSWERING)) {
                return
            }

            val now = System.currentTimeMillis()
            // Cards without a stored deadline fall back to post time plus the timeout.
            val deadline = visible.notification.extras.getLong(CALL_DEADLINE, 0)
                .takeIf { it > 0 }
                ?: visible.postTime + CALL_TIMEOUT_MS

            // Example: posted at 1,000,000 with a deadline of 1,020,000 and silenced at 1,005,000
            // leaves 15,000 ms. The clamp keeps the value between 0 and 20,000 even if the clock
            // has moved.
            val remaining = (deadline - now).coerceIn(0, CALL_TIMEOUT_MS)

            // The deadline has passed, so the card is simply removed.
            if (remaining == 0L) {
                manager.cancel(tag, CALL_NOTIFICATION_ID)
                return
            }

            // The copy keeps the title and text but has no actions, full-screen intent, content
            // intent or insistent flag, and times out at the old deadline.
            val silent = NotificationCompat.Builder(context, CALLS_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(
                    visible.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                )
                .setContentText(
                    visible.notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                )
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setColor(CALL_ACCENT)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(remaining)
                .build()

            silent.extras.putString(CALL_TOKEN, token)
            // This flag is what makes `present` skip this chat until the card goes away.
            silent.extras.putBoolean(CALL_ANSWERING, true)
            silent.extras.putLong(CALL_DEADLINE, deadline)

            // The ringing card is removed before the silent copy is posted with the same tag and
            // id, so the copy is a new post rather than an update of the insistent one.
            manager.cancel(tag, CALL_NOTIFICATION_ID)
            manager.notify(
                tag,
                CALL_NOTIFICATION_ID,
                silent,
            )
        }
    }

    private fun backgroundLaunchOptions(): Bundle? {
        // From Android 15 a PendingIntent creator has to opt in to background activity starts,
        // which the full-screen, accept and reject screens rely on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return null
        }

        return ActivityOptions.makeBasic()
            .setPendingIntentCreatorBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
            )
            .toBundle()
    }

    /**
     * Points at the app's raw "gd_incoming_call" resource; it is used for the channel sound and,
     * before Android O, the notification sound.
     */
    private fun incomingRingtone(): Uri {
        return Uri.parse(
            "android.resource://${context.packageName}/raw/gd_incoming_call",
        )
    }
}
