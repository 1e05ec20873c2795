package net.fenvavo.models

/**
 * data holds an IntentModel, or null when none was assigned.
 */
class IntentResponse : BaseResponse<IntentModel>()
