package z9.om.credholder;

/** Kind of a cred holder email address. */
public enum CredHolderEmailType {
    /**
     * Stored by name in CredHolderEmail; renaming a constant stops saved rows from loading.
     */
    HOME
}
