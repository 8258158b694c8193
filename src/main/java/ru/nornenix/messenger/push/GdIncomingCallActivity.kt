/*
 * Shows a full-screen incoming-call prompt, including over the lock screen, built from a JSON call
 * payload passed in the launching intent. onCreate parses the payload, stores the chat id and
 * payload, builds the view, registers a receiver for close broadcasts and schedules a timeout. The
 * prompt finishes on a matching close broadcast, the timeout, back, decline or accept. Decline
 * broadcasts to GdCallReject, while accept opens GdCallActivity with a deep-link URI. Other
 * components dismiss the prompt for a chat through broadcastClose, and onDestroy undoes the
 * receiver and the timeout.
 */
package ru.nornenix.messenger.push

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import pro.greendata.app.messenger.R
import java.util.Locale

class GdIncomingCallActivity : Activity() {
    private var chatId: Long = -1L
    private var call: JSONObject? = null
    /**
     * Main-looper handler that holds only the auto-close runnable, so onDestroy can clear
     * everything on it by passing null.
     */
    private val timeout = Handler(Looper.getMainLooper())

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // All chats share one close action, so only a broadcast whose chat id matches this
            // screen's chatId finishes it.
            if (intent.getLongExtra(EXTRA_CHAT_ID, -1L) == chatId) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverKeyguard()
        val json = intent.getStringExtra(EXTRA_CALL)
        // Missing or malformed JSON yields null instead of throwing.
        val decoded = if (json != null) runCatching { JSONObject(json) }.getOrNull() else null
        // Close unless the payload carries a valid chatId.
        val id = decoded?.optString("chatId", "")?.trim()?.toLongOrNull()
        // For example " 42 " trims to 42 and proceeds, while "abc" or a missing key gives null.
        // Returning here means the receiver and timeout are never set up.
        if (decoded == null || id == null) {
            finish()
            return
        }
        call = decoded
        chatId = id
        setContentView(buildView(decoded))
        registerCloseReceiver()
        // Auto-dismisses after 20 000 ms if nothing else ended the screen first; no reject
        // broadcast is sent on timeout.
        timeout.postDelayed({ finish() }, CALL_TIMEOUT_MS)
    }

    override fun onDestroy() {
        timeout.removeCallbacksAndMessages(null)
        // runCatching covers the early-finish path in onCreate, where the receiver was never
        // registered and unregistering would throw.
        runCatching { unregisterReceiver(closeReceiver) }
        super.onDestroy()
    }

    @Deprecated("Activity.onBackPressed", ReplaceWith("decline()"))
    override fun onBackPressed() {
        // Back is treated as a decline, so the reject broadcast is sent rather than just leaving
        // the screen.
        decline()
    }

    private fun showOverKeyguard() {
        // From API 27 the Activity methods replace the window flags; keeping the screen on applies
        // in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun registerCloseReceiver() {
        val filter = IntentFilter("$packageName$CLOSE_ACTION_SUFFIX")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag is required; not exported limits delivery to broadcasts
            // from this app, which is what broadcastClose sends.
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(closeReceiver, filter)
        }
    }

    private fun buildView(call: JSONObject): View {
        val initiatorContactId = call.optLong("initiatorContactId", -1L).takeIf { it >= 0L }
        val appUrl = call.optString("appUrl", "").trim().takeIf { it.isNotEmpty() }
        val appUserId = intent.getLongExtra(EXTRA_APP_USER_ID, -1L).takeIf { it >= 0L }
        // The profile is chosen from the payload's appUrl and the intent's app user id, either of
        // which may be null.
        val profile = GdProfiles(this).resolve(appUrl, appUserId)
        val info = GdChatName(this).of(chatId, Locale.getDefault().language, profile?.id)
        val rawTitle = info.name
        val strings = strings()
        // An empty chat name falls back to the incoming-call text, while the avatar still receives
        // the raw, possibly empty, name.
        val title = rawTitle.ifEmpty { strings.incoming }
        val avatar =
            GdNotificationAvatar(this).forCall(
                isGroup = info.isGroupCall(call),
                initiatorContactId = initiatorContactId,
                callAvatarId = info.chatAvatarId,
                chatLabel = rawTitle,
                profileId = profile?.id,
                sizePx = dp(AVATAR),
            )

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(BACKDROP)
            // With no bitmap the image view is skipped and the title becomes the first child.
            avatar.bitmap?.let { bitmap ->
                addView(
                    ImageView(context).apply {
                        setImageBitmap(bitmap)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    },
                    LinearLayout.LayoutParams(dp(AVATAR), dp(AVATAR)),
                )
            }
            addView(
                TextView(context).apply {
                    text = title
                    setTextColor(Color.WHITE)
                    textSize = TITLE_SP
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                row(dp(20)),
            )
            addView(
                TextView(context).apply {
                    text = strings.incoming
                    setTextColor(Color.WHITE)
                    alpha = STATUS_ALPHA
                    textSize = STATUS_SP
                    gravity = Gravity.CENTER
                },
                row(dp(12)),
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    addView(
                        button(R.drawable.ic_call_decline, DECLINE) { decline() },
                    )
                    // These params replace the ones button() sets, adding a 24 dp gap after the
                    // decline button.
                    addView(
                        button(R.drawable.ic_call_answer, ACCEPT) {
                            accept(initiatorContactId, call.optBoolean("isVideoCall", false))
                        },
                        LinearLayout.LayoutParams(dp(BUTTON), dp(BUTTON)).apply {
                            leftMargin = dp(24)
                        },
                    )
                },
                row(dp(44)),
            )
        }
    }

    /**
     * Wraps content and sets only a top margin, which callers pass already converted to pixels.
     */
    private fun row(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = top }

    private fun button(icon: Int, color: Int, onClick: () -> Unit): ImageView =
        ImageView(this).apply {
            setImageResource(icon)
            scaleType = ImageView.ScaleType.CENTER
            // An oval background filled with the given color makes the button round.
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            layoutParams = LinearLayout.LayoutParams(dp(BUTTON), dp(BUTTON))
            setOnClickListener { onClick() }
        }

    private fun decline() {
        // Explicit broadcast to GdCallReject; absent values go out as an empty appUrl and an app
        // user id of -1.
        sendBroadcast(
            Intent(this, GdCallReject::class.java)
                .putExtra(EXTRA_CHAT_ID, chatId)
                .putExtra("gd.call.appUrl", call?.optString("appUrl", "") ?: "")
                .putExtra(EXTRA_APP_USER_ID, intent.getLongExtra(EXTRA_APP_USER_ID, -1L)),
        )
        finish()
    }

    private fun accept(initiatorContactId: Long?, isVideo: Boolean) {
        val uri = Uri.parse("$CALL_DEEP_LINK_SCHEME://call")
            .buildUpon()
            .appendQueryParameter("chatId", chatId.toString())
            .appendQueryParameter("action", CALL_ACTION_ACCEPT)
            .appendQueryParameter("video", isVideo.toString())
            .apply {
                if (initiatorContactId != null) {
                    appendQueryParameter("initiatorContactId", initiatorContactId.toString())
                }
                val appUserId = intent.getLongExtra(EXTRA_APP_USER_ID, -1L).takeIf { it >= 0L }
                // The profile is resolved again here from the stored payload and the intent, not
                // reused from buildView.
                val profile = GdProfiles(this@GdIncomingCallActivity).resolve(
                    call?.optString("appUrl", "")?.takeIf { it.isNotBlank() },
                    appUserId,
                )
                profile?.id?.let { appendQueryParameter("profileId", it) }
                intent.getStringExtra(EXTRA_LINK_TOKEN)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { appendQueryParameter("token", it) }
            }
            .build()
        // CLEAR_TOP removes activities above an existing GdCallActivity in its task, so the call
        // screen comes to the front.
        startActivity(
            Intent(this, GdCallActivity::class.java)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        finish()
    }

    /**
     * Picks texts by the default locale's language code; any language other than ru or fr gets
     * English.
     */
    private fun strings(): CallStrings =
        when (Locale.getDefault().language) {
            "ru" -> CallStrings("Входящий вызов...", "Принять", "Отклонить")
            "fr" -> CallStrings("Appel entrant...", "Accepter", "Décliner")
            else -> CallStrings("Incoming call...", "Accept", "Decline")
        }

    /**
     * Converts dp to pixels, truncating: 20 dp at density 1.33 is 26.6, so 26 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private data class CallStrings(val incoming: String, val accept: String, val decline: String)

    companion object {
        private const val BACKDROP = 0xFF0B1A2B.toInt()
        private const val DECLINE = 0xFFF5347E.toInt()
        private const val ACCEPT = 0xFF1DB577.toInt()
        private const val AVATAR = 112
        private const val TITLE_SP = 18f
        private const val STATUS_SP = 14f
        private const val STATUS_ALPHA = 0.8f
        private const val BUTTON = 64
        // Twenty seconds before the prompt closes itself.
        private const val CALL_TIMEOUT_MS = 20_000L
        private const val CLOSE_ACTION_SUFFIX = ".CALL_CLOSED"
        private const val CALL_DEEP_LINK_SCHEME = "gd"
        private const val CALL_ACTION_ACCEPT = "accept"
        private const val EXTRA_CHAT_ID = "gd.call.chatId"

        // App-local id of the signed-in user.
        const val EXTRA_APP_USER_ID = "gd.call.appUserId"

        // Call payload as JSON; must include `chatId`.
        const val EXTRA_CALL = "gd.call.payload"

        // Link token forwarded to the call screen.
        const val EXTRA_LINK_TOKEN = "gd.call.linkToken"

        // An open prompt for this chatId finishes and prompts for other chats ignore it;
        // setPackage keeps the broadcast inside this app.
        fun broadcastClose(context: Context, chatId: Long) {
            context.sendBroadcast(
                Intent("${context.packageName}$CLOSE_ACTION_SUFFIX")
                    .setPackage(context.packageName)
                    .putExtra(EXTRA_CHAT_ID, chatId),
            )
        }
    }
}
