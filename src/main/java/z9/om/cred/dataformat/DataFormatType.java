package z9.om.cred.dataformat;

/** Kind of a data format. */
public enum DataFormatType {
    /**
     * Stored by name in DataFormat; renaming a constant stops saved rows from loading.
     */
    BINARY
}
