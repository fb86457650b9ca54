/*
 * Stored event row holding an event code and sub-code, the hardware time, external ids and code
 * texts, and snapshot references to the device, controller, cred, cred holder and account
 * involved. Each reference is an embedded value flattened into columns of this row, so reading an
 * event needs no join.
 */
package z9.om.evt;

import java.util.Date;
import javax.persistence.*;

/** A stored event. */
@Entity
public class Evt {
    /**
     * The database fills unid on insert; it is null until then.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    /**
     * evtCode and evtSubCode are stored by constant name, so renaming a constant strands rows that
     * hold the old name.
     */
    @Enumerated(EnumType.STRING)
    private EvtCode evtCode;
    @Enumerated(EnumType.STRING)
    private EvtSubCode evtSubCode;
    private String externalId;
    /**
     * TIMESTAMP keeps date and time of day. The getter hands back the same mutable Date, so
     * changing it changes this entity.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date hwDateTime;
    /**
     * The ref types copy unid and name when built, with no foreign key, so an event keeps the name
     * seen when it was built even after the device is renamed or deleted. The overrides give each
     * embedding its own column pair, such as evtDevUnid and evtDevName, because evtDevRef and
     * evtControllerRef share the EvtDevRef type and would otherwise map to the same unid and name
     * columns.
     */
    @Embedded @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "evtDevUnid")), @AttributeOverride(name = "name", column = @Column(name = "evtDevName"))})
    private EvtDevRef evtDevRef;
    /**
     * Uses the EvtDevRef type as evtDevRef does, so it needs these evtController column names to
     * stay apart.
     */
    @Embedded @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "evtControllerUnid")), @AttributeOverride(name = "name", column = @Column(name = "evtControllerName"))})
    private EvtDevRef evtControllerRef;
    @Embedded @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "evtCredUnid")), @AttributeOverride(name = "name", column = @Column(name = "evtCredName"))})
    private EvtCredRef evtCredRef;
    @Embedded @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "evtCredHolderUnid")), @AttributeOverride(name = "name", column = @Column(name = "evtCredHolderName"))})
    private EvtCredHolderRef evtCredHolderRef;
    /**
     * EvtAccountRef has only unid, so one override to evtAccountUnid is enough.
     */
    @Embedded @AttributeOverrides({@AttributeOverride(name = "unid", column = @Column(name = "evtAccountUnid"))})
    private EvtAccountRef evtAccountRef;
    /**
     * Plain strings with no enum behind them, so any id or text can be kept as given.
     */
    private String externalEvtCodeId;
    private String externalEvtCodeText;
    private String externalSubCodeId;
    private String externalSubCodeText;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public EvtCode getEvtCode() { return evtCode; }
    public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }

    public EvtSubCode getEvtSubCode() { return evtSubCode; }
    public void setEvtSubCode(EvtSubCode evtSubCode) { this.evtSubCode = evtSubCode; }

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    public Date getHwDateTime() { return hwDateTime; }
    public void setHwDateTime(Date hwDateTime) { this.hwDateTime = hwDateTime; }

    public EvtDevRef getEvtDevRef() { return evtDevRef; }
    public void setEvtDevRef(EvtDevRef evtDevRef) { this.evtDevRef = evtDevRef; }

    public EvtDevRef getEvtControllerRef() { return evtControllerRef; }
    public void setEvtControllerRef(EvtDevRef evtControllerRef) { this.evtControllerRef = evtControllerRef; }

    public EvtCredRef getEvtCredRef() { return evtCredRef; }
    public void setEvtCredRef(EvtCredRef evtCredRef) { this.evtCredRef = evtCredRef; }

    public EvtCredHolderRef getEvtCredHolderRef() { return evtCredHolderRef; }
    public void setEvtCredHolderRef(EvtCredHolderRef evtCredHolderRef) { this.evtCredHolderRef = evtCredHolderRef; }

    public EvtAccountRef getEvtAccountRef() { return evtAccountRef; }
    public void setEvtAccountRef(EvtAccountRef evtAccountRef) { this.evtAccountRef = evtAccountRef; }

    public String getExternalEvtCodeId() { return externalEvtCodeId; }
    public void setExternalEvtCodeId(String externalEvtCodeId) { this.externalEvtCodeId = externalEvtCodeId; }

    public String getExternalEvtCodeText() { return externalEvtCodeText; }
    public void setExternalEvtCodeText(String externalEvtCodeText) { this.externalEvtCodeText = externalEvtCodeText; }

    public String getExternalSubCodeId() { return externalSubCodeId; }
    public void setExternalSubCodeId(String externalSubCodeId) { this.externalSubCodeId = externalSubCodeId; }

    public String getExternalSubCodeText() { return externalSubCodeText; }
    public void setExternalSubCodeText(String externalSubCodeText) { this.externalSubCodeText = externalSubCodeText; }
}
