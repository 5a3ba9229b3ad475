package com.selvalix.phonescan.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selvalix.phonescan.scan.CaptureProcessor
import com.selvalix.phonescan.scan.DocumentEdgeDetector
import com.selvalix.phonescan.scan.GallerySaver
import com.selvalix.phonescan.scan.GrayFrame
import com.selvalix.phonescan.scan.Guide
import com.selvalix.phonescan.scan.Quad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ScanViewModel : ViewModel() {

    /** 화면 상태: 카메라 / 미리보기 / 저장 중. */
    private val _state = MutableStateFlow<ScanUiState>(ScanUiState.Camera())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    /** 촬영 요청 → 화면이 촬영을 실행. 이벤트 flow. */
    private val _captureRequests = MutableSharedFlow<Boolean>(extraBufferCapacity = 1) // value: isAuto
    val captureRequests: SharedFlow<Boolean> = _captureRequests.asSharedFlow()

    /** 토스트 등 1회성 메시지용 이벤트 flow. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** 갤러리에 저장한 사진의 Uri. null 이면 저장 이력 없음. */
    private val _lastSaved = MutableStateFlow<Uri?>(null)
    val lastSaved: StateFlow<Uri?> = _lastSaved.asStateFlow()

    /** 썸네일 버튼에 쓰는 축소본. 저장할 때마다 새로 만든다. */
    private val _lastThumb = MutableStateFlow<Bitmap?>(null)
    val lastThumb: StateFlow<Bitmap?> = _lastThumb.asStateFlow()

    /** 플래시(토치). */
    private val _torch = MutableStateFlow(false)
    val torch: StateFlow<Boolean> = _torch.asStateFlow()

    // ---- 프레임 루프 상태 ----
    private val detector = DocumentEdgeDetector()
    private var lastDetected: Quad? = null
    private var stableCount = 0
    @Volatile private var busy = false // 촬영/처리 중이면 새 캡처 금지
    @Volatile private var ignoreFramesUntil = 0L  // 카메라 복귀 후 재개 시각. 그 전엔 프레임 무시

    /** 프레임마다 문서 사각형을 찾고, 안정되면 자동 촬영을 요청한다. */
    fun onFrame(frame: GrayFrame) {
        if (busy || _state.value !is ScanUiState.Camera) return
        if (SystemClock.elapsedRealtime() < ignoreFramesUntil) return // 복귀 직후 쿨다운
        val hint = Guide.rect(frame.width, frame.height)
        val quad = detector.detectQuad(frame, Quad.fromRect(hint))

        // 연속 프레임 워치독: 직전과 비슷한 자세가 이어지면 카운트 +1, 아니면 리셋.
        stableCount = if (quad == null) 0 else if (lastDetected?.isClose(quad, JITTER) == true) stableCount + 1 else 1
        lastDetected = quad

        val autoReady = quad != null && stableCount >= STABLE_FRAMES
        if (autoReady) {
            // Set before the request goes out, so later frames and the manual shutter return early
            // until backToCamera clears it.
            busy = true
            pendingCrop = quad
            _state.value = ScanUiState.Camera(detected = quad, ready = true)
            _captureRequests.tryEmit(true)
        } else {
            _state.value = ScanUiState.Camera(detected = quad, ready = false)
        }
    }

    /** 수동 셔터. 인식을 기다리지 않고 즉시 요청하되, 직전 인식값이 있으면 그대로 쓴다. */
    fun requestManualCapture() {
        if (busy || _state.value !is ScanUiState.Camera) return
        busy = true
        // stableCount is at least 1 only when the most recent frame found a quad.
        pendingCrop = if (stableCount >= 1) lastDetected else null
        _state.value = ScanUiState.Camera(detected = lastDetected, ready = true)
        _captureRequests.tryEmit(false)
    }

    private var pendingCrop: Quad? = null

    /** 카메라 레이어가 JPEG을 넘겨준다. 무거운 작업은 Default 디스패처에서. */
    fun onCaptured(jpeg: ByteArray, rotationDegrees: Int) {
        // 인식된 사각형이 없으면 3:4 가이드 영역으로 자른다.
        val quad = pendingCrop ?: Quad.fromRect(Guide.rect(3f, 4f))
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val original = CaptureProcessor.process(jpeg, rotationDegrees, quad)
                val enhanced = CaptureProcessor.enhanced(original)
                // busy stays true in Preview, and only retake or save brings the camera back.
                _state.value = ScanUiState.Preview(original, enhanced)
            } catch (e: Exception) {
                Log.e(TAG, "촬영 후처리 실패", e)
                _messages.tryEmit("사진 처리 실패: ${e.message}")
                backToCamera()
            }
        }
    }

    /** 촬영 자체가 실패한 경우. */
    fun onCaptureFailed(message: String?) {
        Log.e(TAG, "촬영 실패: $message")
        _messages.tryEmit("촬영 실패: ${message ?: "알 수 없는 오류"}")
        backToCamera()
    }

    /** 다시 찍기: 폐기 후 카메라로 복귀. */
    fun retake() {
        (_state.value as? ScanUiState.Preview)?.apply {
            original.recycle(); enhanced.recycle()
        }
        backToCamera()
    }

    fun toggleEnhance() {
        val s = _state.value as? ScanUiState.Preview ?: return
        _state.value = s.copy(useEnhanced = !s.useEnhanced)
    }

    /**
     * 저장: 선택된 미리보기 비트맵을 갤러리에 저장한다.
     * 예외를 밖으로 흘리지 않고, 실패하면 미리보기로 되돌린다.
     */
    fun save(context: Context) {
        val s = _state.value as? ScanUiState.Preview ?: return
        // The Preview is kept in s so a failed save can restore it with its bitmaps still usable.
        _state.value = ScanUiState.Saving(s.bitmap)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val uri = GallerySaver.save(context.applicationContext, s.bitmap)
                _lastSaved.value = uri
                // The old thumbnail is recycled after being replaced, and onCleared recycles the
                // current one.
                val oldThumb = _lastThumb.value
                _lastThumb.value = thumbnailOf(s.bitmap)     // 새 썸네일로 교체
                _messages.tryEmit("갤러리에 저장했습니다 (Pictures/PhoneScan)")
                backToCamera()   // 연속 촬영: 저장 후 다시 카메라로 (쿨다운은 backToCamera 가 건다)
                // Recycled on the main thread once the UI has been handed the new state, so no frame
                // draws them recycled.
                withContext(Dispatchers.Main) { oldThumb?.recycle(); s.original.recycle(); s.enhanced.recycle() }
            } catch (e: Exception) {
                Log.e(TAG, "갤러리 저장 실패", e)
                _messages.tryEmit("저장 실패: ${e.message}")
                _state.value = s
            }
        }
    }

    fun toggleTorch() { _torch.value = !_torch.value }

    /**
     * busy is cleared last, so frames stay blocked until the counters are reset and the state is
     * Camera again.
     */
    private fun backToCamera() {
        stableCount = 0
        lastDetected = null
        pendingCrop = null
        // 쿨다운 동안 들어오는 프레임은 무시한다.
        ignoreFramesUntil = SystemClock.elapsedRealtime() + RESUME_DELAY_MS
        _state.value = ScanUiState.Camera()
        busy = false
    }

    /** 썸네일 버튼용 축소본. 긴 변 THUMB_PX 로 맞춘다. */
    private fun thumbnailOf(src: Bitmap): Bitmap {
        // A 3000x4000 bitmap gives scale 160/4000 = 0.04, so the thumbnail is 120x160.
        // coerceAtLeast(1) keeps very thin images from getting a zero side.
        val scale = THUMB_PX.toFloat() / maxOf(src.width, src.height)
        return Bitmap.createScaledBitmap(
            src, (src.width * scale).toInt().coerceAtLeast(1),
            (src.height * scale).toInt().coerceAtLeast(1), true
        )
    }

    override fun onCleared() {
        (_state.value as? ScanUiState.Preview)?.apply { original.recycle(); enhanced.recycle() }
        _lastThumb.value?.recycle()
    }

    companion object {
        private const val TAG = "PhoneScan"
        /** 카메라로 돌아온 뒤 프레임 분석을 재개하기까지의 시간. */
        const val RESUME_DELAY_MS = 900L
        /** 자동 셔터 워치독 */
        const val STABLE_FRAMES = 5     // 같은 자세가 이렇게 연속으로 잡혀야 촬영
        const val JITTER = 0.02f        // 꼭짓점 이동량 허용 오차

        const val THUMB_PX = 160
    }
}
