/*
 * Persists an issuable template under a database-assigned unid, with its card pin settings stored
 * as columns of the template's own row rather than in a table of their own.
 */
package z9.om.cred;

import javax.persistence.*;

/** Template a Cred is issued from. */
@Entity
public class CredTemplate {
    /**
     * The database fills unid on insert, so it stays null until the template is persisted.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String name;
    @Embedded
    private CardPinTemplate cardPinTemplate;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public CardPinTemplate getCardPinTemplate() { return cardPinTemplate; }
    public void setCardPinTemplate(CardPinTemplate cardPinTemplate) { this.cardPinTemplate = cardPinTemplate; }
}
