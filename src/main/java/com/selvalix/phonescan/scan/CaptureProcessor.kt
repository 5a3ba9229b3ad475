package com.selvalix.phonescan.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 촬영된 JPEG → 카메라 회전 보정 → 원근 변환(사각형 기준 펼치기) → 비트맵.
 * 이 단계에서는 화질 보정을 하지 않는다(DocumentEnhancer가 별도로 수행).
 *
 * 촬영본(3000px급)에서 에지를 다시 찾아 quad를 정밀 보정한다.
 */
object CaptureProcessor {

    private const val MAX_LONG_SIDE = 3000

    /** 정밀 보정용 축소 분석 해상도 */
    private const val REFINE_LONG_SIDE = 800

    /** 미세 보정이 원본 quad에서 이 이상 벗어나면 오탐으로 보고 원본 quad 사용 */
    private const val REFINE_MAX_SHIFT = 0.03f

    fun process(
        jpeg: ByteArray,
        rotationDegrees: Int,
        quad: Quad,
        refine: Boolean = true,
    ): Bitmap {
        // Reads only the JPEG size, without allocating pixels, so the sample size can be chosen
        // first.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        var sample = 1
        // Halves the decode until the long side is at most 3000 px, e.g. 4000x3000 uses sample 2
        // and gives 2000x1500.
        while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_LONG_SIDE) sample *= 2

        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        var source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
            ?: error("JPEG 디코딩 실패")

        if (rotationDegrees % 360 != 0) {
            val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            val rotated = Bitmap.createBitmap(
                source, 0, 0, source.width, source.height, matrix, true,
            )
            // createBitmap can return the same instance; recycling it then would destroy the
            // bitmap still in use.
            if (rotated !== source) source.recycle()
            source = rotated
        }

        val refined = if (refine) refineQuad(source, quad) ?: quad else quad
        val warped = warp(source, refined)
        // Recycled only after warp has drawn from it.
        source.recycle()
        return warped
    }

    /**
     * 회전 보정된 풀해상도 비트맵을 축소해 문서 에지를 다시 검출, 미세 보정된 quad를 반환.
     * 검출 실패 또는 너무 크게 벗어난 경우(오탐 방지) null 반환 → 호출자가 원본 quad 사용.
     */
    private fun refineQuad(src: Bitmap, coarse: Quad): Quad? {
        val scale = REFINE_LONG_SIDE.toFloat() / max(src.width, src.height)
        val w = (src.width * scale).roundToInt().coerceAtLeast(16)
        val h = (src.height * scale).roundToInt().coerceAtLeast(16)
        val small = Bitmap.createScaledBitmap(src, w, h, true)
        val argb = IntArray(w * h).also { small.getPixels(it, 0, w, 0, 0, w, h) }
        // createScaledBitmap can return src itself when the size is unchanged, and the caller's
        // bitmap must not be recycled here.
        if (small !== src) small.recycle()

        val gray = ByteArray(w * h)
        for (i in argb.indices) {
            val c = argb[i]
            val r = c shr 16 and 0xFF
            val g = c shr 8 and 0xFF
            val b = c and 0xFF
            // The weights sum to 256, so shr 8 divides by 256 and keeps luma within 0..255.
            gray[i] = ((r * 77 + g * 150 + b * 29) shr 8).toByte()
        }

        // 축소 분석 해상도에 맞춘 검출 파라미터
        val detected = DocumentEdgeDetector(stepFraction = 0.04f, insetFraction = 0.04f)
            .detectQuad(GrayFrame(w, h, gray), coarse)
            ?: return null

        // Detection that drifted more than REFINE_MAX_SHIFT from the coarse quad is treated as
        // false, and the caller keeps the coarse quad.
        return if (detected.isClose(coarse, REFINE_MAX_SHIFT)) detected else null
    }

    private fun warp(src: Bitmap, q: Quad): Bitmap {
        val w = src.width.toFloat()
        val h = src.height.toFloat()
        // Quad corners are fractions of the rotated bitmap's width and height.
        val tl = Pt(q.tl.x * w, q.tl.y * h)
        val tr = Pt(q.tr.x * w, q.tr.y * h)
        val br = Pt(q.br.x * w, q.br.y * h)
        val bl = Pt(q.bl.x * w, q.bl.y * h)

        // Output size is the mean of opposite edges, e.g. a 1000 px top and 900 px bottom give
        // width 950, with at least 2 px.
        val dstW = ((dist(tl, tr) + dist(bl, br)) / 2f).roundToInt().coerceAtLeast(2)
        val dstH = ((dist(tl, bl) + dist(tr, br)) / 2f).roundToInt().coerceAtLeast(2)

        val matrix = Matrix()
        // Source and destination points must stay in the same tl, tr, br, bl order, or the page
        // comes out mirrored or twisted.
        val ok = matrix.setPolyToPoly(
            floatArrayOf(tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y), 0,
            floatArrayOf(0f, 0f, dstW.toFloat(), 0f, dstW.toFloat(), dstH.toFloat(), 0f, dstH.toFloat()), 0,
            4,
        )
        check(ok) { "원근 변환 행렬 계산 실패" }

        val out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return out
    }

    private fun dist(a: Pt, b: Pt): Float = hypot(a.x - b.x, a.y - b.y)

    /** 보정본(배경 정규화 + 감마)을 생성 */
    fun enhanced(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val argb = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        DocumentEnhancer.enhance(argb, w, h)
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
    }
}
