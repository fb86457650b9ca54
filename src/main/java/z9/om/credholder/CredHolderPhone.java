/*
 * Embeddable value for one phone entry, stored as a row of the holder's phone collection; its kind
 * is kept by CredHolderPhoneType constant name.
 */
package z9.om.credholder;

import javax.persistence.*;

/** A phone number of a cred holder. */
@Embeddable
public class CredHolderPhone {
    @Enumerated(EnumType.STRING)
    private CredHolderPhoneType type;
    private String phoneNumber;

    public CredHolderPhoneType getType() { return type; }
    public void setType(CredHolderPhoneType type) { this.type = type; }

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
}
