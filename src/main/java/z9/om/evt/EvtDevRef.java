/*
 * Embeddable snapshot of a Dev's unid and name, copied when built, and used for both the device
 * and the controller of an Evt. Passing null throws NullPointerException.
 */
package z9.om.evt;

import javax.persistence.*;
import z9.om.dev.Dev;

/** The device an event names. */
@Embeddable
public class EvtDevRef {
    private Integer unid;
    private String name;

    protected EvtDevRef() { }

    public EvtDevRef(Dev o) { this.unid = o.getUnid(); this.name = o.getName(); }

    @Override
    public String toString() { return "EvtDevRef(" + "unid=" + unid + ", " + "name=" + name + ")"; }

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
