/*
 * Shows a WebRTC video track in a TextureView by passing its frames to an EglRenderer that draws
 * onto the view's surface. The renderer exists only while the surface does. It is built when the
 * surface appears and torn down when the surface is destroyed, and each of those steps attaches or
 * detaches the track through bind. The track id and mirror flag can arrive before the surface.
 * They are kept in fields and applied once a renderer is created.
 */
package ru.nornenix.calls

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.TextureView
import com.facebook.react.bridge.ReactContext
import com.gardalor.WebRTCModule.EglUtils
import com.gardalor.WebRTCModule.GdWebRTCExecutor
import com.gardalor.WebRTCModule.WebRTCModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.ThreadUtils
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Локальное превью звонка: отрисовывает видеотрек WebRTC с идентификатором `trackId`
 * через EglRenderer в TextureView, с необязательным зеркалированием.
 */
class GdLocalVideoView(context: Context, appContext: AppContext) : ExpoView(context, appContext), TextureView.SurfaceTextureListener {
  private val texture = TextureView(context)
  private var renderer: EglRenderer? = null
  private var trackId: String? = null
  private var mirror = false
  /**
   * Holds the track and sink that are currently connected, so the next bind can detach exactly
   * that pair.
   */
  private var bound: Pair<VideoTrack, VideoSink>? = null

  init {
    texture.surfaceTextureListener = this
    addView(texture, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    texture.layout(0, 0, right - left, bottom - top)
  }

  fun setTrackId(id: String?) {
    if (id == trackId) return
    trackId = id
    // Rebinds with whatever renderer exists now. If there is none yet, bind only detaches, and the
    // attach happens later in onSurfaceTextureAvailable.
    bind(renderer)
  }

  fun setMirror(value: Boolean) {
    mirror = value
    renderer?.setMirror(value)
  }

  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    // Освобождаем прошлый рендерер, прежде чем создать новый.
    release()
    val eglBase = EglUtils.getRootEglBaseContext()
    if (eglBase == null) {
      Log.e(TAG, "No root EGL context")
      return
    }
    val r = EglRenderer("GdLocalVideo")
    try {
      r.init(eglBase, EglBase.CONFIG_PLAIN, GlRectDrawer())
    } catch (e: RuntimeException) {
      Log.e(TAG, "EglRenderer init failed", e)
      // init may already have started the render thread; release stops it.
      r.release()
      return
    }
    r.setMirror(mirror)
    // Frames are cropped to the surface's ratio; for example, a 1080×1920 surface gives 0.5625.
    r.setLayoutAspectRatio(aspect(width, height))
    r.createEglSurface(surface)
    // Stored before bind so that release can find and tear down this renderer.
    renderer = r
    bind(r)
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    renderer?.setLayoutAspectRatio(aspect(width, height))
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    release()
    // Returning true lets TextureView release the SurfaceTexture itself, because drawing into it
    // has already stopped.
    return true
  }

  fun release() {
    // Clearing the field first makes a second call return at once.
    val r = renderer ?: return
    renderer = null
    bind(null)
    val latch = CountDownLatch(1)
    // The latch blocks the caller until the render thread has dropped the EGL surface, so the
    // SurfaceTexture is not freed while frames are still drawn into it.
    r.releaseEglSurface { latch.countDown() }
    ThreadUtils.awaitUninterruptibly(latch)
    r.release()
  }

  // С треком работаем только на потоке WebRTC (через GdWebRTCExecutor).
  private fun bind(sink: EglRenderer?) {
    // The id and module are read on the calling thread, so the queued task uses them as they were
    // when bind was called.
    val id = trackId
    val reactContext = appContext.reactContext as? ReactContext
    val webRtc = reactContext?.getNativeModule(WebRTCModule::class.java)
    GdWebRTCExecutor.run {
      bound?.let { (track, s) ->
        runCatching { track.removeSink(s) }
      }
      bound = null
      // A null sink means detach only; a missing id, module or video track also leaves nothing
      // bound.
      if (sink != null && id != null && webRtc != null) {
        val track = webRtc.getTrack(-1, id) as? VideoTrack
        if (track != null) {
          runCatching { track.addSink(sink) }
            .onSuccess { bound = track to sink }
            .onFailure { Log.w(TAG, "addSink failed", it) }
        }
      }
    }
  }

  /**
   * Gives 0 for an unsized surface (for example, 0×800), which avoids dividing by zero and turns
   * cropping off.
   */
  private fun aspect(width: Int, height: Int): Float =
    if (width > 0 && height > 0) width.toFloat() / height else 0f

  private companion object {
    const val TAG = "GdLocalVideo"
  }
}
