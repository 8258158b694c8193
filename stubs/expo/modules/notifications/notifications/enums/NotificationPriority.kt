/* Stand-in for expo-notifications' NotificationPriority, with Android's priority values. */
package expo.modules.notifications.notifications.enums

enum class NotificationPriority(val nativeValue: Int) { MIN(-2), LOW(-1), DEFAULT(0), HIGH(1), MAX(2) }
