/*
 * Evens out uneven lighting on a document image, rewriting the pixel array in place.
 * estimateBackground builds a per-channel paper-brightness map with one value per 32-pixel block,
 * and smooth spreads and softens it. enhance then divides each pixel by that map, interpolated
 * bilinearly at the pixel's position, and maps the resulting luma through a levels-and-gamma
 * table. The gain from the table is applied equally to all three channels, and alpha is kept.
 */
package com.selvalix.phonescan.scan

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * 문서 보정본 생성.
 *
 * 종이 배경을 블록 단위로 추정해 채널별 나눗셈으로 밝게 정규화한 뒤,
 * 블랙/화이트 포인트로 레벨을 펼치고 감마를 적용한다.
 */
object DocumentEnhancer {

    /** 레벨 보정의 화이트/블랙 포인트(종이 배경 대비 비율) */
    private const val WHITE_POINT = 0.85f
    /**
     * The points are measured on ratio's scale, where 256 means paper. A normalized luma of at
     * least 0.85 × 256 ≈ 218 turns white, and one of at most 0.40 × 256 ≈ 102 turns black.
     */
    private const val BLACK_POINT = 0.40f
    /**
     * Side of the square block used for background estimation; enhance and estimateBackground must
     * derive the same grid from it.
     */
    private const val BLOCK = 32

    /** 레벨 보정 후 적용하는 감마 */
    private const val GAMMA = 1.35f

    /** r,g,b 최대-최소 차가 이 값 미만이면 '무채색(종이) 픽셀'로 간주 */
    private const val NEUTRAL_SPREAD = 60

    /** 무채색 픽셀이 이 비율 이상일 때만 중립값으로 배경을 추정(없으면 전 픽셀 fallback) */
    private const val MIN_NEUTRAL_FRAC = 0.10f

    /** 배경값 하한(너무 어두운 배경으로 나눠 과도하게 증폭되는 것 방지) */
    private const val MIN_PAPER = 64f

    /** 배경 추정에 쓰는 기여 픽셀 백분위(밝은 쪽) */
    private const val PAPER_PERCENTILE = 0.85f

    fun enhance(pixels: IntArray, width: Int, height: Int) {
        // Images narrower or shorter than one block are returned untouched.
        if (width < BLOCK || height < BLOCK) return

        // Rounded up, so a width of 100 gives 4 block columns, the last one 4 pixels wide.
        val blocksX = (width + BLOCK - 1) / BLOCK
        val blocksY = (height + BLOCK - 1) / BLOCK
        val (bgR, bgG, bgB) = estimateBackground(pixels, width, height)

        val range = WHITE_POINT - BLACK_POINT
        // Indexed by normalized luma 0..512. Index 160 gives (0.625 − 0.40) / 0.45 = 0.5, then
        // 0.5^1.35 ≈ 0.392, stored as 100; index 256 clamps to 1 and stores 255.
        val gainLut = IntArray(513) { i ->
            val norm = (i / 256f - BLACK_POINT) / range
            val corrected = norm.coerceIn(0f, 1f).pow(GAMMA)
            (corrected * 255f + 0.5f).toInt()
        }

        val fx = BLOCK.toFloat()
        for (y in 0 until height) {
            // Block values act as samples at block centers, hence the half-block shift and the
            // clamp at the edges. For example, y = 48 gives ≈ 0.516, which blends rows 0 and 1
            // with weight 0.516 on row 1.
            val gyF = ((y + 0.5f) / fx - 0.5f).coerceIn(0f, (blocksY - 1).toFloat())
            val gy0 = gyF.toInt()
            val gy1 = min(gy0 + 1, blocksY - 1)
            val wy = gyF - gy0
            val row = y * width
            for (x in 0 until width) {
                val gxF = ((x + 0.5f) / fx - 0.5f).coerceIn(0f, (blocksX - 1).toFloat())
                val gx0 = gxF.toInt()
                val gx1 = min(gx0 + 1, blocksX - 1)
                val wx = gxF - gx0
                val index = row + x
                val c = pixels[index]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF

                val nr = ratio(r, bilinear(bgR, blocksX, gx0, gx1, gy0, gy1, wx, wy))
                val ng = ratio(g, bilinear(bgG, blocksX, gx0, gx1, gy0, gy1, wx, wy))
                val nb = ratio(b, bilinear(bgB, blocksX, gx0, gx1, gy0, gy1, wx, wy))

                val luma = (nr * 77 + ng * 150 + nb * 29) shr 8
                // A zero luma cannot be rescaled by a ratio, so the pixel becomes black and keeps
                // its alpha.
                if (luma == 0) {
                    pixels[index] = c and 0xFF000000.toInt()
                    continue
                }
                // One factor is applied to all channels, so hue is kept while brightness follows
                // the table.
                val scale = gainLut[luma.coerceAtMost(512)].toFloat() / luma
                val outR = (nr * scale).toInt().coerceIn(0, 255)
                val outG = (ng * scale).toInt().coerceIn(0, 255)
                val outB = (nb * scale).toInt().coerceIn(0, 255)
                pixels[index] = (c and 0xFF000000.toInt()) or
                        (outR shl 16) or (outG shl 8) or outB
            }
        }
    }

