package com.selvalix.phonescan.ui

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** 자동 촬영 직전의 짧은 진동 */
private const val VIBRATE_MS = 40L

/** 짧게 한 번 진동한다. */
internal fun vibrate(context: Context) {
    context.getSystemService(Vibrator::class.java)
        ?.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
}
