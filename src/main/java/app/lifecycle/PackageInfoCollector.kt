package app.lifecycle

import kotlinx.coroutines.flow.FlowCollector
import tech.pelvalix.common.PackageInfo
import tech.pelvalix.detections.tamper.TamperOperation

/**
 * Receives package information and initializes operations with it.
 */
class PackageInfoCollector : FlowCollector<Pair<String, List<String>>> {
    /**
     * packageInfo must be set before the operation below reads its signature and stores.
     */
    override suspend fun emit(value: Pair<String, List<String>>) {
        DetectionManager.packageInfo = PackageInfo(
            value.first,
            value.second
        )
        // Inserting at lastIndex keeps the current last operation last. With one operation, the
        // new one goes to index 0; with operations [A, B], the result is [A, Tamper, B].
        if (DetectionManager.operations.isNotEmpty()) {
            /**
             * If there are existing operations, insert the new operation before the last element.
             */
            DetectionManager.operations.add(
                DetectionManager.operations.lastIndex,
                TamperOperation(
                    DetectionManager.context,
                    DetectionManager.packageInfo.signature,
                    DetectionManager.packageInfo.stores
                )
            )
        } else {
            /**
             * If there are no existing operations, simply add the new operation to the list.
             */
            DetectionManager.operations.add(
                TamperOperation(
                    DetectionManager.context,
                    DetectionManager.packageInfo.signature,
                    DetectionManager.packageInfo.stores
                )
            )
        }
    }
}
