package com.selvalix.phonescan.scan

import android.graphics.RectF
import kotlin.math.hypot
import kotlin.math.min

/** 분석용 회색조 프레임: 픽셀당 휘도 1바이트, 행 순서. */
class GrayFrame(val width: Int, val height: Int, val data: ByteArray)

/** 한 점. Quad에서는 프레임 너비·높이에 대한 비율(0..1). */
data class Pt(val x: Float, val y: Float)

/** 문서 사각형: 꼭짓점은 프레임 너비·높이에 대한 비율(0..1). */
data class Quad(val tl: Pt, val tr: Pt, val br: Pt, val bl: Pt) {

    val corners: List<Pt> get() = listOf(tl, tr, br, bl)

    /** 네 꼭짓점이 모두 같은 꼭짓점에서 tolerance(비율 단위) 이내이면 true */
    fun isClose(other: Quad, tolerance: Float): Boolean =
        corners.zip(other.corners).all { (a, b) -> hypot(a.x - b.x, a.y - b.y) <= tolerance }

    companion object {
        fun fromRect(rect: RectF): Quad = Quad(
            Pt(rect.left, rect.top), Pt(rect.right, rect.top),
            Pt(rect.right, rect.bottom), Pt(rect.left, rect.bottom),
        )
    }
}

/** 촬영 가이드: 프레임 중앙의 세로 3:4(픽셀 기준) 사각형, 여백 포함. */
object Guide {

    /** 가이드 바깥 여백(프레임 변 길이에 대한 최소 비율) */
    private const val MARGIN = 0.1f

    /** width x height 프레임의 가이드, 너비·높이에 대한 비율 단위 */
    fun rect(width: Number, height: Number): RectF {
        val w = width.toFloat()
        val h = height.toFloat()
        val guideW = min(w * (1 - 2 * MARGIN), h * (1 - 2 * MARGIN) * 3f / 4f)
        val halfX = guideW / w / 2f
        val halfY = guideW * 4f / 3f / h / 2f
        return RectF(0.5f - halfX, 0.5f - halfY, 0.5f + halfX, 0.5f + halfY)
    }
}
