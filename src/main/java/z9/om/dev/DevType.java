package z9.om.dev;

/** Kind of a device. */
public enum DevType {
    /**
     * Stored by name in Dev; renaming a constant stops saved devices from loading.
     */
    DOOR,
    IO_CONTROLLER
}
