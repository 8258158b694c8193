/*
 * Stand-in for the app's WebRTC native module (com.gardalor.WebRTCModule), which is not served.
 * The media tracks it holds come from org.webrtc (served); getUserMedia, which fills
 * [WebRTCModule.localTracks] in the real module, needs a camera and WebRTC's native libraries, so
 * nothing here creates tracks. The root EGL context is created as the real module does, and is
 * null where EGL cannot be had.
 */
package com.gardalor.WebRTCModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.webrtc.EglBase
import org.webrtc.MediaStreamTrack

class WebRTCModule(val reactContext: ReactContext) : NativeModule {
  val localTracks = ConcurrentHashMap<String, MediaStreamTrack>()

  /** A local track when [pcId] is -1; this stand-in holds no peer connections. */
  fun getTrack(pcId: Int, trackId: String): MediaStreamTrack? = if (pcId == -1) localTracks[trackId] else null
}

class WebRTCModulePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactContext): List<NativeModule> = listOf(WebRTCModule(reactContext))
}

object EglUtils {
  private var rootEglBase: EglBase? = null

  @Synchronized
  fun getRootEglBaseContext(): EglBase.Context? {
    if (rootEglBase == null) rootEglBase = runCatching { EglBase.create() }.getOrNull()
    return rootEglBase?.eglBaseContext
  }
}

/** WebRTC's work runs on one worker thread. */
object ThreadUtils {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, "WebRTCModule") }

  @JvmStatic
  fun runOnExecutor(runnable: Runnable) = executor.execute(runnable)
}
