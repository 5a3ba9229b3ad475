package com.selvalix.phonescan.scan

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * 힌트 사각형 근처에서 주변보다 밝은 문서(종이)의 네 변을 찾아 꼭짓점을 구한다.
 *
 * 힌트의 각 변을 가로지르는 스캔선마다 바깥→안쪽으로 가장 강한 어두움→밝음 경계를 찾고,
 * 변마다 그 점들에 직선을 맞춘 뒤 이웃한 직선의 교점을 꼭짓점으로 삼는다.
 *
 * @param stepFraction 스캔선 간격, 힌트 변 길이에 대한 비율(0.03이면 변마다 약 30개)
 * @param insetFraction 스캔선이 힌트의 꼭짓점에서 떨어지는 거리, 변 길이에 대한 비율
 */
class DocumentEdgeDetector(
    private val stepFraction: Float = 0.03f,
    private val insetFraction: Float = 0.08f,
) {

    private class Line(val x: Float, val y: Float, val dx: Float, val dy: Float)

    /** 문서 꼭짓점(tl, tr, br, bl, 비율 단위). 찾지 못하면 null. */
    fun detectQuad(frame: GrayFrame, hint: Quad): Quad? {
        val w = frame.width
        val h = frame.height
        val c = hint.corners.map { Pt(it.x * w, it.y * h) }
        val centre = Pt(c.sumOf { it.x.toDouble() }.toFloat() / 4, c.sumOf { it.y.toDouble() }.toFloat() / 4)
        // Sides top, right, bottom, left; corner i is where side i-1 meets side i.
        val sides = (0..3).map { fitSide(frame, c[it], c[(it + 1) % 4], centre) ?: return null }
        val pts = (0..3).map { intersect(sides[(it + 3) % 4], sides[it]) ?: return null }
            .map { Pt(it.x / w, it.y / h) }
        if (pts.any { it.x !in 0f..1f || it.y !in 0f..1f }) return null
        // Clockwise on screen (y down): every turn has a positive cross product.
        for (i in 0..3) {
            val a = pts[i]; val b = pts[(i + 1) % 4]; val d = pts[(i + 2) % 4]
            if ((b.x - a.x) * (d.y - b.y) - (b.y - a.y) * (d.x - b.x) <= 0f) return null
        }
        return Quad(pts[0], pts[1], pts[2], pts[3])
    }

    /** a→b 변을 가로지르는 스캔선들의 경계점에 직선을 맞춘다. 점이 모자라면 null. */
    private fun fitSide(frame: GrayFrame, a: Pt, b: Pt, centre: Pt): Line? {
        val len = hypot(b.x - a.x, b.y - a.y)
        if (len < 1f) return null
        var nx = (a.y - b.y) / len
        var ny = (b.x - a.x) / len
        val mid = Pt((a.x + b.x) / 2, (a.y + b.y) / 2)
        var depth = nx * (centre.x - mid.x) + ny * (centre.y - mid.y)
        if (depth < 0) { nx = -nx; ny = -ny; depth = -depth }
        // Each scan line runs from half the way to the centre outside the side to as far inside.
        val reach = (depth / 2).toInt()
        val found = ArrayList<Pt>()
        var lines = 0
        var t = insetFraction
        while (t <= 1f - insetFraction + 1e-4f) {
            lines++
            val px = a.x + (b.x - a.x) * t
            val py = a.y + (b.y - a.y) * t
            val v = IntArray(2 * reach + 1) { k -> frame.at(px + nx * (k - reach), py + ny * (k - reach)) }
            var best = MIN_STEP
            var bestK = -1
            for (k in 2 until v.size - 2) {
                if (v[k - 2] < 0 || v[k + 2] < 0) continue
                val step = v[k + 1] + v[k + 2] - v[k - 1] - v[k - 2]
                if (step > best) { best = step; bestK = k }
            }
            if (bestK >= 0) found += Pt(px + nx * (bestK - reach), py + ny * (bestK - reach))
            t += stepFraction
        }
        val need = max(MIN_POINTS, lines / 2)
        if (found.size < need) return null
        // One refit without the points far from the first line (marks inside the page, shadows).
        val first = fit(found)
        val dist = found.map { distance(first, it) }
        val limit = max(MAX_OFF_PX, 3 * dist.sorted()[dist.size / 2])
        val kept = found.filterIndexed { i, _ -> dist[i] <= limit }
        return if (kept.size < need) null else fit(kept)
    }

    /** 픽셀 휘도(0..255), 프레임 밖이면 -1 */
    private fun GrayFrame.at(x: Float, y: Float): Int {
        val ix = x.toInt()
        val iy = y.toInt()
        if (x < 0 || y < 0 || ix >= width || iy >= height) return -1
        return data[iy * width + ix].toInt() and 0xFF
    }

    /** 최소제곱 직선(주성분 방향) */
    private fun fit(pts: List<Pt>): Line {
        val mx = pts.sumOf { it.x.toDouble() } / pts.size
        val my = pts.sumOf { it.y.toDouble() } / pts.size
        var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        for (p in pts) {
            val dx = p.x - mx; val dy = p.y - my
            sxx += dx * dx; syy += dy * dy; sxy += dx * dy
        }
        val angle = 0.5 * atan2(2 * sxy, sxx - syy)
        return Line(mx.toFloat(), my.toFloat(), cos(angle).toFloat(), sin(angle).toFloat())
    }

    private fun distance(line: Line, p: Pt): Float = abs((p.x - line.x) * line.dy - (p.y - line.y) * line.dx)

    private fun intersect(l1: Line, l2: Line): Pt? {
        val cross = l1.dx * l2.dy - l1.dy * l2.dx
        if (abs(cross) < 1e-3f) return null
        val t = ((l2.x - l1.x) * l2.dy - (l2.y - l1.y) * l2.dx) / cross
        return Pt(l1.x + l1.dx * t, l1.y + l1.dy * t)
    }

    companion object {
        /** 경계로 인정하는 최소 밝기 차(두 픽셀 합 기준) */
        private const val MIN_STEP = 40
        private const val MIN_POINTS = 4
        /** 직선에서 이만큼(픽셀) 이내의 점은 항상 남긴다 */
        private const val MAX_OFF_PX = 2f
    }
}
