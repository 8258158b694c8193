/*
 * Handles each incoming Firebase push and turns it into native Android notifications before
 * handing the raw message to the JS task manager. A push with a call entry goes to GdCallCard. A
 * new chat message builds or extends one MessagingStyle card per chat. Read and delete events
 * remove messages from the cards already shown. The cards carry their own state in extras: a long
 * array of message ids kept index-aligned with the style's messages, plus a plain-text flag.
 * decorate writes that state, and both the new-message path and the dismiss path read it back from
 * the active notifications.
 */
package ru.nornenix.messenger.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.RemoteMessageSerializer
import expo.modules.notifications.notifications.enums.NotificationPriority
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.notifications.model.triggers.FirebaseNotificationTrigger
import expo.modules.notifications.notifications.presentation.builders.ExpoNotificationBuilder
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import expo.modules.notifications.service.delegates.FirebaseMessagingDelegate
import expo.modules.notifications.service.delegates.SharedPreferencesNotificationCategoriesStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import ru.nornenix.readnotifications.GdNotificationGroup
import java.util.Date
import java.util.Locale

/**
 * Every card it posts uses notification id 0 with a per-chat tag, so tag alone tells chat cards
 * apart.
 */
class GdFirebaseMessagingService : ExpoFirebaseMessagingService() {
    /**
     * Any Throwable from presentation is logged only by its class name, so a bad payload never
     * prevents the forward in finally; the receive log comes first and records keys, ids and
     * lengths, not the text.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val type = data["notificationType"]
        logReceive(data, type)

        try {
            present(remoteMessage, data, type)
        } catch (error: Throwable) {
            log("skip", "reason=present failed", "error=${error.javaClass.name}")
        } finally {
            // Every remote message is forwarded to the JS task manager,
            // even when it was handled natively.
            FirebaseMessagingDelegate.runTaskManagerTasks(
                applicationContext,
                RemoteMessageSerializer.toBundle(remoteMessage),
            )
        }
    }

    /**
     * A "call" entry wins over notificationType, so a call push never shows as a message card;
     * unknown types are only logged.
     */
    private fun present(remoteMessage: RemoteMessage, data: Map<String, String>, type: String?) {
        val call = data[CALL_KEY]
        if (call != null) {
            presentCall(call, data)
            return
        }

        when (type) {
            NEW_MESSAGE -> presentMessage(remoteMessage, data)
            // type matched one of two non-null constants here, so the !! cannot throw.
            READ_MESSAGE, DELETE_MESSAGE -> dismissMessages(data, type!!)
            else -> log("skip", "reason=not a new message", "type=${value(type)}")
        }
    }

    private fun presentMessage(remoteMessage: RemoteMessage, data: Map<String, String>) {
        // Two messages of one chat arriving back to back must not both see an
        // "absent" card and both reset the history — serialize the whole
        // present path on this applicationContext.
        synchronized(applicationContext) { presentMessageLocked(remoteMessage, data) }
    }

