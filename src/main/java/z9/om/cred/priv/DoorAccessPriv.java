/*
 * Door privilege: a Priv whose constructor sets its type to DOOR, with inverse views of the cred
 * and cred holder bindings that point at it.
 */
package z9.om.cred.priv;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;

/** A privilege to open doors. */
@Entity
public class DoorAccessPriv extends Priv {
    /**
     * Inverse of CredPrivBinding.priv and CredHolderPrivBinding.priv: adding to these sets alone
     * writes nothing, so the binding's priv must be set for a link to be stored.
     */
    @OneToMany(mappedBy = "priv")
    private Set<CredPrivBinding> credPrivBindings = new LinkedHashSet<>();
    @OneToMany(mappedBy = "priv")
    private Set<CredHolderPrivBinding> credHolderPrivBindings = new LinkedHashSet<>();

    public DoorAccessPriv() { setPrivType(PrivType.DOOR); }

    public Set<CredPrivBinding> getCredPrivBindings() { return credPrivBindings; }
    public void setCredPrivBindings(Set<CredPrivBinding> credPrivBindings) { this.credPrivBindings = credPrivBindings; }

    public Set<CredHolderPrivBinding> getCredHolderPrivBindings() { return credHolderPrivBindings; }
    public void setCredHolderPrivBindings(Set<CredHolderPrivBinding> credHolderPrivBindings) { this.credHolderPrivBindings = credHolderPrivBindings; }
}
