/*
 * Embeddable snapshot of a Cred's unid and name, copied when built, so later renames leave stored
 * events unchanged. JPA uses the protected constructor, and null throws NullPointerException.
 */
package z9.om.evt;

import javax.persistence.*;
import z9.om.cred.Cred;

/** The Cred an event names. */
@Embeddable
public class EvtCredRef {
    private Integer unid;
    private String name;

    protected EvtCredRef() { }

    public EvtCredRef(Cred o) { this.unid = o.getUnid(); this.name = o.getName(); }

    @Override
    public String toString() { return "EvtCredRef(" + "unid=" + unid + ", " + "name=" + name + ")"; }

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
