/*
 * Shuts down the analysis executor when the surrounding Compose effect is disposed.
 */
package com.selvalix.phonescan.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** DisposableEffect 해제 시 분석 Executor를 종료. */
internal class AnalyzerExecutorDisposable(
    private val analyzerExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // Tasks already submitted still finish; new submissions are rejected.
        analyzerExecutor.shutdown()
    }
}
