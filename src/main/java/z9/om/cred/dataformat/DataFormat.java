/*
 * Root entity of card data formats. Subclasses such as BinaryFormat live in this one table and set
 * dataFormatType in their constructor to record which kind a row is.
 */
package z9.om.cred.dataformat;

import javax.persistence.*;

/** Format of card data. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DataFormat {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String name;
    /**
     * Stored by constant name, so renaming a DataFormatType constant strands rows holding the old
     * name, while reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private DataFormatType dataFormatType;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public DataFormatType getDataFormatType() { return dataFormatType; }
    public void setDataFormatType(DataFormatType dataFormatType) { this.dataFormatType = dataFormatType; }
}
