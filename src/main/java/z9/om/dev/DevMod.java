package z9.om.dev;

/** Model of a device. */
public enum DevMod {
    /**
     * Stored by name in Dev; renaming it stops saved devices from loading.
     */
    IO_CONTROLLER_ANY2ANY_PLACEHOLDER
}
