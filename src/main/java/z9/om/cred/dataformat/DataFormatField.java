package z9.om.cred.dataformat;

/** Cred field a data format element carries. */
public enum DataFormatField {
    /**
     * Stored by name in FieldBinaryElement; renaming a constant stops saved rows from loading.
     */
    CRED_NUM,
    FACILITY_CODE
}