    private fun presentMessageLocked(remoteMessage: RemoteMessage, data: Map<String, String>) {
        // Both ids are trimmed and parsed; a missing or non-numeric one drops the push, since the
        // chat id builds the card tag and the message id drives deduplication.
        val chatId = data["chatId"]?.trim()?.toLongOrNull()
        val messageId = data["messageId"]?.trim()?.toLongOrNull()
        if (chatId == null || messageId == null) {
            log(
                "skip",
                "reason=newMessage without ids",
                "chatId=${value(data["chatId"])}",
                "messageId=${value(data["messageId"])}",
            )
            return
        }

        val localizedText = localizedText(data, chatId, messageId)
        val messageTitle = data["title"].orEmpty()
        val chatName = data["chatName"].orEmpty()
        val isDirectChat = data["isDirect"] == "true"
        val userId = data["userId"]?.trim()?.toLongOrNull()
        // Direct chats title the card with the sender and fall back to the chat name, while groups
        // do the reverse; e.g. direct with title "Ann" and empty chatName gives "Ann".
        var conversationTitle = if (isDirectChat) {
            messageTitle.ifEmpty { chatName }
        } else {
            chatName.ifEmpty { messageTitle }
        }
        // Group chats prefix the sender name to the text shown outside the
        // conversation style.
        val fallbackText = if (isDirectChat || messageTitle.isEmpty()) {
            // A direct chat, or a group push without a title, shows the text alone; a group with
            // title "Ann" and text "hi" gives "Ann: hi", and with empty text just "Ann".
            localizedText
        } else if (localizedText.isEmpty()) {
            messageTitle
        } else {
            "$messageTitle: $localizedText"
        }
        val tag = notificationChatTag(chatId)
        val active = activeCard(tag)
        // Ids already recorded on this chat's open card; no card or no extra gives an empty list,
        // so a first message always passes the duplicate check.
        val knownIds = active?.extras?.getLongArray(EXTRA_MESSAGE_IDS)?.toList().orEmpty()
        // A re-delivered push for a message already on the card stops here, before any rebuild or
        // alert.
        if (messageId in knownIds) {
            log("skip", "reason=already shown", "chatId=$chatId", "messageId=$messageId", "tag=$tag")
            return
        }

        val profiles = GdProfiles(applicationContext)
        val applicationUrl = data["applicationUrl"]?.trim()?.ifEmpty { null }
        val applicationUserId = data["applicationUserId"]?.trim()?.toLongOrNull()
        val profile = profiles.resolve(applicationUrl, applicationUserId)
        // Cards of an inactive profile name that profile in their title.
        if (profile != null && !profile.active && profile.name.isNotEmpty()) {
            conversationTitle = conversationTitle + "" + profile.name
        }

        val avatars = GdNotificationAvatar(applicationContext)
        // The sender avatar is looked up in groups too; there a chat avatar, when found, takes the
        // large icon instead.
        val avatar = avatars.of(userId, messageTitle, profile?.id)
        val chatTitle = if (isDirectChat) null else GdChatName(applicationContext).of(
            chatId,
            Locale.getDefault().language,
            profile?.id,
        )
        val chatAvatar = if (isDirectChat) null else avatars.ofChat(
            chatTitle?.chatAvatarId,
            chatName,
            profile?.id,
        )

        // Keying by numeric user id keeps two senders with the same display name apart; without an
        // id the name is the key, e.g. "name.Ann".
        val senderPerson = Person.Builder().setName(messageTitle)
            .setKey(if (userId != null) "user.$userId" else "name.$messageTitle")
            .let { builder ->
                val avatarImage = avatar.bitmap
                if (avatarImage != null) builder.setIcon(IconCompat.createWithBitmap(avatarImage)) else builder
            }
            .build()
        // The conversation's own user is the profile that would send the reply.
        val replyProfile = profiles.resolveForReply(
            data["applicationUrl"],
            data["applicationUserId"]?.toLongOrNull(),
        )
        // Own name: the per-chat name resolved for this profile, then the
        // profile's own name, then a generic label.
        val replyUserName = replyProfile?.let { profile ->
            GdChatName(applicationContext)
                .ownUserName(profile, Locale.getDefault().language).takeIf { it.isNotBlank() }
        } ?: replyProfile?.name?.takeIf { it.isNotBlank() }
            ?: GdNotificationReply.string(applicationContext, "self")
                .ifBlank { getString(android.R.string.untitled) }
        val replyUserId = replyProfile?.userId
        val replyUserKey = if (replyUserId != null) "user.$replyUserId" else ""
        val replyPerson = Person.Builder().setName(replyUserName)
            .setKey(replyUserKey)
            .let { builder ->
                val selfAvatar = replyProfile?.let {
                    GdNotificationAvatar(applicationContext).of(it.userId, replyUserName, it.id).bitmap
                }
                if (selfAvatar != null) builder.setIcon(IconCompat.createWithBitmap(selfAvatar)) else builder
            }
            .build()
        // The style is built around the replying user, so messages added with senderPerson render
        // as coming from someone else.
        val style = NotificationCompat.MessagingStyle(replyPerson)
            .setGroupConversation(!isDirectChat)
            .setConversationTitle(conversationTitle)
        // The message ids travel in the card extras; the existing history is
        // only reused when it is exactly aligned with those ids.
        val previousMessages = if (active != null) {
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(active)?.messages
        } else null
        val history = previousMessages.orEmpty()
        // Old messages are replayed only when their count equals the id count, and at most
        // HISTORY_LIMIT - 1 of them so the new one makes ten; e.g. 10 messages with 10 ids replay
        // the last 9, while 3 ids with 2 messages replay none and the card restarts with one
        // message.
        val replayed = if (history.size == knownIds.size) {
            history.takeLast(HISTORY_LIMIT - 1)
        } else {
            emptyList()
        }
        // On Android 9+ the system renders the sender itself, so group messages
        // carry the bare text. Older devices get "Name: text" instead.
        val sdk28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        // A group card not stamped as plain text still holds "Name: " prefixes,
        // which are removed when its history is carried over.
        val stripSenderPrefix = !isDirectChat && sdk28 &&
            active?.extras?.getBoolean(EXTRA_PLAIN_STYLE_TEXT, false) != true
        replayed.forEach { message ->
            if (!stripSenderPrefix) {
                style.addMessage(message)
            } else {
                // For sender "Ann", text "Ann: hi" becomes "hi", text exactly "Ann" becomes empty,
                // and any other text is kept unchanged.
                val senderName = message.person?.name?.toString().orEmpty()
                var text = message.text?.toString().orEmpty()
                if (senderName.isNotEmpty()) {
                    if (text == senderName) {
                        text = ""
                    } else if (text.startsWith("$senderName: ")) {
                        text = text.removePrefix("$senderName: ")
                    }
                }
                // The rebuilt message keeps the original timestamp and person; only its text
                // differs.
                style.addMessage(NotificationCompat.MessagingStyle.Message(text, message.timestamp, message.person))
            }
        }
        // Only groups below Android 9 get the prefixed text, matching the form their replayed
        // messages already hold.
        style.addMessage(
            if (!isDirectChat && !sdk28) fallbackText else localizedText,
            remoteMessage.sentTime,
            senderPerson,
        )
        // Ids are cut to the same count as the replayed messages, so index i of the array still
        // names message i of the style; e.g. known ids 1..10 with 9 replayed and new id 11 give
        // 2..11.
        val messageIds = (knownIds.takeLast(replayed.size) + messageId).toLongArray()

        // On Android 8+ the channel has to exist before posting; withChannel below points the Expo
        // trigger at it.
        ensureChannel()
        // The body carries the whole push data plus the card marker; style, icon, count and extras
        // are set later in decorate.
        val content = NotificationContent.Builder()
            .setTitle(conversationTitle)
            .setText(fallbackText)
            .setBody(JSONObject(data).put(CARD_MARKER, true))
            .setPriority(NotificationPriority.HIGH)
            .setAutoDismiss(true)
            .build()
        // The chat tag doubles as the request identifier, so every message of one chat addresses
        // the same card.
        val notification = expo.modules.notifications.notifications.model.Notification(
            NotificationRequest(tag, content, FirebaseNotificationTrigger(withChannel(remoteMessage))),
            Date(remoteMessage.sentTime),
        )
        val chatAvatarBitmap = chatAvatar?.bitmap
        // A conversation shortcut is tried only for a group with a resolved profile and a chat
        // avatar bitmap; a null id means the card is posted without one.
        val shortcutId = if (!isDirectChat && profile != null && chatAvatarBitmap != null) {
            publishGroupShortcut(chatId, profile.id, conversationTitle, chatAvatarBitmap, senderPerson)
        } else {
            null
        }
        // Publishing with the chat tag and id 0 replaces any earlier card of this chat.
        GdNotificationGroup.publish(
            applicationContext,
            tag,
            EXPO_NOTIFICATION_ID,
            decorate(
                notification, style, messageIds,
                (chatAvatar ?: avatar).bitmap,
                sdk28,
                shortcutId,
                JSONObject(data)),
        )
        // Logs counts, lengths and avatar sources only, never the message text.
        log(
            "present",
            "chatId=$chatId",
            "messageId=$messageId",
            "titleLength=${conversationTitle.length}",
            "bodyLength=${fallbackText.length}",
            "tag=$tag",
            "messages=${messageIds.size}",
            "history=${history.size}",
            "avatar=${avatar.source}",
            "chatAvatar=${chatAvatar?.source ?: "none"}",
            "conversationShortcut=${if (shortcutId == null) "fallback" else "published"}",
            "profile=${if (profile != null) "exact" else "unknown"}",
            "direct=$isDirectChat",
            "source=native",
        )
    }