    private fun bilinear(
        g: FloatArray, bw: Int,
        x0: Int, x1: Int, y0: Int, y1: Int, wx: Float, wy: Float,
    ): Float {
        val v00 = g[y0 * bw + x0]; val v10 = g[y0 * bw + x1]
        val v01 = g[y1 * bw + x0]; val v11 = g[y1 * bw + x1]
        val top = v00 * (1f - wx) + v10 * wx
        val bot = v01 * (1f - wx) + v11 * wx
        return top * (1f - wy) + bot * wy
    }

    /**
     * Result is 256 when the value equals the paper value, and the divisor is at least MIN_PAPER.
     * For example, 200 over a paper value of 220 gives 232.
     */
    private fun ratio(v: Int, paper: Float): Int =
        (v * 256f / paper.coerceAtLeast(MIN_PAPER)).toInt().coerceIn(0, 512)

    /** 채널별 블록 배경값(평활화) 맵 (r, g, b) */
    private fun estimateBackground(pixels: IntArray, width: Int, height: Int): Triple<FloatArray, FloatArray, FloatArray> {
        val blocksX = (width + BLOCK - 1) / BLOCK
        val blocksY = (height + BLOCK - 1) / BLOCK
        val rawR = FloatArray(blocksX * blocksY)
        val rawG = FloatArray(blocksX * blocksY)
        val rawB = FloatArray(blocksX * blocksY)

        // 채널별, 밝기별 히스토그램을 재사용(블록마다 배열 재할당 방지).
        val neutral = arrayOf(IntArray(256), IntArray(256), IntArray(256))
        val all = arrayOf(IntArray(256), IntArray(256), IntArray(256))
        for (by in 0 until blocksY) {
            for (bx in 0 until blocksX) {
                for (c in 0..2) { neutral[c].fill(0); all[c].fill(0) }
                val y0 = by * BLOCK
                val x0 = bx * BLOCK
                val y1 = min(y0 + BLOCK, height)
                val x1 = min(x0 + BLOCK, width)
                var neutralCount = 0
                var total = 0
                for (y in y0 until y1) {
                    val row = y * width
                    for (x in x0 until x1) {
                        val c = pixels[row + x]
                        val r = (c shr 16) and 0xFF
                        val g = (c shr 8) and 0xFF
                        val b = c and 0xFF
                        all[0][r]++; all[1][g]++; all[2][b]++
                        total++
                        val spread = max(r, max(g, b)) - min(r, min(g, b))
                        // Example: (200, 190, 150) has a spread of 50 and counts as neutral.
                        if (spread < NEUTRAL_SPREAD) {
                            neutral[0][r]++; neutral[1][g]++; neutral[2][b]++
                            neutralCount++
                        }
                    }
                }
                // If fewer than 10% of the pixels are neutral, as in a block inside a colored
                // picture, every pixel is used instead.
                val useNeutral = neutralCount >= total * MIN_NEUTRAL_FRAC
                val basisCount = if (useNeutral) neutralCount else total
                val idx = by * blocksX + bx
                for (c in 0..2) {
                    val hist = if (useNeutral) neutral[c] else all[c]
                    // Background is the first level at which the cumulative count reaches 85% of
                    // the basis pixels, so the brightest 15%, such as glare, do not set it.
                    val target = (basisCount * PAPER_PERCENTILE).toInt()
                    var acc = 0
                    var bg = 255
                    for (v in 0 until 256) {
                        acc += hist[v]
                        if (acc >= target) { bg = v; break }
                    }
                    val value = bg.toFloat()
                    when (c) {
                        0 -> rawR[idx] = value
                        1 -> rawG[idx] = value
                        else -> rawB[idx] = value
                    }
                }
            }
        }
        return Triple(
            smooth(rawR, blocksX, blocksY),
            smooth(rawG, blocksX, blocksY),
            smooth(rawB, blocksX, blocksY),
        )
    }

    /** 3x3 맥스 블러(어두운 블록을 주변 종이 값으로 덮음) 후 3x3 평균으로 매끈한 배경장 */
    private fun smooth(raw: FloatArray, bw: Int, bh: Int): FloatArray {
        // 3x3 maximum, so a block darkened by text takes the brightest neighboring paper value.
        val maxed = FloatArray(raw.size)
        for (y in 0 until bh) {
            for (x in 0 until bw) {
                var m = 0f
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx; val ny = y + dy
                    if (nx in 0 until bw && ny in 0 until bh) m = max(m, raw[ny * bw + nx])
                }
                maxed[y * bw + x] = m
            }
        }
        val out = FloatArray(raw.size)
        for (y in 0 until bh) {
            for (x in 0 until bw) {
                var sum = 0f; var n = 0
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx; val ny = y + dy
                    if (nx in 0 until bw && ny in 0 until bh) {
                        sum += maxed[ny * bw + nx]; n++
                    }
                }
                // Only in-bounds neighbors are counted, so a corner averages 4 values.
                out[y * bw + x] = sum / n
            }
        }
        return out
    }
}
