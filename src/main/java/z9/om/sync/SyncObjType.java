package z9.om.sync;

/** Kind of object a driver syncs, in the order its rounds take them. */
public enum SyncObjType {
    /**
     * Stored by name in SyncStateElement; renaming a constant stops saved rows from loading.
     */
    CRED,
    PRIV,
    SCHED,
    DEV
}