    private fun dismissMessages(data: Map<String, String>, type: String) {
        // All cancels and rebuilds of one sync run as a single batch of group updates.
        GdNotificationGroup.batch(applicationContext) { dismissMessagesLocked(data, type) }
    }

    private fun dismissMessagesLocked(data: Map<String, String>, type: String) {
        // E.g. messageId "5" with messageIds "7, 8,9" gives {5, 7, 8, 9}; with no ids there is
        // nothing to remove.
        val dismissedIds = messageIds(data)
        if (dismissedIds.isEmpty()) {
            log("dismiss", "reason=no ids", "type=${value(type)}", "source=native")
            return
        }
        val manager = getSystemService(NotificationManager::class.java)
        if (manager == null) {
            log("dismiss", "reason=no notification manager", "source=native")
            return
        }

        var cards = 0
        var rebuilt = 0
        var cancelled = 0
        var missingHistory = 0
        // Every active notification of the app is scanned; only those holding the message id extra
        // count as chat cards.
        manager.activeNotifications.forEach { notification ->
            val extras = notification.notification.extras
            val ids = extras.getLongArray(EXTRA_MESSAGE_IDS) ?: return@forEach
            cards += 1
            // alignment between ids and recorded messages is the card invariant:
            // the displayed messages and their stored ids leave the card together.
            val keptIndexes = ids.indices.filter { index -> ids[index] !in dismissedIds }
            // No id of this card was dismissed, so it is left alone; e.g. ids [4, 5, 6] with {5}
            // dismissed keep indexes [0, 2].
            if (keptIndexes.size == ids.size) return@forEach
            if (keptIndexes.isEmpty()) {
                // Nothing is left on the card: cancel it.
                GdNotificationGroup.cancel(applicationContext, notification.tag, notification.id)
                cancelled += 1
                return@forEach
            }

            val style = NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(notification.notification)
            val messages = style?.messages.orEmpty()
            // When stored messages no longer line up one to one with the ids, indexes cannot map
            // to messages, so the card is counted as misaligned and left unchanged.
            if (style == null || messages.size != ids.size) {
                missingHistory += 1
                return@forEach
            }

            // The replacement keeps the old user, group flag and title, and copies the kept
            // messages in their original order.
            val replacement = NotificationCompat.MessagingStyle(style.user)
                .setGroupConversation(style.isGroupConversation)
                .also { style.conversationTitle?.let(it::setConversationTitle) }
            keptIndexes.forEach { index -> replacement.addMessage(messages[index]) }
            // The card is rebuilt from itself with only the remaining messages
            // and their ids.
            val rebuiltNotification = NotificationCompat.Builder(
                applicationContext,
                notification.notification,
            )
                .setStyle(replacement)
                .setOnlyAlertOnce(true)
                .setNumber(keptIndexes.size)
                .addExtras(Bundle().apply {
                    // Adding this extra overwrites the old id array, so ids and messages stay
                    // aligned for the next pass; setOnlyAlertOnce keeps the rebuilt card from
                    // alerting again.
                    putLongArray(EXTRA_MESSAGE_IDS, keptIndexes.map { ids[it] }.toLongArray())
                })
                .build()
            GdNotificationGroup.publish(
                applicationContext, notification.tag, notification.id, rebuiltNotification)
            rebuilt += 1
        }
        log("dismiss", "type=${value(type)}", "ids=${dismissedIds.size}", "cards=$cards",
            "rebuilt=$rebuilt", "cancelled=$cancelled", "misaligned=$missingHistory",
            "source=native")
    }

