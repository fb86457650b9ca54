/*
 * Named schedule with a version for optimistic locking and an inverse view of the door mode
 * policies that use it.
 */
package z9.om.sched;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;

/** A schedule. */
@Entity
public class Sched {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    /**
     * Raised on each update; a write from a copy with a stale version fails.
     */
    @Version
    private int version;
    private String name;
    /**
     * Inverse of ScheduledDoorModePolicy.sched, which owns the foreign key, so a policy is linked
     * by setting its sched. DoorAccessPrivElement also points at Sched but has no set here.
     */
    @OneToMany(mappedBy = "sched")
    private Set<ScheduledDoorModePolicy> scheduledDoorModePolicies = new LinkedHashSet<>();

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Set<ScheduledDoorModePolicy> getScheduledDoorModePolicies() { return scheduledDoorModePolicies; }
    public void setScheduledDoorModePolicies(Set<ScheduledDoorModePolicy> scheduledDoorModePolicies) { this.scheduledDoorModePolicies = scheduledDoorModePolicies; }
}
