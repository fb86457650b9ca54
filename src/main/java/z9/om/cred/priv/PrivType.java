package z9.om.cred.priv;

/** Kind of a privilege. */
public enum PrivType {
    /**
     * Stored by name in Priv; renaming a constant stops saved rows from loading.
     */
    DOOR
}
