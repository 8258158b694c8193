/* Stand-in for expo-notifications' messaging service, which the app's push service extends. */
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService

open class ExpoFirebaseMessagingService : FirebaseMessagingService()
