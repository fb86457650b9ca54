package z9.om.cred;

/** Technology a card pin template issues. */
public enum CredTechnology {
    /**
     * Shares its name with DevPlatform.ANY2ANY_LOOP, but the two enums are not linked in code.
     */
    ANY2ANY_LOOP
}
