/*
 * Decodes the two bundled images and registers each as a named processor with the WebRTC module's
 * ProcessorProvider. The processor rebuilds every frame as a new I420 buffer: it keeps the
 * camera's pixels wherever PersonSegmenter marks a person and paints the stretched image
 * everywhere else. If either image fails to decode, register returns before adding any processor,
 * and isSupported stays false.
 */
package ru.nornenix.calls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.gardalor.WebRTCModule.videoEffects.PersonSegmenter
import com.gardalor.WebRTCModule.videoEffects.ProcessorProvider
import com.gardalor.WebRTCModule.videoEffects.VideoFrameProcessor
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * Call backgrounds: registers each image as a named video effect of the WebRTC module that puts
 * the image behind the person in every camera frame.
 */
object GdVideoBackground {
  @Volatile
  private var registered = false

  fun register(context: Context) {
    val images = mapOf(
      "office" to R.drawable.gd_call_background_office,
      "study" to R.drawable.gd_call_background_study,
    ).mapValues { (_, id) -> BitmapFactory.decodeResource(context.resources, id) ?: return }
    images.forEach { (name, image) ->
      ProcessorProvider.addProcessor(name) { VideoFrameProcessor { frame, _ -> behindPerson(frame, image) } }
    }
    registered = true
  }

  fun isSupported(): Boolean = registered

  private fun behindPerson(frame: VideoFrame, image: Bitmap): VideoFrame {
    // Frames that cannot be converted to I420 pass through unchanged.
    val source = frame.buffer.toI420() ?: return frame
    val width = source.width
    val height = source.height
    // Chroma planes are half size, rounded up, so a width of 7 gives 4 chroma columns.
    val chromaWidth = (width + 1) / 2
    val person = PersonSegmenter.personMask(source)
    val y = ByteBuffer.allocateDirect(width * height)
    val u = ByteBuffer.allocateDirect(chromaWidth * ((height + 1) / 2))
    val v = ByteBuffer.allocateDirect(u.capacity())
    for (row in 0 until height) {
      for (col in 0 until width) {
        // Each chroma sample is written once, at the top-left pixel of its 2x2 block, so that
        // pixel's mask value decides the colour of the whole block.
        val chroma = row % 2 == 0 && col % 2 == 0
        val at = (row / 2) * chromaWidth + col / 2
        if (person[row * width + col]) {
          y.put(row * width + col, source.dataY.get(row * source.strideY + col))
          if (chroma) {
            u.put(at, source.dataU.get((row / 2) * source.strideU + col / 2))
            v.put(at, source.dataV.get((row / 2) * source.strideV + col / 2))
          }
        } else {
          // The image is stretched over the frame; BT.601 video-range conversion.
          val pixel = image.getPixel(col * image.width / width, row * image.height / height)
          val r = pixel shr 16 and 0xFF
          val g = pixel shr 8 and 0xFF
          val b = pixel and 0xFF
          // White (255, 255, 255) gives a luma of 235 and black gives 16; for any grey the chroma
          // terms cancel, so U and V come out as 128.
          y.put(row * width + col, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
          if (chroma) {
            u.put(at, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
            v.put(at, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
          }
        }
      }
    }
    source.release()
    // The new planes are tightly packed, so their strides equal the plane widths; rotation and
    // timestamp are copied from the input frame.
    val output = JavaI420Buffer.wrap(width, height, y, width, u, chromaWidth, v, chromaWidth, null)
    return VideoFrame(output, frame.rotation, frame.timestampNs)
  }
}
