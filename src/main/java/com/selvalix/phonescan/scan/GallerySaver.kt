package com.selvalix.phonescan.scan

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.Images.Media

/** 갤러리(MediaStore, Pictures/PhoneScan)에 JPEG로 저장한다. */
object GallerySaver {

    private const val JPEG_QUALITY = 95

    /** 저장된 항목의 Uri를 반환한다. 항목 생성이나 쓰기에 실패하면 예외를 던진다. */
    fun save(context: Context, bitmap: Bitmap): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(Media.DISPLAY_NAME, "PhoneScan_${System.currentTimeMillis()}.jpg")
            put(Media.MIME_TYPE, "image/jpeg")
            put(Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/PhoneScan")
            // Hidden from other apps until the bytes are written.
            put(Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values) ?: error("갤러리 항목을 만들 수 없습니다")
        try {
            val written = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            check(written == true) { "이미지를 쓸 수 없습니다" }
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        resolver.update(uri, ContentValues().apply { put(Media.IS_PENDING, 0) }, null, null)
        return uri
    }
}
