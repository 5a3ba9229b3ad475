package com.selvalix.phonescan.ui

import android.graphics.Bitmap
import com.selvalix.phonescan.scan.Quad

/**
 * Sealed, so a when over it must cover every state.
 */
sealed interface ScanUiState {

    /** 카메라 화면: 감지된 사각형과 고정 여부 */
    data class Camera(
        val detected: Quad? = null,
        val ready: Boolean = false,
    ) : ScanUiState

    /** 촬영 완료 → 전처리 미리보기 */
    data class Preview(
        val original: Bitmap,
        val enhanced: Bitmap,
        val useEnhanced: Boolean = true,
    ) : ScanUiState {
        /**
         * Both bitmaps are kept, so toggling useEnhanced swaps the shown image without
         * reprocessing.
         */
        val bitmap: Bitmap get() = if (useEnhanced) enhanced else original
    }

    /** 저장 진행 중 */
    data class Saving(val bitmap: Bitmap) : ScanUiState
}
