/*
 * Bit-level card format whose constructor marks the row as BINARY, holding a tag, a maxBits bound
 * and the ordered bit runs that make it up.
 */
package z9.om.cred.dataformat.binary;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.*;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.DataFormatType;

/** A bit-level data format. */
@Entity
public class BinaryFormat extends DataFormat {
    private String tag;
    private int maxBits;
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true) @JoinColumn(name = "binaryFormat_unid") @OrderColumn
    private List<BinaryElement> elements = new ArrayList<>();

    public BinaryFormat() { setDataFormatType(DataFormatType.BINARY); }

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    public int getMaxBits() { return maxBits; }
    public void setMaxBits(int maxBits) { this.maxBits = maxBits; }

    public List<BinaryElement> getElements() { return elements; }
    public void setElements(List<BinaryElement> elements) { this.elements = elements; }
}
