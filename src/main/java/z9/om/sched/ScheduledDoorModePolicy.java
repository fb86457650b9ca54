/*
 * Policy row that ties a Door to a Sched under an owning Dev, holding three nullable foreign keys;
 * Sched maps the sched link back through its policy set.
 */
package z9.om.sched;

import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.types.Door;

/** Puts a door, owned by a device, in a mode during a schedule. */
@Entity
public class ScheduledDoorModePolicy {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @ManyToOne
    private Sched sched;
    /**
     * ownerDev is typed Dev and door is typed Door, so the owner may be any device kind while door
     * must be a Door row.
     */
    @ManyToOne
    private Dev ownerDev;
    @ManyToOne
    private Door door;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public Sched getSched() { return sched; }
    public void setSched(Sched sched) { this.sched = sched; }

    public Dev getOwnerDev() { return ownerDev; }
    public void setOwnerDev(Dev ownerDev) { this.ownerDev = ownerDev; }

    public Door getDoor() { return door; }
    public void setDoor(Door door) { this.door = door; }
}
