/*
 * Robolectric tests that feed new-message, read and delete pushes into the app and check the chat
 * notifications left behind, read back as MessagingStyle. The message helper builds a newMessage
 * push for chat 42 from Anna by default. The style, texts and ids helpers read the card tagged
 * chat.<id>, its message texts and the gd.messageIds array in its extras. The tests cover
 * appending and de-duplication, removal on read and delete, the reply action, markdown stripping
 * and the ten-message cap. The post helper seeds a card directly, so a test can check how existing
 * history is carried into the next message.
 */
package ru.nornenix.messenger.push

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.greendata.app.messenger.app
import pro.greendata.app.messenger.card
import pro.greendata.app.messenger.events
import pro.greendata.app.messenger.idleMain
import pro.greendata.app.messenger.push
import pro.greendata.app.messenger.reactContext
import pro.greendata.app.messenger.signIn

@RunWith(RobolectricTestRunner::class)
class ChatCardsTest {
  /**
   * The card texts these tests expect match text__en after markdown stripping, never the "text"
   * value.
   */
  private fun message(id: Long, text: String, chatId: Long = 42, title: String = "Anna", isDirect: Boolean = false) = push(
    "notificationType" to "newMessage", "chatId" to "$chatId", "messageId" to "$id", "text" to "plain",
    "text__en" to text, "title" to title, "chatName" to "Team", "isDirect" to "$isDirect", "userId" to "7",
    "applicationUrl" to "https://chat.example", "applicationUserId" to "100",
  )

  /**
   * Throws when there is no card or no messaging style under the tag, so tests that expect a
   * missing card use card() with assertNull instead.
   */
  private fun style(tag: String = "chat.42") = MessagingStyle.extractMessagingStyleFromNotification(card(tag)!!)!!

  private fun texts(tag: String = "chat.42") = style(tag).messages.map { it.text.toString() }

  /**
   * The asserts pair this list index for index with texts(), one id per shown message.
   */
  private fun ids(tag: String = "chat.42") = card(tag)!!.extras.getLongArray("gd.messageIds")!!.toList()

  @Test
  fun newMessagePostsTheChatCardWithHistoryReplyAndSummary() {
    // The profile URL has a trailing slash while pushes send none, yet the shortcut id checked
    // below still names p1.
    signIn("""[{"id":"p1","url":"https://chat.example/","userId":100,"name":"Work"}]""", "p1")
    message(1, "**Hi** `there`")
    assertEquals("Team", style().conversationTitle)
    assertEquals(listOf("Hi there"), texts())
    assertEquals(listOf(1L), ids())
    assertEquals("Anna", style().messages.single().person!!.name)
    val reply = card("chat.42")!!.actions.single()
    assertEquals("Reply", reply.title)
    assertNotNull(reply.remoteInputs.single())
    assertEquals("chat.p1.42", card("chat.42")!!.shortcutId)
    assertTrue(card("gd.chats.summary")!!.flags and Notification.FLAG_GROUP_SUMMARY != 0)

    // Sending message 2 twice leaves one copy, so a repeated id is not appended.
    message(2, "Second")
    message(2, "Second")
    assertEquals(listOf("Hi there", "Second"), texts())
    assertEquals(listOf(1L, 2L), ids())

    // In a direct chat the conversation title is the sender's title, Boris, not the chatName
    // "Team".
    message(3, "Direct", chatId = 43, title = "Boris", isDirect = true)
    assertEquals("Boris", style("chat.43").conversationTitle)
  }

  @Test
  fun readAndDeletedMessagesLeaveTheirCards() {
    message(1, "One")
    message(2, "Two")
    message(3, "Three", chatId = 43)
    // The ids come as one comma-separated string with a space. Id 1 leaves chat 42 with "Two", and
    // id 3 empties chat 43, so its card goes while the summary stays.
    push("notificationType" to "readMessage", "messageIds" to "1, 3")
    assertEquals(listOf("Two"), texts())
    assertEquals(listOf(2L), ids())
    assertNull(card("chat.43"))
    assertNotNull(card("gd.chats.summary"))
    // Deleting the last message removes chat 42's card, and with no chat card left the summary
    // goes too.
    push("notificationType" to "deleteMessage", "messageId" to "2")
    assertNull(card("chat.42"))
    assertNull(card("gd.chats.summary"))
  }

