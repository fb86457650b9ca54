/*
 * Root entity of card data layouts. Subclasses such as BasicDataLayout share this one table and
 * set layoutType in their constructor.
 */
package z9.om.cred.datalayout;

import javax.persistence.*;

/** How card data is laid out. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class DataLayout {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String name;
    /**
     * Stored by DataLayoutType constant name, so renaming a constant strands rows that hold the
     * old name.
     */
    @Enumerated(EnumType.STRING)
    private DataLayoutType layoutType;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public DataLayoutType getLayoutType() { return layoutType; }
    public void setLayoutType(DataLayoutType layoutType) { this.layoutType = layoutType; }
}
