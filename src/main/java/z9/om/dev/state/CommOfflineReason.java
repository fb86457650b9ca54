package z9.om.dev.state;

/** Why a controller is offline. */
public enum CommOfflineReason {
    AUTHENTICATION
}
