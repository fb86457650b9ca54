package z9.om.cred;

import javax.persistence.*;

/** Door access flags of a Cred. */
@Embeddable
public class DoorAccessModifiers {
    /**
     * Boolean, not boolean, so null (not set) stays apart from false.
     */
    private Boolean administrator;

    public Boolean getAdministrator() { return administrator; }
    public void setAdministrator(Boolean administrator) { this.administrator = administrator; }
}
