package tech.pelvalix.detections.tamper

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.Type

/**
 * The app is signed with another certificate than [signature] (Base64 of its SHA-256), or was
 * installed by a package that is not one of [stores]. An empty signature or store list is not
 * checked.
 */
class TamperOperation(
    private val context: Context,
    private val signature: String,
    private val stores: List<String>
) : DetectOperation {
    override val runtimeCheck = false
    override val type = Type.TAMPER

    @Suppress("DEPRECATION")
    override fun invoke(): Detection {
        val pm = context.packageManager
        val signatures = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
            .map { Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()), Base64.NO_WRAP) }
        val resigned = signature.isNotEmpty() && signature !in signatures
        val foreignStore = stores.isNotEmpty() && pm.getInstallerPackageName(context.packageName) !in stores
        val tampered = resigned || foreignStore
        return detection(tampered)
    }
}
