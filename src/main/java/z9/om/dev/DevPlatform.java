package z9.om.dev;

/** Platform a device belongs to; it picks the driver. */
public enum DevPlatform {
    /**
     * Stored by name in Dev; renaming a constant stops saved devices from loading.
     */
    ANY2ANY_LOOP,
    Z9_DORMAKABA
}
