// Stand-in for the camera device under Robolectric, not CameraX's code: a back camera in the camera
// service, and the analysis frames and stills that the device would send, made from one picture.
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.FlashState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.TagBundle
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** 카메라 기기 대역: 그림 한 장을 보고 있는 후면 카메라. 쉐도우 두 개와 함께 @Config(shadows)로 등록한다. */
object CameraStandIn {
    /** 카메라가 보고 있는 그림(똑바로 선 모습) */
    @Volatile var picture: Bitmap? = null
    @Volatile internal var analysis: ImageAnalysis? = null
    @Volatile internal var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    /** Robolectric의 카메라 서비스에 후면 카메라를 더하고 그림을 건다. */
    fun install(context: Context, picture: Bitmap) {
        this.picture = picture
        analysis = null
        analyzer = null
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(c).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            val map = StreamConfigurationMapBuilder.newBuilder()
            // HAL formats BLOB, PRIVATE, YUV
            for (format in 0x21..0x23) for (size in listOf(Size(320, 240), Size(640, 480), Size(1920, 1080))) map.addOutputSize(format, size)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java)).addCamera("0", c)
    }

    /** 앱의 ImageAnalysis가 카메라에 묶였는지 */
    val bound: Boolean get() = analysis?.camera != null

    /** 분석 프레임 n장(YUV_420_888, 640px 긴 변)을 앱이 준 Executor에서 앱의 분석기로 보낸다. */
    fun sendFrames(n: Int) {
        val camera = checkNotNull(analysis?.camera) { "ImageAnalysis is not bound" }
        val (executor, analyzer) = checkNotNull(analyzer)
        val rotation = camera.rotation()
        val src = checkNotNull(picture)
        val scale = 640f / maxOf(src.width, src.height)
        val sensor = sensorImage(Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true), rotation)
        val w = sensor.width
        val h = sensor.height
        val argb = IntArray(w * h).also { sensor.getPixels(it, 0, w, 0, 0, w, h) }
        // Rows padded to 64 bytes, as many devices do.
        val rowStride = (w + 63) / 64 * 64
        val luma = ByteArray(rowStride * h)
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb[y * w + x]
            luma[y * rowStride + x] = (((c shr 16 and 0xFF) * 77 + (c shr 8 and 0xFF) * 150 + (c and 0xFF) * 29) shr 8).toByte()
        }
        val chroma = ByteArray(w / 2 * (h / 2)) { 128.toByte() }
        // All n frames are queued on the executor, whereas CameraX's default keep-only-latest
        // strategy drops frames while the analyzer is still busy.
        repeat(n) {
            val planes = arrayOf(plane(luma.copyOf(), rowStride, 1), plane(chroma.copyOf(), w / 2, 1), plane(chroma.copyOf(), w / 2, 1))
            executor.execute { analyzer.analyze(ImageFrame(w, h, ImageFormat.YUV_420_888, planes, rotation)) }
        }
    }

    /** 센서가 저장하는 방향의 JPEG 사진 한 장 */
    internal fun still(camera: CameraInternal): ImageProxy {
        val rotation = camera.rotation()
        val sensor = sensorImage(checkNotNull(picture), rotation)
        val jpeg = ByteArrayOutputStream().also { sensor.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        return ImageFrame(sensor.width, sensor.height, ImageFormat.JPEG, arrayOf(plane(jpeg, 0, 0)), rotation)
    }

    private fun CameraInternal.rotation() = cameraInfo.sensorRotationDegrees

    /** 똑바로 선 그림을 rotation만큼 반시계로 돌려, 센서가 담는 방향으로 */
    private fun sensorImage(upright: Bitmap, rotation: Int): Bitmap =
        Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, Matrix().apply { postRotate(-rotation.toFloat()) }, true)

    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int): ImageProxy.PlaneProxy = object : ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }
}

/** 메모리 속 이미지 한 장 */
private class ImageFrame(
    private val w: Int,
    private val h: Int,
    private val format: Int,
    private val planes: Array<ImageProxy.PlaneProxy>,
    rotation: Int,
) : ImageProxy {
    private var crop = Rect(0, 0, w, h)
    private val info = ImmutableImageInfo.create(
        TagBundle.emptyBundle(), SystemClock.elapsedRealtimeNanos(), rotation, Matrix(), FlashState.UNKNOWN,
    )

    /**
     * Closing releases nothing and never holds back later frames, while CameraX delivers no
     * further analysis frame until the previous ImageProxy is closed.
     */
    override fun close() {}
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
    override fun getFormat() = format
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getPlanes() = planes
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null
}

/** ImageAnalysis.setAnalyzer: 앱의 분석기와 Executor를 기억한다(프레임은 CameraStandIn.sendFrames가 보낸다). */
@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @RealObject private lateinit var real: ImageAnalysis

    /**
     * Unlike CameraX, which streams camera frames to the analyzer once it is set and the use case
     * is bound, this only records the use case, the analyzer and its executor, and no frame
     * arrives until CameraStandIn.sendFrames is called.
     */
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        CameraStandIn.analysis = real
        CameraStandIn.analyzer = executor to analyzer
    }
}

/** ImageCapture.takePicture: 그림의 JPEG을, 묶이지 않았으면 CameraX의 오류를 앱의 Executor로 보낸다. */
@Implements(ImageCapture::class)
class ShadowImageCapture {
    @RealObject private lateinit var real: ImageCapture

    /**
     * No capture request reaches a camera: a bound ImageCapture gets a JPEG compressed from the
     * picture, with its flash mode and target rotation ignored.
     */
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val camera = real.camera
        executor.execute {
            if (camera == null) {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera [$real]", null))
            } else {
                callback.onCaptureSuccess(CameraStandIn.still(camera))
            }
        }
    }
}
