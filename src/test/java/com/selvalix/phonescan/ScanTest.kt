package com.selvalix.phonescan

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.selvalix.phonescan.scan.CaptureProcessor
import com.selvalix.phonescan.scan.DocumentEdgeDetector
import com.selvalix.phonescan.scan.Guide
import com.selvalix.phonescan.scan.Pt
import com.selvalix.phonescan.scan.Quad
import com.selvalix.phonescan.ui.ScanUiState
import com.selvalix.phonescan.ui.ScanViewModel
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 검출, 자동 촬영 판단, 촬영본 처리, 저장: 화면이 쓰는 그대로 ScanViewModel을 거친다. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val hint = Quad.fromRect(Guide.rect(240, 320))

    /** 센서가 저장하는 방향(반시계 90°)의 JPEG */
    private fun sensorJpeg(): ByteArray {
        val page = Pages.picture()
        val sensor = Bitmap.createBitmap(page, 0, 0, page.width, page.height, Matrix().apply { postRotate(-90f) }, true)
        return ByteArrayOutputStream().also { sensor.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun lumaAt(b: Bitmap, fx: Float, fy: Float) = Pages.luma(b.getPixel((b.width * fx).toInt(), (b.height * fy).toInt()))

    @Test
    fun detectsPageCornersAndNothingOnBlankFrame() {
        val quad = DocumentEdgeDetector().detectQuad(Pages.gray(Pages.picture(240, 320)), hint)
        assertTrue("$quad", quad!!.isClose(Pages.corners, 0.015f))
        assertNull(DocumentEdgeDetector().detectQuad(Pages.gray(Pages.picture(240, 320, page = null)), hint))
    }

    @Test
    fun steadyFramesAskOnceForAutoCapture() {
        val moved = Quad(Pt(0.20f, 0.18f), Pt(0.81f, 0.16f), Pt(0.83f, 0.83f), Pt(0.17f, 0.84f))
        val frames = listOf(Pages.corners, moved).map { Pages.gray(Pages.picture(240, 320, it)) }
        val vm = ScanViewModel()
        val requests = mutableListOf<Boolean>()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.captureRequests.toList(requests) }
        // Corners moving by more than JITTER every frame never settle.
        repeat(2 * ScanViewModel.STABLE_FRAMES) { vm.onFrame(frames[it % 2]) }
        repeat(ScanViewModel.STABLE_FRAMES - 1) { vm.onFrame(frames[0]) }
        assertEquals(emptyList<Boolean>(), requests)
        vm.onFrame(frames[0])
        vm.onFrame(frames[0])
        assertEquals(listOf(true), requests)
        val state = vm.state.value as ScanUiState.Camera
        assertTrue(state.ready && state.detected!!.isClose(Pages.corners, 0.015f))
    }

    @Test
    fun processGivesUprightPageAndEnhancedWhitensPaper() {
        val page = CaptureProcessor.process(sensorJpeg(), 90, Pages.corners)
        // Mean opposite edges of the page in the 600x800 picture: about 429 x 596.
        assertEquals(429f, page.width.toFloat(), 8f)
        assertEquals(596f, page.height.toFloat(), 8f)
        // The bar sits at 39% of the page height, not at its mirror image.
        assertTrue(lumaAt(page, 0.5f, 0.39f) < 80 && lumaAt(page, 0.5f, 0.61f) > 180)
        val enhanced = CaptureProcessor.enhanced(page)
        assertTrue(lumaAt(enhanced, 0.5f, 0.61f) > 240 && lumaAt(enhanced, 0.5f, 0.39f) < 60)
    }

    @Test
    fun saveStoresPageAndThumbnailOrRestoresPreview() {
        val vm = ScanViewModel()
        val messages = mutableListOf<String>()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.messages.toList(messages) }
        vm.onCaptured(sensorJpeg(), 90)
        waitFor { vm.state.value is ScanUiState.Preview }
        val preview = vm.state.value as ScanUiState.Preview
        val resolver = shadowOf(app.contentResolver)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"),
            object : OutputStream() { override fun write(b: Int) = throw java.io.IOException("disk full") })
        vm.save(app)
        waitFor { messages.isNotEmpty() }
        assertTrue(messages[0], messages[0].startsWith("저장 실패"))
        assertEquals(preview, vm.state.value)

        vm.save(app)
        waitFor { vm.state.value is ScanUiState.Camera }
        val saved = BitmapFactory.decodeStream(app.contentResolver.openInputStream(vm.lastSaved.value!!))
        assertEquals(preview.bitmap.width to preview.bitmap.height, saved.width to saved.height)
        assertEquals(ScanViewModel.THUMB_PX, maxOf(vm.lastThumb.value!!.width, vm.lastThumb.value!!.height))
    }
}
