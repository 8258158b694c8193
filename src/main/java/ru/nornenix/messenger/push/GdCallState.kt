package ru.nornenix.messenger.push

/** The chat of the call that the app itself is handling, for the whole process. */
object GdCallState {
  @Volatile
  private var activeChatId: Long? = null

  fun setActiveChatId(chatId: Long?) {
    activeChatId = chatId
  }

  fun busy(): Boolean = activeChatId != null
}
