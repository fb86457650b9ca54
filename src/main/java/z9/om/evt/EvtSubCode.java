package z9.om.evt;

/** Refines an event code. */
public enum EvtSubCode {
    /**
     * Stored by name in Evt; renaming it stops saved events from loading.
     */
    EXTERNAL
}
