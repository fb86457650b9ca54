/*
 * JPA entity of an account: an integer key generated by the database on insert and a name,
 * accessed by Hibernate through the getters and setters.
 */
package z9.om.account;

import javax.persistence.*;

/** Customer account that creds and devices belong to. */
@Entity
public class Account {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String name;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