    /**
     * Merges the single messageId with the messageIds list split on commas, spaces or newlines;
     * tokens that do not parse are dropped and duplicates collapse in the set.
     */
    private fun messageIds(data: Map<String, String>): Set<Long> {
        val ids = mutableSetOf<Long>()
        data["messageId"]?.trim()?.toLongOrNull()?.let(ids::add)
        data["messageIds"]?.trim().orEmpty().trim(',', ' ')
            .split(',', ' ', '\n')
            .mapNotNull { it.trim().trim(',').toLongOrNull() }
            .forEach(ids::add)
        return ids
    }

    /**
     * The call entry must be a JSON object with a numeric chatId; incomingCall shows the call
     * card, and any other event is passed on for dismissal, with appUserId null when absent or not
     * numeric.
     */
    private fun presentCall(raw: String, data: Map<String, String>) {
        val appUserId = data[CALL_USER_KEY]?.trim()?.toLongOrNull()
        // A parse error is caught here, so malformed JSON only logs a skip.
        val payload = runCatching { JSONObject(raw) }.getOrNull()
        if (payload == null) {
            log("skip", "reason=call payload not json")
            return
        }
        val event = payload.optString("eventIdentifier", "")
        val chatId = payload.optString("chatId", "").trim().toLongOrNull()
        if (chatId == null) {
            log(
                "skip",
                "reason=call without chatId",
                "event=${value(event.ifEmpty { null })}",
            )
            return
        }
        val card = GdCallCard(applicationContext)
        if (event == INCOMING_CALL) {
            card.present(payload, chatId, appUserId)
        } else {
            card.dismissForEvent(payload, chatId, event, appUserId)
        }
    }

