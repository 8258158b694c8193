/*
 * Stand-in for the WebRTC module's video effects registry: named frame processors that the camera
 * capturer applies to each frame. PersonSegmenter stands in for a person segmentation model, which
 * no served library provides: it takes as person every pixel whose brightness differs clearly from
 * the frame's border.
 */
package com.gardalor.WebRTCModule.videoEffects

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

fun interface VideoFrameProcessor {
  fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame
}

fun interface VideoFrameProcessorFactoryInterface {
  fun build(): VideoFrameProcessor
}

object ProcessorProvider {
  private val factories = ConcurrentHashMap<String, VideoFrameProcessorFactoryInterface>()

  fun addProcessor(name: String, factory: VideoFrameProcessorFactoryInterface) {
    factories[name] = factory
  }

  fun getProcessor(name: String): VideoFrameProcessor? = factories[name]?.build()
}

object PersonSegmenter {
  private const val THRESHOLD = 24

  /** One flag a luma pixel, row by row: true where the person is. */
  fun personMask(buffer: VideoFrame.I420Buffer): BooleanArray {
    val width = buffer.width
    val height = buffer.height
    val y = buffer.dataY
    fun luma(col: Int, row: Int) = y.get(row * buffer.strideY + col).toInt() and 0xFF
    val border = (0 until width).flatMap { listOf(luma(it, 0), luma(it, height - 1)) } +
      (0 until height).flatMap { listOf(luma(0, it), luma(width - 1, it)) }
    val background = border.average()
    return BooleanArray(width * height) { abs(luma(it % width, it / width) - background) > THRESHOLD }
  }
}
