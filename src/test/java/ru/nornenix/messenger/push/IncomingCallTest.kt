/*
 * Robolectric tests for incoming calls: a push carries a JSON call payload and the app user id,
 * and the tests check the call card tagged call.<chatId>, the full-screen prompt, the JS GdCalls
 * functions and the helpers that resolve caller names, profiles and avatars. Before each test
 * profile p1 is signed in with a database in which chat 42 belongs to user 7, Anna Ivanova. After
 * each test the active call is cleared and the cards for chats 42 and 43 are dismissed, so ringing
 * state cannot leak into the next test. Many asserts follow idleMain, so queued main-thread work
 * has run first.
 */
package ru.nornenix.messenger.push

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.kotlin.JsPromise
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.greendata.app.messenger.app
import pro.greendata.app.messenger.card
import pro.greendata.app.messenger.idleMain
import pro.greendata.app.messenger.js
import pro.greendata.app.messenger.profileDatabase
import pro.greendata.app.messenger.push
import pro.greendata.app.messenger.reactContext
import pro.greendata.app.messenger.signIn
import pro.greendata.app.messenger.startMain

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  /**
   * chatId is sent as a JSON string and initiatorContactId as a number.
   */
  private fun payload(event: String, chatId: Long = 42, initiator: Long = 7) =
    """{"eventIdentifier":"$event","chatId":"$chatId","initiatorContactId":$initiator,"appUrl":"https://chat.example","isVideoCall":true}"""

  private fun callPush(event: String, chatId: Long = 42, initiator: Long = 7) =
    push("call" to payload(event, chatId, initiator), "appUserId" to "100")

  /**
   * Gives null instead of throwing when no card is posted under the tag.
   */
  private fun title(tag: String = "call.42") = card(tag)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

  @Before
  fun signInWithAnna() {
    signIn("""[{"id":"p1","url":"https://chat.example","userId":100,"name":"Work"}]""", "p1")
    // Each chat row is a chat id, its JSON and a user id, and each contact a user id with its
    // JSON, as callerNameRules uses them.
    profileDatabase("p1", listOf(Triple(42L, "{}", 7L)), listOf(7L to """{"firstName":"Anna","surName":"Ivanova"}"""))
  }

  @After
  fun endRinging() {
    GdCallState.setActiveChatId(null)
    listOf(42L, 43L).forEach { GdCallCard(app).dismiss(it, "test") }
  }

  @Test
  fun incomingCallPushPostsTheCallCardAndCallClosedDismissesIt() {
    callPush("incomingCall")
    // The title joins the contact's firstName and surName from p1's database.
    assertEquals("Anna Ivanova", title())
    val ringing = card("call.42")!!
    assertNotNull(ringing.fullScreenIntent)
    // FLAG_INSISTENT makes the card's sound repeat until it is dismissed or updated.
    assertTrue(ringing.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals(2, ringing.actions.size)
    // An accept from a different initiator, 8, leaves the card, while callClosed removes it.
    callPush("callAccepted", initiator = 8)
    assertNotNull(card("call.42"))
    callPush("callClosed")
    assertNull(card("call.42"))
  }

  @Test
  fun ringingFromJsAndSkippedWhileBusyOrAnotherCallRings() {
    startMain()
    // Each GdCalls call returns a JsPromise, and value reads what it settled with.
    fun call(function: String, vararg args: Any?) = (js().callFunction("GdCalls", function, *args) as JsPromise).value
    assertEquals("sent", call("handleCallEvent", payload("incomingCall"), 100.0))
    // Polls at most 250 times, 20 ms apiece, about five seconds, because the card does not appear
    // as soon as the JS call returns.
    repeat(250) { if (card("call.42") == null) idleMain(20).also { Thread.sleep(20) } }
    val token = card("call.42")!!.extras.getString("gd.call.token")
    // The token from the card's extras makes isCallPending true, and any other token gives false.
    assertEquals(true, js().callFunction("GdCalls", "isCallPending", 42.0, token))
    assertEquals(false, js().callFunction("GdCalls", "isCallPending", 42.0, "other"))
    // While chat 42 rings, a call for chat 43 posts no card.
    callPush("incomingCall", chatId = 43)
    assertNull(card("call.43"))
    // After stopRinging and an idle pass, the token no longer counts as pending.
    assertEquals("stopped", call("stopRinging", 42.0))
    idleMain()
    assertEquals(false, js().callFunction("GdCalls", "isCallPending", 42.0, token))

    // While an active call is set, incoming calls post no card; passing null clears it and the
    // next call rings.
    call("setActiveCall", 5.0)
    idleMain()
    callPush("incomingCall", chatId = 43)
    assertNull(card("call.43"))
    call("setActiveCall", null)
    idleMain()
    callPush("incomingCall", chatId = 43)
    assertNotNull(card("call.43"))
  }

  @Test
  fun fullScreenPromptShowsTheCallerAndAcceptsOrDeclines() {
    callPush("incomingCall")
    // The prompt is built from the intent saved in the card's full-screen PendingIntent.
    val start = shadowOf(card("call.42")!!.fullScreenIntent).savedIntent
    val prompt = Robolectric.buildActivity(GdIncomingCallActivity::class.java, start).setup().get()
    // The tests rely on this layout: the first content child holds the caller's TextView, and its
    // last child is the button row, with decline at index 0 and accept at 1.
    val root = prompt.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    assertTrue((0 until root.childCount).any { (root.getChildAt(it) as? TextView)?.text == "Anna Ivanova" })
    val buttons = root.getChildAt(root.childCount - 1) as ViewGroup
    buttons.getChildAt(1).performClick()
    // Accepting starts GdCallActivity with a URI whose query carries the action, profile id and
    // the card's token, then finishes the prompt.
    val accept = shadowOf(app).nextStartedActivity
    assertEquals(GdCallActivity::class.java.name, accept.component!!.className)
    assertEquals("accept", accept.data!!.getQueryParameter("action"))
    assertEquals("p1", accept.data!!.getQueryParameter("profileId"))
    assertEquals(card("call.42")!!.extras.getString("gd.call.token"), accept.data!!.getQueryParameter("token"))
    assertTrue(prompt.isFinishing)

    val second = Robolectric.buildActivity(GdIncomingCallActivity::class.java, start).setup().get()
    val secondButtons = (second.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
    (secondButtons.getChildAt(secondButtons.childCount - 1) as ViewGroup).getChildAt(0).performClick()
    idleMain()
    assertNull(card("call.42"))
    // Declining dismisses the card and starts exactly one GdCallReject task, its numbers sent as
    // doubles.
    val reject = HeadlessJsTaskContext.getInstance(reactContext).tasks.values.single()
    assertEquals("GdCallReject", reject.taskKey)
    assertEquals(mapOf("chatId" to 42.0, "appUrl" to "https://chat.example", "appUserId" to 100.0), reject.data.toHashMap())
  }

  @Test
  fun promptClosesOnBroadcastForItsChatAndAfterTwentySeconds() {
    callPush("incomingCall")
    val start = shadowOf(card("call.42")!!.fullScreenIntent).savedIntent
    val first = Robolectric.buildActivity(GdIncomingCallActivity::class.java, start).setup().get()
    // A close broadcast for chat 43 leaves chat 42's prompt open, while dismissing 42's card
    // closes it.
    GdIncomingCallActivity.broadcastClose(app, 43)
    idleMain()
    assertFalse(first.isFinishing)
    GdCallCard(app).dismiss(42, "callClosed")
    idleMain()
    assertTrue(first.isFinishing)
    val second = Robolectric.buildActivity(GdIncomingCallActivity::class.java, start).setup().get()
    // Advancing the clock 20 seconds finishes a prompt nobody answered.
    idleMain(20_000)
    assertTrue(second.isFinishing)
  }

  @Test
  fun answeringFromTheCardSilencesTheRingingCard() {
    callPush("incomingCall")
    // Picks the card action whose intent starts GdCallActivity, the accept action.
    val accept = card("call.42")!!.actions
      .map { shadowOf(it.actionIntent).savedIntent }
      .single { it.component?.className == GdCallActivity::class.java.name }
    // Opening the call screen re-posts the card marked gd.call.answering and without
    // FLAG_INSISTENT.
    val activity = Robolectric.buildActivity(GdCallActivity::class.java, accept).setup().get()
    val silent = card("call.42")!!
    assertTrue(silent.extras.getBoolean("gd.call.answering"))
    assertEquals(0, silent.flags and Notification.FLAG_INSISTENT)
    // A repeated incomingCall for the same chat keeps the answering mark rather than ringing
    // again.
    callPush("incomingCall")
    assertTrue(card("call.42")!!.extras.getBoolean("gd.call.answering"))
    @Suppress("DEPRECATION")
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun callerNameRules() {
    val names = GdChatName(app)
    // The profile's own database alone: a miss there does not look elsewhere.
    profileDatabase("p2", listOf(Triple(50L, "{}", 8L)), listOf(8L to """{"name":"Boris"}"""))
    // With p1 named, chat 50, found only in p2, is not found; with no profile named, Boris is
    // found in p2.
    assertEquals("not found", names.of(50, "en", "p1").source)
    assertEquals("Boris", names.of(50, "en", null).name)
    // A chat found in two profiles is ambiguous.
    profileDatabase("p3", listOf(Triple(42L, "{}", 9L)), listOf(9L to """{"ident":"x"}"""))
    // Chat 42 now exists in both p1 and p3.
    assertEquals("ambiguous", names.of(42, "en", null).source)
    // A row without user_id is a group: name and avatar come from the chat.
    profileDatabase("p4", listOf(Triple(60L, """{"name":"Team","avatar":12}""", null)), emptyList())
    // The expected Result holds name Team, source db, true and avatar 12, all taken from the chat
    // JSON.
    assertEquals(GdChatName.Result("Team", "db", true, 12), names.of(60, "en", "p4"))
    // Localized names come before plain ones, each part on its own.
    profileDatabase(
      "p5",
      listOf(Triple(70L, "{}", 10L)),
      listOf(10L to """{"firstName":"Anna","localeFirstNames":{"ru":"Анна"},"surName":"Ivanova","localeNames":{"ru":"Аня"}}"""),
    )
    // For ru the first name comes from localeFirstNames and the surname stays Ivanova, which has
    // no localized entry; the localeNames value does not appear.
    assertEquals("Анна Ivanova", names.of(70, "ru", "p5").name)
    assertEquals("Anna Ivanova", names.of(70, "en", "p5").name)
  }

  @Test
  fun profilesAndAvatars() {
    signIn(
      """[{"id":"p1","url":"https://chat.example/","userId":100,"name":"Work"},
        {"id":"p2","url":"https://chat.example","userId":200,"name":"Home"},
        {"id":"p3","url":"https://other.example","userId":100,"name":"Other"}]""",
      "p3",
    )
    val profiles = GdProfiles(app)
    // A profile URL matches with or without its trailing slash, and the user id then picks between
    // p1 and p2.
    assertEquals("p1", profiles.resolve("https://chat.example", 100)?.id)
    assertEquals("p2", profiles.resolve("https://chat.example/", 200)?.id)
    // Without a user id or without a URL nothing resolves.
    assertNull(profiles.resolve("https://chat.example", null))
    assertNull(profiles.resolve(null, 300))
    // For a reply with no URL and an unknown user, the profile named in signIn is used.
    assertEquals(GdProfiles.Profile("p3", 100, "Other", true), profiles.resolveForReply(null, 300))

    val avatars = GdNotificationAvatar(app)
    File(app.filesDir, "avatars/p1").mkdirs()
    // A 4x4 PNG at avatars/p1/chat.12 stands for chat 12's avatar file.
    File(app.filesDir, "avatars/p1/chat.12").outputStream().use {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    // With true the chat's file is used; with false initials from the name are drawn even though
    // the file exists.
    assertEquals("file", avatars.forCall(true, 7, 12, "Team", "p1").source)
    assertEquals("initials", avatars.forCall(false, 7, 12, "Anna Ivanova", "p1").source)
    // The requested size, 48, sets the bitmap width.
    assertEquals(48, avatars.of(7, "Anna", "p1", 48).bitmap!!.width)
    // With no chat id and a blank name there is no avatar, and the source is none.
    assertEquals(GdNotificationAvatar.Avatar(null, "none"), avatars.ofChat(null, " ", "p1"))
  }
}
