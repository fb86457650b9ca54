/*
 * An embeddable part of a template: the cred technology, stored by enum name, and a many-to-one
 * reference to a DataLayout entity, kept as a foreign key.
 */
package z9.om.cred;

import javax.persistence.*;
import z9.om.cred.datalayout.DataLayout;

/** What a template issues as card pin. */
@Embeddable
public class CardPinTemplate {
    @Enumerated(EnumType.STRING)
    private CredTechnology credTechnology;
    @ManyToOne
    private DataLayout dataLayout;

    public CredTechnology getCredTechnology() { return credTechnology; }
    public void setCredTechnology(CredTechnology credTechnology) { this.credTechnology = credTechnology; }

    public DataLayout getDataLayout() { return dataLayout; }
    public void setDataLayout(DataLayout dataLayout) { this.dataLayout = dataLayout; }
}
