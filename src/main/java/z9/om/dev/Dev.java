/*
 * Root entity for devices. Subclasses such as Door share its single table, and because Dev is not
 * abstract, plain Dev rows can sit beside them. A row holds how the device is reached, its kind,
 * platform and model, and the account it belongs to. It also has inverse views of the privilege
 * bindings that name it, and version makes concurrent edits to one device conflict instead of
 * overwriting.
 */
package z9.om.dev;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.account.Account;
import z9.om.cred.priv.CredHolderPrivBinding;
import z9.om.cred.priv.CredPrivBinding;

/** A device: a controller, or a door. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev {
    /**
     * The database fills unid on insert; it is null until then.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    /**
     * Raised on each update; a write from a copy with a stale version fails.
     */
    @Version
    private int version;
    private String name;
    /**
     * Door's constructor sets this to DOOR; for other kinds it stays null until set.
     */
    @Enumerated(EnumType.STRING)
    private DevType devType;
    /**
     * devType, devPlatform and devMod are stored by constant name, so renaming a constant strands
     * rows that hold the old name.
     */
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    /**
     * Inverse of CredPrivBinding.dev and CredHolderPrivBinding.dev; the bindings own the foreign
     * keys, so editing these sets alone stores nothing.
     */
    @OneToMany(mappedBy = "dev")
    private Set<CredPrivBinding> credPrivBindings = new LinkedHashSet<>();
    @OneToMany(mappedBy = "dev")
    private Set<CredHolderPrivBinding> credHolderPrivBindings = new LinkedHashSet<>();
    private String address;
    /**
     * port is an Integer so it can be null, while disableEncryption is a primitive that starts
     * false on a new Dev.
     */
    private Integer port;
    private String password;
    private boolean disableEncryption;
    /**
     * Many devices may point at one Account through this nullable foreign key.
     */
    @ManyToOne
    private Account account;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public DevType getDevType() { return devType; }
    public void setDevType(DevType devType) { this.devType = devType; }

    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }

    public Set<CredPrivBinding> getCredPrivBindings() { return credPrivBindings; }
    public void setCredPrivBindings(Set<CredPrivBinding> credPrivBindings) { this.credPrivBindings = credPrivBindings; }

    public Set<CredHolderPrivBinding> getCredHolderPrivBindings() { return credHolderPrivBindings; }
    public void setCredHolderPrivBindings(Set<CredHolderPrivBinding> credHolderPrivBindings) { this.credHolderPrivBindings = credHolderPrivBindings; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public boolean isDisableEncryption() { return disableEncryption; }
    public void setDisableEncryption(boolean disableEncryption) { this.disableEncryption = disableEncryption; }

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
}
