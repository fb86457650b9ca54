package z9.om.sync;

/** The door-access part of a synced kind. */
public enum SyncObjSubType {
    CRED_DOOR,
    PRIV_DOOR,
    DEV_DOOR
}