    /**
     * Looks up the chat's card by tag and the shared id 0; a missing manager or any exception
     * yields null, which callers treat as no card.
     */
    private fun activeCard(tag: String): android.app.Notification? =
        runCatching {
            getSystemService(NotificationManager::class.java)?.activeNotifications
                ?.firstOrNull { it.tag == tag && it.id == EXPO_NOTIFICATION_ID }
                ?.notification
        }.getOrNull()

    /**
     * Returns the accepted shortcut id, e.g. profile "p1" and chat 42 give "chat.p1.42", or null
     * when no shortcut was published.
     */
    private fun publishGroupShortcut(
        chatId: Long,
        profileId: String,
        title: String,
        avatar: Bitmap,
        sender: Person,
    ): String? {
        // Conversation shortcuts are published on Android 11+ only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // A shortcut needs a non-blank label.
        if (title.isBlank()) return null
        // Without a launch intent there is nothing for the shortcut to open.
        val destination = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        val id = "chat.$profileId.$chatId"
        destination.action = Intent.ACTION_VIEW
        destination.data = Uri.Builder()
            .scheme("")
            .authority("chat")
            .appendQueryParameter("chatId", chatId.toString())
            .appendQueryParameter("profileId", profileId)
            .build()
        // If the activity is already running, activities above it are cleared and it receives the
        // intent instead of a new instance being stacked.
        destination.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return try {
            val shortcut = ShortcutInfoCompat.Builder(applicationContext, id)
                .setShortLabel(title)
                .setLongLabel(title)
                .setIcon(IconCompat.createWithBitmap(avatar))
                .setPersons(arrayOf(sender))
                .setLongLived(true)
                .setIntent(destination)
                .build()
            // A rejected push leaves the card without a shortcut.
            if (ShortcutManagerCompat.pushDynamicShortcut(applicationContext, shortcut)) id else null
        } catch (error: RuntimeException) {
            // A runtime failure from the shortcut API is logged by class name and leaves the card
            // without a shortcut.
            log("shortcut", "chatId=$chatId", "error=${error.javaClass.simpleName}")
            null
        }
    }

    // Builds the Expo notification and turns it into the chat card: reply
    // action, conversation shortcut, messaging style, large icon and the
    // message ids of the shown messages.
    private fun decorate(
        base: expo.modules.notifications.notifications.model.Notification,
        style: NotificationCompat.MessagingStyle,
        ids: LongArray,
        avatar: Bitmap?,
        // Whether the card's messages hold the bare text without a "Name: " prefix.
        plainStyleText: Boolean,
        shortcut: String?,
        data: JSONObject,
    ): android.app.Notification {
        // runBlocking holds this thread until the Expo builder returns; its result seeds a compat
        // builder, so the style, number, icon and extras set below override what Expo produced.
        val expo = runBlocking {
            ExpoNotificationBuilder(
                applicationContext,
                base,
                SharedPreferencesNotificationCategoriesStore(applicationContext),
            ).build()
        }
        val builder = NotificationCompat.Builder(applicationContext, expo)
        // The reply action is attached from the raw push data before the style is replaced.
        GdNotificationReply.attach(applicationContext, builder, data)
        if (shortcut != null) builder.setShortcutId(shortcut)
        return builder
            .setStyle(style)
            .setNumber(ids.size)
            .setLargeIcon(avatar)
            .addExtras(Bundle().apply {
                // These two extras are what the duplicate check, history replay, prefix stripping
                // and dismiss rebuild read back later.
                putLongArray(EXTRA_MESSAGE_IDS, ids)
                putBoolean(EXTRA_PLAIN_STYLE_TEXT, plainStyleText)
            })
            .build()
    }

