package z9.config

/**
 * Software update settings; a driver keeps them, and none are read yet.
 */
class SoftwareUpdateConfig
