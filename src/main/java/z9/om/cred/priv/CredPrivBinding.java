/*
 * One row linking a Cred to a DoorAccessPriv or to a Dev, mirroring CredHolderPrivBinding for
 * creds.
 */
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.cred.Cred;
import z9.om.dev.Dev;

/** Binds a Cred to a privilege, or to a device. */
@Entity
public class CredPrivBinding {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    /**
     * These fields own the links; the binding sets on DoorAccessPriv and Dev are inverse views, so
     * a binding must be set here to be stored.
     */
    @ManyToOne
    private Cred cred;
    @ManyToOne
    private DoorAccessPriv priv;
    @ManyToOne
    private Dev dev;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public Cred getCred() { return cred; }
    public void setCred(Cred cred) { this.cred = cred; }

    public DoorAccessPriv getPriv() { return priv; }
    public void setPriv(DoorAccessPriv priv) { this.priv = priv; }

    public Dev getDev() { return dev; }
    public void setDev(Dev dev) { this.dev = dev; }
}