    /**
     * Picks text__<language> for the device language, e.g. "text__en" on English, then "text",
     * then empty, and strips markdown from the choice.
     */
    private fun localizedText(data: Map<String, String>, chatId: Long, messageId: Long): String {
        val language = Locale.getDefault().language.takeIf { it.isNotEmpty() }
        val localizedKey = language?.let { "text__$it" }
        val localizedText = localizedKey?.let(data::get)
        val fallbackText = data["text"]
        val raw = localizedText ?: fallbackText.orEmpty()
        val text = raw.plainText()
        val chosenKey = when {
            localizedText != null -> localizedKey
            fallbackText != null -> "text"
            else -> null
        }
        log(
            "localize",
            "chatId=$chatId",
            "messageId=$messageId",
            "language=${value(language)}",
            "languageKey=${value(localizedKey)}",
            "languageTextLength=${value(localizedText?.length)}",
            "textLength=${value(fallbackText?.length)}",
            "chosenKey=${value(chosenKey)}",
            "payloadLength=${raw.length}",
            "resultLength=${text.length}",
        )
        return text
    }

    // Strips the markdown markers (and link targets) from the text.
    private fun String.plainText(): String {
        if (isEmpty()) return this
        // Works in two passes: a scan records index ranges of markers to drop, then the string is
        // rebuilt without those ranges.
        val pending = LinkedHashMap<MarkdownRule, Int>()
        val removals = mutableListOf<IntRange>()
        var linkStart = -1
        var index = 0
        // Each index up to and including length is visited; at each one every rule opens on its
        // start marker or, when already open, closes on its end marker, and a closed pair removes
        // both markers.
        while (true) {
            MARKDOWN_RULES.forEach { rule ->
                val start = pending[rule]
                if (startsWith(if (start == null) rule.start else rule.end, index)) {
                    if (start == null) {
                        pending[rule] = index
                    } else {
                        // The link rule closes at "](" and records that index, so linkEnd, opening
                        // at the same spot, knows it follows link text; its close then removes the
                        // whole target. E.g. "[a](b)" drops "[" at 0, "](" at 2 and "b)" at 4,
                        // leaving "a".
                        if (rule.type == "link") linkStart = index
                        if (rule.type == "linkEnd" && linkStart == start) {
                            removals.add(start + rule.start.length..<index + rule.end.length)
                        } else {
                            removals.add(start..<start + rule.start.length)
                            removals.add(index..<index + rule.end.length)
                        }
                        pending.remove(rule)
                    }
                }
                // Rules marked breakNewLine are dropped at a line break, so an open inline code
                // span or link never pairs across lines.
                if (index < length && this[index] == '\n' && rule.breakNewLine && start != null) {
                    pending.remove(rule)
                }
            }
            if (index == length) break
            index += 1
        }

        // Rules still open at the end lose only their opening marker, except a link target that
        // follows link text, which is cut to the end of the string.
        pending.forEach { (rule, start) ->
            if (rule.type == "linkEnd") {
                if (linkStart == start) removals.add(start..<length)
            } else {
                removals.add(start..<start + rule.start.length)
            }
        }
        if (removals.isEmpty()) return this

        val result = StringBuilder(length)
        var carriedIndex = 0
        // Ranges are applied in start order and may overlap; carriedIndex is the first char not
        // yet consumed. E.g. "**hi**" with removals 0..<2 and 4..<6 appends only 2..<4, giving
        // "hi".
        removals.sortedBy { it.first }.forEach { removal ->
            if (removal.first > carriedIndex) {
                result.append(this, carriedIndex, removal.first)
            }
            carriedIndex = maxOf(carriedIndex, removal.last + 1)
        }
        if (carriedIndex < length) {
            result.append(this, carriedIndex, length)
        }
        // Whitespace left at either edge after removal is trimmed.
        return result.toString().trim()
    }

