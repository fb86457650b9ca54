/*
 * One record of what a controller last synced of one object: the controller's unid, the object's
 * kind and unid, the version synced, and a remoteTag.
 */
package z9.om.sync;

import javax.persistence.*;

/** What a controller last synced of one object. */
@Entity
public class SyncStateElement {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    /**
     * controllerUnid and objUnid are plain ints, not links, so deleting the controller or object
     * leaves this row in place, and an unset value reads 0.
     */
    private int controllerUnid;
    @Enumerated(EnumType.STRING)
    private SyncObjType syncObjType;
    private int objUnid;
    private int version;
    private String remoteTag;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public int getControllerUnid() { return controllerUnid; }
    public void setControllerUnid(int controllerUnid) { this.controllerUnid = controllerUnid; }

    public SyncObjType getSyncObjType() { return syncObjType; }
    public void setSyncObjType(SyncObjType syncObjType) { this.syncObjType = syncObjType; }

    public int getObjUnid() { return objUnid; }
    public void setObjUnid(int objUnid) { this.objUnid = objUnid; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
}
