/*
 * Embeddable snapshot of a cred holder's unid and name, copied when built, so later renames leave
 * stored events unchanged. JPA uses the protected no-arg constructor, and passing null throws
 * NullPointerException.
 */
package z9.om.evt;

import javax.persistence.*;
import z9.om.credholder.CredHolder;

/** The cred holder an event names. */
@Embeddable
public class EvtCredHolderRef {
    private Integer unid;
    private String name;

    protected EvtCredHolderRef() { }

    public EvtCredHolderRef(CredHolder o) { this.unid = o.getUnid(); this.name = o.getName(); }

    @Override
    public String toString() { return "EvtCredHolderRef(" + "unid=" + unid + ", " + "name=" + name + ")"; }

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
