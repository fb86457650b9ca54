package z9.om.credholder;

/** Kind of a cred holder phone number. */
public enum CredHolderPhoneType {
    /**
     * Stored by name in CredHolderPhone; renaming a constant stops saved rows from loading.
     */
    MOBILE
}
