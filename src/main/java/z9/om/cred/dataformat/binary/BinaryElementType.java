package z9.om.cred.dataformat.binary;

/** Kind of a binary format element. */
public enum BinaryElementType {
    /**
     * Stored by name in BinaryElement; renaming a constant stops saved rows from loading.
     */
    FIELD
}
