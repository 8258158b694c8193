/* Stand-in for expo-notifications' NotificationPriority, with Android's priority values. */
package expo.modules.notifications.notifications.enums

enum class NotificationPriority(val nativeValue: Int) { DEFAULT(0), HIGH(1) }
