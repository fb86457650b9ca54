/*
 * An embeddable value whose fields are stored as columns of the owning Cred's row: credNum,
 * facility code, registration data and claim status.
 */
package z9.om.cred;

import java.math.BigInteger;
import javax.persistence.*;

/** Card number and registration data of a Cred. */
@Embeddable
public class CardPin {
    /**
     * BigInteger allows numbers wider than a long.
     */
    private BigInteger credNum;
    private Integer facilityCode;
    private String registrationCode;
    /**
     * The column allows registration URLs of up to 1024 characters.
     */
    @Column(length = 1024)
    private String registrationUrl;
    /**
     * The status is stored by enum name, so reordering CredClaimStatus keeps saved values, but
     * renaming a constant does not. DbFacade.evtCodeToCredClaimStatus also matches by name.
     */
    @Enumerated(EnumType.STRING)
    private CredClaimStatus claimStatus;

    public BigInteger getCredNum() { return credNum; }
    public void setCredNum(BigInteger credNum) { this.credNum = credNum; }

    public Integer getFacilityCode() { return facilityCode; }
    public void setFacilityCode(Integer facilityCode) { this.facilityCode = facilityCode; }

    public String getRegistrationCode() { return registrationCode; }
    public void setRegistrationCode(String registrationCode) { this.registrationCode = registrationCode; }

    public String getRegistrationUrl() { return registrationUrl; }
    public void setRegistrationUrl(String registrationUrl) { this.registrationUrl = registrationUrl; }

    public CredClaimStatus getClaimStatus() { return claimStatus; }
    public void setClaimStatus(CredClaimStatus claimStatus) { this.claimStatus = claimStatus; }
}
