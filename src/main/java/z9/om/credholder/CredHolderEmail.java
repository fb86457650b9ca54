/*
 * Embeddable value for one email entry, stored as a row of the holder's email collection; its kind
 * is kept by CredHolderEmailType constant name.
 */
package z9.om.credholder;

import javax.persistence.*;

/** An email address of a cred holder. */
@Embeddable
public class CredHolderEmail {
    @Enumerated(EnumType.STRING)
    private CredHolderEmailType type;
    private String emailAddress;

    public CredHolderEmailType getType() { return type; }
    public void setType(CredHolderEmailType type) { this.type = type; }

    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
}
