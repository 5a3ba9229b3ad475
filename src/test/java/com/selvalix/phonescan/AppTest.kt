package com.selvalix.phonescan

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Vibrator
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvalix.phonescan.ui.ScanUiState
import com.selvalix.phonescan.ui.ScanViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.CameraStandIn
import stubs.ShadowImageAnalysis
import stubs.ShadowImageCapture

/** MainActivity에서 시작하는 작업들: 카메라 대역이 시험용 종이를 보고 있다. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowImageAnalysis::class, ShadowImageCapture::class], qualifiers = "w411dp-h891dp-xxhdpi")
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start(grant: Boolean = true) {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.install(app, Pages.picture())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        if (grant) waitUntil { CameraStandIn.bound } else compose.waitForIdle()
    }

    /** compose.waitUntil alone does not run the main looper, where CameraX and the toasts post. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun vibratedMs() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    @Test
    fun startShowsCameraWithControls() {
        start()
        compose.onNodeWithText("촬영").assertExists()
        compose.onNodeWithText("플래시 켜기").assertExists()
        compose.onNodeWithContentDescription("최근 저장").assertDoesNotExist()
    }

    @Test
    fun steadyFramesCaptureWithVibration() {
        start()
        CameraStandIn.sendFrames(ScanViewModel.STABLE_FRAMES)
        waitForText("저장")
        assertTrue(vibratedMs() > 0)
    }

    @Test
    fun shutterCapturesThenToggleAndRetake() {
        start()
        compose.onNodeWithText("촬영").performClick()
        waitForText("보정본")
        assertEquals(0L, vibratedMs())
        compose.onNodeWithText("보정본").performClick()
        compose.onNodeWithText("원본").assertExists()
        compose.onNodeWithText("다시 찍기").performClick()
        compose.onNodeWithText("촬영").assertExists()
        compose.onNodeWithText("다시 찍기").assertDoesNotExist()
    }

    @Test
    fun savedPictureOpensFromThumbnail() {
        start()
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        val viewModel = ViewModelProvider(activity)[ScanViewModel::class.java]
        compose.onNodeWithText("촬영").performClick()
        waitForText("저장")
        compose.onNodeWithText("저장").performClick()
        // The screen keeps the saved bitmap until the main looper runs, so it must still draw then.
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.state.value !is ScanUiState.Camera && System.currentTimeMillis() < deadline) Thread.sleep(10)
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        waitUntil { compose.onAllNodesWithContentDescription("최근 저장").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("갤러리에 저장했습니다 (Pictures/PhoneScan)", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("최근 저장").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(viewModel.lastSaved.value, intent.data)
        }
    }

    @Test
    fun torchButtonTurnsTorchOn() {
        start()
        compose.onNodeWithText("플래시 켜기").performClick()
        val info = ProcessCameraProvider.getInstance(app).get().availableCameraInfos.single()
        waitUntil { info.torchState.value == TorchState.ON }
        compose.onNodeWithText("플래시 끄기").assertExists()
    }

    @Test
    fun failedCaptureShowsMessage() {
        start()
        scenario.onActivity { ProcessCameraProvider.getInstance(app).get().unbindAll() }
        compose.onNodeWithText("촬영").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("촬영 실패: ") == true }
        compose.onNodeWithText("촬영").assertExists()
    }

    @Test
    fun refusedPermissionAsksAgain() {
        start(grant = false)
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.onNodeWithText("권한 요청").assertExists()
        compose.onNodeWithText("촬영").assertDoesNotExist()
    }
}
