package z9.om.cred.datalayout;

/** Kind of a data layout. */
public enum DataLayoutType {
    /**
     * Stored by name in DataLayout; renaming a constant stops saved rows from loading.
     */
    BASIC
}
