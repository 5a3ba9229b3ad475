/*
 * Turns each emitted flag into one still capture, vibrating first when the flag is true. On
 * success, the image's first plane is copied into a byte array and passed with its rotation to the
 * view model; on failure, the error message is passed instead.
 */
package com.selvalix.phonescan.ui

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.FlowCollector

/** 신호를 받으면 촬영한다. true이면 촬영 전에 진동한다. */
internal class CaptureCollector(
    private val context: Context,
    private val imageCapture: ImageCapture,
    private val viewModel: ScanViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) vibrate(context)
        // Callbacks run on the main executor, so the view model is called on the main thread.
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val buffer = image.planes[0].buffer
                    // remaining() sizes the array to the unread bytes, so get copies the whole
                    // plane.
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    val rotation = image.imageInfo.rotationDegrees
                    // The buffer belongs to the ImageProxy, so bytes and rotation are read before
                    // close releases it.
                    image.close()
                    viewModel.onCaptured(bytes, rotation)
                }

                override fun onError(exception: ImageCaptureException) {
                    // The message may be null and is passed on unchanged.
                    viewModel.onCaptureFailed(exception.message)
                }
            },
        )
    }
}
