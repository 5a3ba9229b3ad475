package com.selvalix.phonescan

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvalix.phonescan.ui.ScanViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CameraStandIn
import stubs.ShadowImageAnalysis
import stubs.ShadowImageCapture

/**
 * 시작 명령(mvn test -Dtest=StartApp -Dpicture=그림.jpg): 카메라 권한을 주고, 카메라 대역이 그림을 보는
 * 상태로 MainActivity를 띄운다. 자동 촬영에 충분한 프레임을 보낸 뒤 화면 내용을 출력하고
 * target/screen.png로 저장한다. 이름이 *Test가 아니어서 mvn test만으로는 돌지 않는다.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageAnalysis::class, ShadowImageCapture::class], qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitUntil(condition: () -> Boolean) = runCatching {
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val path = checkNotNull(System.getProperty("picture")) { "-Dpicture=<a picture file> is needed" }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.install(app, checkNotNull(BitmapFactory.decodeFile(path)) { "$path is not a picture" })
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitUntil { CameraStandIn.bound }.getOrThrow()
        CameraStandIn.sendFrames(ScanViewModel.STABLE_FRAMES)
        // A page leads to the preview screen; without one the camera screen stays.
        waitUntil { compose.onAllNodesWithText("저장").fetchSemanticsNodes().isNotEmpty() }
        println(compose.onRoot().printToString())
        val shot = File("target/screen.png")
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("Screenshot: ${shot.absolutePath}")
    }
}
