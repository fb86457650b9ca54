/*
 * Root entity of privileges, with subclasses such as DoorAccessPriv in the same table and privType
 * recording the kind.
 */
package z9.om.cred.priv;

import javax.persistence.*;

/** A privilege granted to creds and cred holders. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Priv {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    /**
     * The persistence provider raises version on each update, and a write made from a copy whose
     * version no longer matches fails with an optimistic lock error.
     */
    @Version
    private int version;
    private String name;
    @Enumerated(EnumType.STRING)
    private PrivType privType;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public PrivType getPrivType() { return privType; }
    public void setPrivType(PrivType privType) { this.privType = privType; }
}
