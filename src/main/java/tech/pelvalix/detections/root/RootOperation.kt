package tech.pelvalix.detections.root

import android.content.Context
import android.os.Build
import java.io.File
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.common.hasPackage
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.Type

/**
 * A su binary on the usual paths or a root manager installed is root; a build signed with test
 * keys only hints at it.
 */
class RootOperation(private val context: Context) : DetectOperation {
    override val runtimeCheck = false
    override val type = Type.ROOT

    override fun invoke(): Detection {
        val rooted = SU_PATHS.any { File(it).exists() } || ROOT_MANAGERS.any { context.hasPackage(it) }
        val testKeys = Build.TAGS?.contains("test-keys") == true
        return Detection(rooted || testKeys, type, if (rooted) 1f else if (testKeys) 0.5f else 0f)
    }

    private companion object {
        val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su"
        )
        val ROOT_MANAGERS = listOf("com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser")
    }
}
