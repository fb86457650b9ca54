/*
 * A Dev whose constructor sets devType to DOOR, stored in Dev's single table.
 */
package z9.om.dev.types;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.cred.priv.DoorAccessPrivElement;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

/** A door. */
@Entity
public class Door extends Dev {
    /**
     * Inverse of DoorAccessPrivElement.door; elements are linked by setting their door, not by
     * adding to this set.
     */
    @OneToMany(mappedBy = "door")
    private Set<DoorAccessPrivElement> doorAccessPrivElements = new LinkedHashSet<>();

    public Door() { setDevType(DevType.DOOR); }

    public Set<DoorAccessPrivElement> getDoorAccessPrivElements() { return doorAccessPrivElements; }
    public void setDoorAccessPrivElements(Set<DoorAccessPrivElement> doorAccessPrivElements) { this.doorAccessPrivElements = doorAccessPrivElements; }
}
