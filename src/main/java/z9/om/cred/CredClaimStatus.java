package z9.om.cred;

/** Claim state of a card pin as its holder sees it; EXTERNAL_n carry states only a credential provider knows. */
public enum CredClaimStatus {
    /**
     * Eleven provider slots, EXTERNAL_0 through EXTERNAL_10; nothing here fixes what each one
     * means.
     */
    NONE,
    UNKNOWN,
    UNCLAIMED,
    IN_PROGRESS,
    CLAIMED,
    SUSPENDED,
    REMOVED,
    EXTERNAL_0,
    EXTERNAL_1,
    EXTERNAL_2,
    EXTERNAL_3,
    EXTERNAL_4,
    EXTERNAL_5,
    EXTERNAL_6,
    EXTERNAL_7,
    EXTERNAL_8,
    EXTERNAL_9,
    EXTERNAL_10
}
