package tech.pelvalix.detections.multipleaccounts

import android.content.Context
import android.os.UserManager
import tech.pelvalix.common.DetectOperation
import tech.pelvalix.shared.Detection
import tech.pelvalix.shared.Type

/**
 * More than one user profile (a work profile, a second space) on the device.
 */
class MultipleAccountsOperation(private val context: Context) : DetectOperation {
    override val runtimeCheck = false
    override val type = Type.MULTIPLE_ACCOUNTS

    override fun invoke(): Detection {
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        val multiple = userManager.userProfiles.size > 1
        return detection(multiple)
    }
}
