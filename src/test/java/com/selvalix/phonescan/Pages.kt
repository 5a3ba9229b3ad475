package com.selvalix.phonescan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.selvalix.phonescan.scan.GrayFrame
import com.selvalix.phonescan.scan.Pt
import com.selvalix.phonescan.scan.Quad
import kotlin.random.Random

/** 시험용 그림: 약간 잡음 있는 어두운 바탕 위의 기울어진 밝은 종이와 검은 막대 하나 */
object Pages {
    val corners = Quad(Pt(0.16f, 0.14f), Pt(0.85f, 0.12f), Pt(0.87f, 0.87f), Pt(0.13f, 0.88f))

    fun picture(w: Int = 600, h: Int = 800, page: Quad? = corners): Bitmap {
        val random = Random(1)
        val bitmap = Bitmap.createBitmap(IntArray(w * h) { gray(50 + random.nextInt(12)) }, w, h, Bitmap.Config.ARGB_8888)
            .copy(Bitmap.Config.ARGB_8888, true)
        if (page == null) return bitmap
        val canvas = Canvas(bitmap)
        val path = Path()
        page.corners.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x * w, p.y * h) else path.lineTo(p.x * w, p.y * h) }
        path.close()
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(225, 222, 215) })
        canvas.drawRect(w * 0.3f, h * 0.40f, w * 0.7f, h * 0.44f, Paint().apply { color = gray(30) })
        return bitmap
    }

    fun gray(bitmap: Bitmap): GrayFrame {
        val argb = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return GrayFrame(bitmap.width, bitmap.height, ByteArray(argb.size) { luma(argb[it]).toByte() })
    }

    fun luma(c: Int) = (Color.red(c) * 77 + Color.green(c) * 150 + Color.blue(c) * 29) shr 8

    private fun gray(v: Int) = Color.rgb(v, v, v)
}
