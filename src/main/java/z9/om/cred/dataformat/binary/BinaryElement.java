/*
 * Root entity for one run of bits inside a BinaryFormat: start and len place the run, and type
 * records the subclass kind, which FieldBinaryElement sets in its constructor. Subclasses share
 * this one table.
 */
package z9.om.cred.dataformat.binary;

import javax.persistence.*;

/** A run of bits in a binary format. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class BinaryElement {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private BinaryElementType type;
    /**
     * The Java field start maps to column startBit, so a rename on either side needs the other
     * kept in step.
     */
    @Column(name = "startBit")
    private int start;
    private int len;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public BinaryElementType getType() { return type; }
    public void setType(BinaryElementType type) { this.type = type; }

    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }

    public int getLen() { return len; }
    public void setLen(int len) { this.len = len; }
}
