/*
 * Reads a Serializable extra from an Intent, using the typed lookup on newer APIs and a safe cast
 * on older ones.
 */
package net.taltenex.android

import android.content.Intent
import android.os.Build
import java.io.Serializable

/**
 * 辅助函数：跨版本兼容的 getSerializableExtra
 * API 33+ 使用新的类型安全方法，低版本使用旧方法
 */
@Suppress("DEPRECATION")
internal inline fun <reified T : Serializable> Intent.getSerializableExtraCompat(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializableExtra(key, T::class.java)
    } else {
        // A stored value of another type gives null here instead of throwing.
        getSerializableExtra(key) as? T
    }
}