    /**
     * Rebuilds the message with the same target, id and data plus channelId set to the messages
     * channel, overriding any channelId the push carried; no other fields are carried over.
     */
    private fun withChannel(remoteMessage: RemoteMessage): RemoteMessage =
        RemoteMessage.Builder(remoteMessage.to.orEmpty()).apply {
            remoteMessage.messageId?.let(::setMessageId)
            setData(remoteMessage.data + mapOf("channelId" to MESSAGES_CHANNEL))
        }.build()

    /**
     * Channels exist only from Android 8; creating one whose id is already registered does not add
     * a second, so this runs before every card.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                MESSAGES_CHANNEL,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { setShowBadge(true) },
        )
    }

    /**
     * Logs key names, ids, text lengths and the profile fields, but not the texts themselves.
     */
    private fun logReceive(data: Map<String, String>, type: String?) {
        log(
            "receive",
            "keys=${data.keys.sorted().joinToString(",")}",
            "type=${value(type)}",
            "chatId=${value(data["chatId"])}",
            "messageId=${value(data["messageId"])}",
            "textLength=${value(data["text"]?.length)}",
            "textRuLength=${value(data["text__ru"]?.length)}",
            "textEnLength=${value(data["text__en"]?.length)}",
            "appUrl=${value(data["applicationUrl"])}",
            "userId=${value(data["applicationUserId"])}",
            "source=native",
        )
    }

    /**
     * Null becomes "none" so log fields never print null.
     */
    private fun value(value: Any?): String = value?.toString() ?: "none"

    private fun log(stage: String, vararg parts: String) {
        Log.i(LOG_TAG, "[gd] Push: $stage ${parts.joinToString(" ")}")
    }

    companion object {
        private const val LOG_TAG = "GdPush"
        const val MESSAGES_CHANNEL = "messages"
        private const val CHANNEL_NAME = "Messages"
        /**
         * Shared by every chat card; cards differ only by the tag from notificationChatTag.
         */
        private const val EXPO_NOTIFICATION_ID = 0
        /**
         * Cap on messages per card: nine replayed plus the new one.
         */
        private const val HISTORY_LIMIT = 10
        /**
         * Key of the long array aligned index by index with the card's MessagingStyle messages.
         */
        private const val EXTRA_MESSAGE_IDS = "gd.messageIds"
        // Set on cards whose messages hold the bare text, without a "Name: " prefix.
        private const val EXTRA_PLAIN_STYLE_TEXT = "gd.plainStyleText"
        private const val NEW_MESSAGE = "newMessage"
        private const val READ_MESSAGE = "readMessage"
        private const val DELETE_MESSAGE = "deleteMessage"
        private const val CALL_KEY = "call"
        private const val CALL_USER_KEY = "appUserId"
        private const val INCOMING_CALL = "incomingCall"
        private const val CARD_MARKER = "gdChatCard"

        /**
         * Rules are tried in this order at each index; link must come before linkEnd so the link
         * close at "](" is recorded before linkEnd opens there.
         */
        private val MARKDOWN_RULES = listOf(
            MarkdownRule("bold", "**", "**"),
            MarkdownRule("italic", "__", "__"),
            MarkdownRule("strikethrough", "~~", "~~"),
            MarkdownRule("underline", "", ""),
            MarkdownRule("codeLine", "`", "`", breakNewLine = true),
            MarkdownRule("code", "```", "```"),
            MarkdownRule("link", "[", "](", breakNewLine = true),
            MarkdownRule("linkEnd", "](", ")", breakNewLine = true),
        )

        /**
         * Public so other code can address the same card; chat 42 gives "chat.42".
         */
        fun notificationChatTag(chatId: Long): String = "chat.$chatId"
    }

    /**
     * Value equality lets each rule serve as its own key in the pending map.
     */
    private data class MarkdownRule(
        val type: String,
        val start: String,
        val end: String,
        val breakNewLine: Boolean = false,
    )
}
