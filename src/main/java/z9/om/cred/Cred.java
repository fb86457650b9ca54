/*
 * Hibernate entity of a credential. It has a generated key and an optimistic-lock version, embeds
 * card and door access data, and references its template, holder and account. ApiSyncDriverBase
 * compares the version with each controller's stored sync state to decide whether the Cred must be
 * synced again.
 */
package z9.om.cred;

import javax.persistence.*;
import z9.om.account.Account;
import z9.om.credholder.CredHolder;

/** A credential of a cred holder. */
@Entity
public class Cred {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    /**
     * Hibernate raises this on every update and checks it, so an update through a stale copy fails
     * instead of overwriting.
     */
    @Version
    private int version;
    private String name;
    /**
     * This is null when all of its columns are null, so readers such as DbFacade.getFacilityCode
     * check for null.
     */
    @Embedded
    private CardPin cardPin;
    @ManyToOne
    private CredTemplate credTemplate;
    @ManyToOne
    private CredHolder credHolder;
    @ManyToOne
    private Account account;
    /**
     * Also null when all of its columns are null; AccessTransaction.getDoorAccessModifiers then
     * supplies empty modifiers.
     */
    @Embedded
    private DoorAccessModifiers doorAccessModifiers;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public CardPin getCardPin() { return cardPin; }
    public void setCardPin(CardPin cardPin) { this.cardPin = cardPin; }

    public CredTemplate getCredTemplate() { return credTemplate; }
    public void setCredTemplate(CredTemplate credTemplate) { this.credTemplate = credTemplate; }

    public CredHolder getCredHolder() { return credHolder; }
    public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }

    public DoorAccessModifiers getDoorAccessModifiers() { return doorAccessModifiers; }
    public void setDoorAccessModifiers(DoorAccessModifiers doorAccessModifiers) { this.doorAccessModifiers = doorAccessModifiers; }
}
