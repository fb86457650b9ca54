/*
 * Layout that points at a single DataFormat, which many layouts may share; the constructor marks
 * layoutType BASIC.
 */
package z9.om.cred.datalayout.basic;

import javax.persistence.*;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.DataLayoutType;

/** A layout of one data format. */
@Entity
public class BasicDataLayout extends DataLayout {
    @ManyToOne
    private DataFormat dataFormat;

    public BasicDataLayout() { setLayoutType(DataLayoutType.BASIC); }

    public DataFormat getDataFormat() { return dataFormat; }
    public void setDataFormat(DataFormat dataFormat) { this.dataFormat = dataFormat; }
}
