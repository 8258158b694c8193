/*
 * Robolectric tests of the GdCalls native module, driven through js().callFunction the way the JS
 * side calls it. They cover call timers, the background call service with its headless task and
 * picture-in-picture window, and the PiP and notification actions. They also cover call activity
 * bookkeeping and lock-screen flags, full-screen intent settings, the local video view and the
 * video background processors. PipShadow captures the PiP params the app sets, and events() reads
 * what the module sent to JS.
 */
package ru.nornenix.calls

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.net.Uri
import android.provider.Settings
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.gardalor.WebRTCModule.GdWebRTCExecutor
import com.gardalor.WebRTCModule.WebRTCModule
import com.gardalor.WebRTCModule.videoEffects.ProcessorProvider
import expo.modules.kotlin.JsPromise
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import pro.greendata.app.messenger.PipShadow
import pro.greendata.app.messenger.app
import pro.greendata.app.messenger.events
import pro.greendata.app.messenger.idleMain
import pro.greendata.app.messenger.js
import pro.greendata.app.messenger.reactContext
import pro.greendata.app.messenger.result
import pro.greendata.app.messenger.startMain
import ru.nornenix.messenger.push.GdCallActivity

/**
 * PipShadow.lastParams lives in a companion object, so it keeps the last params across the tests
 * of this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PipShadow::class])
class GdCallsModuleTest {
  /**
   * The labels are what the notification and PiP actions show, and the tests match action titles
   * against them.
   */
  private val call = """{"key":"room-1","chatId":5,"title":"Team call","micLabel":"Mute","cameraLabel":"Camera",
    "endLabel":"Hang up","openLabel":"Open call","video":true}"""

  /**
   * Runs after every test and passes null for both values to GdCallPictureInPicture.update, an
   * object whose state outlives a single test.
   */
  @After
  fun endCall() {
    GdCallPictureInPicture.update(app, null, null)
  }

  /**
   * Used for module functions that answer with a promise; the cast fails on a plain return value.
   */
  private fun async(function: String, vararg args: Any?) = js().callFunction("GdCalls", function, *args) as JsPromise

  /** Starts the background call as JS does and runs the foreground service the app asked for. */
  private fun startBackgroundCall() = Robolectric.buildService(
    GdCallBackgroundService::class.java,
    shadowOf(app).nextStartedService.also { assertEquals("started", async("setBackgroundCall", call).value) },
  ).create().startCommand(0, 1)

  @Test
  fun callTimerFiresOnceAfterItsDelayAndNotAfterCancelOrDispose() {
    startMain()
    // Timer 7 with a delay of 2 seconds: no event at 1999 ms, one event carrying the id at 2000
    // ms, and no repeat afterwards.
    js().callFunction("GdCalls", "scheduleCallTimer", 7.0, 2.0)
    idleMain(1_999)
    assertTrue(events("onCallTimer").isEmpty())
    idleMain(1)
    assertEquals(listOf(mapOf("id" to 7)), events("onCallTimer"))
    idleMain(5_000)
    assertEquals(1, events("onCallTimer").size)

    // Timer 8 is cancelled before it is due, and timer 9 is still pending when the React host is
    // destroyed; neither may fire.
    js().callFunction("GdCalls", "scheduleCallTimer", 8.0, 1.0)
    js().callFunction("GdCalls", "cancelCallTimer", 8.0)
    js().callFunction("GdCalls", "scheduleCallTimer", 9.0, 1.0)
    // Kept before destroy so that its event log can still be read after the host is gone.
    val appContext = js()
    app.reactHost.destroy()
    idleMain(2_000)
    assertEquals(1, appContext.events.count { it.name == "onCallTimer" })
  }

  @Test
  fun backgroundCallRunsServiceTaskAndPipUntilCleared() {
    startMain()
    val service = startBackgroundCall().get()
    // The foreground notification shows the mic and hang-up labels from the call JSON, in that
    // order.
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(listOf("Mute", "Hang up"), notification.actions.map { it.title.toString() })
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    val tasks = HeadlessJsTaskContext.getInstance(reactContext)
    // The service started the headless task GdCallBackground with only the call key as its data.
    assertEquals(mapOf("key" to "room-1"), tasks.tasks.values.single { it.taskKey == "GdCallBackground" }.data.toHashMap())
    // Three PiP actions, matching the mic, camera and hang-up actions that GdCallPipAction
    // receives.
    assertEquals(3, PipShadow.lastParams!!.actions.size)
    val held = async("holdBackgroundCall", "room-1")
    // The hold stays pending for as long as the background call is set.
    assertFalse(held.isSettled)

    // Clearing the call settles the pending hold and asks the service to stop; within 2 seconds no
    // headless task remains, and a new hold on the cleared key settles at once.
    assertEquals("stopped", async("setBackgroundCall", null).value)
    assertTrue(held.isSettled)
    assertEquals(GdCallBackgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    idleMain(2_000)
    assertTrue(tasks.tasks.isEmpty())
    assertTrue(async("holdBackgroundCall", "room-1").isSettled)
  }

  @Test
  fun pictureInPictureSizeSetsTheClampedAspectRatio() {
    startMain()
    startBackgroundCall()
    // 1920x1080 sets a ratio of 1.777, while 100x1000 would give 0.1 and comes back as 0.42. A
    // size sent for another key leaves the params as they were.
    async("setPictureInPictureSize", "room-1", 1920.0, 1080.0)
    assertEquals(1.777f, PipShadow.lastParams!!.aspectRatio!!.toFloat(), 0.0001f)
    async("setPictureInPictureSize", "room-1", 100.0, 1000.0)
    assertEquals(0.42f, PipShadow.lastParams!!.aspectRatio!!.toFloat(), 0.0001f)
    async("setPictureInPictureSize", "other-room", 1000.0, 100.0)
    assertEquals(0.42f, PipShadow.lastParams!!.aspectRatio!!.toFloat(), 0.0001f)
  }

  @Test
  fun pipAndNotificationActionsReachJsAndStaleTokensDoNot() {
    startMain()
    val service = startBackgroundCall().get()
    // The notification's first action is the mic action, and firing it reaches JS as an action
    // event carrying the call key.
    shadowOf(service).lastForegroundNotification.actions[0].actionIntent.send()
    idleMain()
    val actions = { events("onPictureInPicture").filter { (it as Map<*, *>)["type"] == "action" } }
    assertEquals(listOf(mapOf("type" to "action", "key" to "room-1", "action" to "mic")), actions())

    // A broadcast whose token does not match the current one is dropped, even though its key and
    // action are valid.
    app.sendBroadcast(
      Intent(app, GdCallPipAction::class.java)
        .putExtra("token", "stale").putExtra("key", "room-1").putExtra("action", "hangup"),
    )
    idleMain()
    assertEquals(1, actions().size)
  }

  @Test
  fun leavingDuringAVideoCallReportsPipState() {
    // The device must report PiP support before the auto-enter flag is checked.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    val controller = startMain()
    startBackgroundCall()
    assertTrue(PipShadow.lastParams!!.isAutoEnterEnabled)
    // Leaving reports inPip true to JS while isInPictureInPicture stays false; the query turns
    // true only once the activity has actually entered PiP mode.
    controller.userLeaving()
    assertEquals(mapOf("type" to "state", "key" to "room-1", "inPip" to true), events("onPictureInPicture").last())
    assertEquals(false, js().callFunction("GdCalls", "isInPictureInPicture"))
    controller.get().enterPictureInPictureMode(PipShadow.lastParams!!)
    assertEquals(true, js().callFunction("GdCalls", "isInPictureInPicture"))
  }

  @Test
  fun callActivityBookkeeping() {
    val main = startMain().get()
    assertEquals(false, js().callFunction("GdCalls", "isCallActivity"))
    // With only MainActivity open, the request is recorded but not applied to it.
    assertEquals("call-only=false,requested=true", async("setShowWhenLocked", true).value)
    assertFalse(shadowOf(main).showWhenLocked)
    val link = "gd://call?chatId=5&action=open"
    // The call activity is launched with the call link as its data, and the earlier request makes
    // it show when locked.
    val controller = Robolectric.buildActivity(
      GdCallActivity::class.java,
      Intent(app, GdCallActivity::class.java).setData(Uri.parse(link)),
    ).setup()
    assertEquals(true, js().callFunction("GdCalls", "isCallActivity"))
    // rememberCallActivity and finishCallActivity act only for the link the call activity was
    // opened with; another chat's link is reported as stale.
    assertEquals(false, js().callFunction("GdCalls", "rememberCallActivity", "gd://call?chatId=6"))
    assertEquals(true, js().callFunction("GdCalls", "rememberCallActivity", link))
    assertTrue(shadowOf(controller.get()).showWhenLocked)
    assertEquals("call-only=true,requested=false", async("setShowWhenLocked", false).value)
    assertFalse(shadowOf(controller.get()).showWhenLocked)
    assertEquals("stale-call-activity", async("finishCallActivity", "gd://call?chatId=6").value)
    assertEquals("finished", async("finishCallActivity", link).value)
    assertTrue(controller.get().isFinishing)
    // Once finished, the activity no longer counts as the call activity.
    assertEquals("no-call-activity", async("finishCallActivity", link).value)
  }

  @Test
  fun fullScreenIntentPermissionAndSettings() {
    startMain()
    // The JS answer must equal the NotificationManager's own answer.
    assertEquals(
      app.getSystemService(NotificationManager::class.java).canUseFullScreenIntent(),
      js().callFunction("GdCalls", "canUseFullScreenIntent"),
    )
    assertEquals("opened", async("openFullScreenIntentSettings").value)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
    // Settings open on this app's own page through a package: URI.
    assertEquals("package:${app.packageName}", settings.dataString)
  }

  @Test
  fun localVideoViewBindsItsTrackOnTheWebRtcThreadAndReleasesOnDestroy() {
    startMain()
    val sinks = mutableListOf<VideoSink>()
    // A fake track records the sinks added to it and is registered as the local track "camera" in
    // WebRTCModule.
    reactContext.getNativeModule(WebRTCModule::class.java)!!.localTracks["camera"] = object : VideoTrack(1L) {
      override fun addSink(sink: VideoSink) = sinks.add(sink).let {}

      override fun removeSink(sink: VideoSink) = sinks.remove(sink).let {}
    }
    val view = js().createView("GdCalls") as GdLocalVideoView
    js().setViewProp(view, "mirror", true)
    js().setViewProp(view, "trackId", "camera")
    // Once the surface is available, the view binds its track on the WebRTC executor, which is
    // flushed before the sinks are counted.
    view.onSurfaceTextureAvailable(SurfaceTexture(1), 640, 480)
    flushWebRtc()
    assertEquals(1, sinks.size)

    // Destroying the view removes its sink from the track.
    js().destroyView(view)
    flushWebRtc()
    assertTrue(sinks.isEmpty())
  }

  /**
   * Posts a task to GdWebRTCExecutor and waits up to 5 seconds for it to run, relying on the
   * executor to run tasks in the order they were posted.
   */
  private fun flushWebRtc() {
    val latch = CountDownLatch(1)
    GdWebRTCExecutor.run { latch.countDown() }
    assertTrue(latch.await(5, TimeUnit.SECONDS))
  }

  @Test
  fun videoBackgroundPutsTheImageBehindThePerson() {
    startMain()
    assertEquals(true, js().callFunction("GdCalls", "isVideoBackgroundSupported"))
    // An 8x8 frame: dark background, a bright 4x4 person in the middle.
    val y = ByteBuffer.allocateDirect(64)
    // Rows and columns 2..5 form the bright 4x4 block, so index 27 is row 3, column 3, inside the
    // person.
    for (i in 0 until 64) y.put(i, (if (i / 8 in 2..5 && i % 8 in 2..5) 200 else 20).toByte())
    // The chroma planes of an 8x8 frame are 4x4 and zero-filled.
    val u = ByteBuffer.allocateDirect(16)
    val v = ByteBuffer.allocateDirect(16)
    val frame = VideoFrame(JavaI420Buffer.wrap(8, 8, y, 8, u, 4, v, 4, null), 0, 0L)
    val output = ProcessorProvider.getProcessor("office")!!.process(frame, null).buffer.toI420()!!
    // The office image is #A1887F: luma 138.
    assertEquals(138, output.dataY.get(0).toInt() and 0xFF)
    // Bytes are signed, so 200 is stored as -56 and the mask restores it; the person pixel keeps
    // its camera luma.
    assertEquals(200, output.dataY.get(3 * 8 + 3).toInt() and 0xFF)
    assertNotNull(ProcessorProvider.getProcessor("study"))
  }
}
