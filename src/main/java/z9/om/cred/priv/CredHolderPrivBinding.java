/*
 * One row linking a CredHolder to a DoorAccessPriv or to a Dev, each link a separate nullable
 * foreign key.
 */
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;

/** Binds a cred holder to a privilege, or to a device. */
@Entity
public class CredHolderPrivBinding {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    /**
     * These many-to-one fields own the links: DoorAccessPriv and Dev map their binding sets with
     * mappedBy, so a link is stored only when it is set here.
     */
    @ManyToOne
    private CredHolder credHolder;
    @ManyToOne
    private DoorAccessPriv priv;
    @ManyToOne
    private Dev dev;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public CredHolder getCredHolder() { return credHolder; }
    public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

    public DoorAccessPriv getPriv() { return priv; }
    public void setPriv(DoorAccessPriv priv) { this.priv = priv; }

    public Dev getDev() { return dev; }
    public void setDev(Dev dev) { this.dev = dev; }
}
