package z9.drivers

import z9.om.dev.state.CommOfflineReason

/**
 * A controller that cannot be reached, with the reason it is offline.
 */
class CommOfflineReasonException(val reason: CommOfflineReason, message: String) : Exception(message)
