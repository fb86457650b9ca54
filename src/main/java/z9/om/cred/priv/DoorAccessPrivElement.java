/*
 * One grant row: a DoorAccessPriv applies at a Door during a Sched. The row holds all three
 * foreign keys, and only the door link has an inverse set, on Door.
 */
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.dev.types.Door;
import z9.om.sched.Sched;

/** Grants a door access privilege at a door during a schedule. */
@Entity
public class DoorAccessPrivElement {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @ManyToOne
    private Door door;
    /**
     * DoorAccessPriv has no set of these elements, so finding a privilege's elements means
     * querying by this column.
     */
    @ManyToOne
    private DoorAccessPriv doorAccessPriv;
    @ManyToOne
    private Sched sched;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public Door getDoor() { return door; }
    public void setDoor(Door door) { this.door = door; }

    public DoorAccessPriv getDoorAccessPriv() { return doorAccessPriv; }
    public void setDoorAccessPriv(DoorAccessPriv doorAccessPriv) { this.doorAccessPriv = doorAccessPriv; }

    public Sched getSched() { return sched; }
    public void setSched(Sched sched) { this.sched = sched; }
}
