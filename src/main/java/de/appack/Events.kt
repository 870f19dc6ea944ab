package de.appack

/**
 * Marker event without fields; AdminTest posts it to turn on admin mode.
 */
class ActivateAdminModeEvent

class UpdateBatchIconsEvent
