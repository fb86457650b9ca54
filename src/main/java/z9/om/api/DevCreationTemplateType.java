package z9.om.api;

/** Template a device is created from. */
public enum DevCreationTemplateType {
    /**
     * The daemon passes this to createDev to make the placeholder controller.
     */
    IO_CONTROLLER_ANY2ANY_PLACEHOLDER
}