  @Test
  fun everyPushReachesTheJsTaskManager() {
    push("notificationType" to "newMessage", "chatId" to "42")
    push("call" to "not json")
    // Each push reaches JS with its data keys unchanged, including a call value that is not valid
    // JSON.
    val delivered = events("executeTask").map { (it as Bundle).getBundle("data")!!.keySet() }
    assertEquals(listOf(setOf("notificationType", "chatId"), setOf("call")), delivered)
  }

  @Test
  fun replyFromTheCardReachesTheAppAndBlankDoesNot() {
    message(1, "Hi")
    val action = card("chat.42")!!.actions.single()
    fun reply(text: String) {
      val results = Intent()
      // Builds the result intent the system would send for a typed reply, keyed by the action's
      // only remote input.
      RemoteInput.addResultsToIntent(action.remoteInputs, results, Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, text) })
      action.actionIntent.send(app, 0, results)
      idleMain()
    }
    // A whitespace-only reply starts no task, and the card is left with FLAG_ONLY_ALERT_ONCE, so
    // re-posting it does not alert again.
    reply("  ")
    val tasks = HeadlessJsTaskContext.getInstance(reactContext)
    assertTrue(tasks.tasks.isEmpty())
    assertTrue(card("chat.42")!!.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
    reply("On my way")
    // The chat id arrives as the double 42.0, as JS numbers do, with the profile URL and user id
    // from the original push.
    assertEquals(
      mapOf("chatId" to 42.0, "text" to "On my way", "applicationUrl" to "https://chat.example", "applicationUserId" to "100"),
      tasks.tasks.values.single { it.taskKey == "GdNotificationReply" }.data.toHashMap(),
    )
    // The sent reply is not added to the card's history.
    assertEquals(listOf("Hi"), texts())
  }

  @Test
  fun historyIsCarriedOnlyWhileAlignedAndCappedAtTen() {
    (1L..12L).forEach { message(it, "m$it") }
    // Twelve messages with a cap of ten drop ids 1 and 2, so texts and ids both run from 3 to 12.
    assertEquals((3L..12L).toList(), ids())
    assertEquals((3..12).map { "m$it" }, texts())

    // A card whose messages and ids disagree starts over.
    post(MessagingStyle(Person.Builder().setName("Me").build()).addMessage("old", 0, anna), longArrayOf(1, 2), plain = true)
    // Only "new" remains, so the seeded "old" message is not carried.
    message(3, "new")
    assertEquals(listOf("new"), texts())
  }

  @Test
  fun carriedGroupHistoryLosesNamePrefixes() {
    val me = Person.Builder().setName("Me").build()
    // Seeded group history with plain set to false: "Anna: hello" loses its prefix and a text that
    // is only the name becomes empty, giving hello, an empty text, then again.
    post(MessagingStyle(me).setGroupConversation(true).addMessage("Anna: hello", 0, anna).addMessage("Anna", 1, anna), longArrayOf(1, 2), plain = false)
    message(3, "again")
    assertEquals(listOf("hello", "", "again"), texts())
  }

  @Test
  fun markdownMarkersAreStripped() {
    mapOf(
      "**bold** and __it__" to "bold and it",
      "run `ls -la` now" to "run ls -la now",
      "```\nblock\n```" to "block",
      "see [docs](https://x.example/a) here" to "see docs here",
      "a `b\nc` d" to "a `b\nc d",
      "**open" to "open",
    ).entries.forEachIndexed { index, (text, plain) ->
      message(index + 1L, text, chatId = 100L + index)
      // The input text is the failure message, so a failing case names itself.
      assertEquals(text, plain, texts("chat.${100 + index}").single())
    }
  }

  /**
   * The key user.7 lines up with userId 7 in the pushes.
   */
  private val anna = Person.Builder().setName("Anna").setKey("user.7").build()

  /**
   * Posts under tag chat.42 and id 0 without going through the push handler, so the history extras
   * can take any shape.
   */
  private fun post(style: MessagingStyle, ids: LongArray, plain: Boolean) {
    val notification = NotificationCompat.Builder(app, GdFirebaseMessagingService.MESSAGES_CHANNEL)
      .setSmallIcon(android.R.drawable.sym_def_app_icon)
      .setStyle(style)
      .addExtras(Bundle().apply {
        putLongArray("gd.messageIds", ids)
        // Set to false only in the group-prefix test, where carried texts lose their "Name: "
        // prefixes.
        putBoolean("gd.plainStyleText", plain)
      })
      .build()
    NotificationManagerCompat.from(app).notify("chat.42", 0, notification)
    // Confirms the seed card is in place before the push under test arrives.
    assertArrayEquals(ids, card("chat.42")!!.extras.getLongArray("gd.messageIds"))
  }
}
