/*
 * Turns a camera frame into a small upright grayscale frame. toGray reads every step-th byte of
 * the first plane, using its row and pixel strides, so the longer side ends near 240 pixels. It
 * then passes the result to rotate with the frame's rotationDegrees.
 */
package com.selvalix.phonescan.scan

import androidx.camera.core.ImageProxy
import kotlin.math.max

/**
 * ImageProxy의 첫 평면(Y, 휘도)만 축소 추출해 분석용 회색조로 만든다.
 * 목표 긴 변 ~240px로 서브샘플링한다.
 */
object FrameConverter {

    private const val TARGET_LONG_SIDE = 240

    fun toGray(image: ImageProxy): GrayFrame {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val srcWidth = image.width
        val srcHeight = image.height

        // 1920×1080 gives step 8 and a 240×135 result; long sides under 480 are not reduced.
        val step = max(1, max(srcWidth, srcHeight) / TARGET_LONG_SIDE)
        val dstWidth = srcWidth / step
        val dstHeight = srcHeight / step
        val data = ByteArray(dstWidth * dstHeight)

        for (y in 0 until dstHeight) {
            val srcRowBase = y * step * rowStride
            val dstRowBase = y * dstWidth
            for (x in 0 until dstWidth) {
                data[dstRowBase + x] = buffer.get(srcRowBase + x * step * pixelStride)
            }
        }

        val rotation = image.imageInfo.rotationDegrees
        return rotate(GrayFrame(dstWidth, dstHeight, data), rotation)
    }

    /** 프레임을 degrees만큼 시계방향으로 회전 */
    fun rotate(src: GrayFrame, degrees: Int): GrayFrame {
        // −90 becomes 270. Angles that are not multiples of 90 return the input.
        val norm = ((degrees % 360) + 360) % 360
        if (norm == 0) return src

        val w = src.width
        val h = src.height
        return when (norm) {
            90 -> GrayFrame(h, w, ByteArray(w * h).also { dst ->
                for (y in 0 until h) for (x in 0 until w) {
                    // Quarter turn clockwise: source row y becomes column h − 1 − y, so the top
                    // row lands on the right edge.
                    dst[x * h + (h - 1 - y)] = src.data[y * w + x]
                }
            })
            180 -> GrayFrame(w, h, ByteArray(w * h).also { dst ->
                for (y in 0 until h) for (x in 0 until w) {
                    dst[(h - 1 - y) * w + (w - 1 - x)] = src.data[y * w + x]
                }
            })
            270 -> GrayFrame(h, w, ByteArray(w * h).also { dst ->
                for (y in 0 until h) for (x in 0 until w) {
                    dst[(w - 1 - x) * h + y] = src.data[y * w + x]
                }
            })
            else -> src
        }
    }
}
