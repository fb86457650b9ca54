/*
 * Bit run that carries one Cred field, kept by constant name; its constructor marks the element
 * type as FIELD.
 */
package z9.om.cred.dataformat.binary;

import javax.persistence.*;
import z9.om.cred.dataformat.DataFormatField;

/** Bits that carry a Cred field. */
@Entity
public class FieldBinaryElement extends BinaryElement {
    @Enumerated(EnumType.STRING)
    private DataFormatField field;

    public FieldBinaryElement() { setType(BinaryElementType.FIELD); }

    public DataFormatField getField() { return field; }
    public void setField(DataFormatField field) { this.field = field; }
}
