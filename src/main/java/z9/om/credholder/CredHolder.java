/*
 * Cred holder with a name, ordered phone and email lists kept in collection tables tied to this
 * entity, and an inverse view of the creds that point at it.
 */
package z9.om.credholder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.persistence.*;
import z9.om.cred.Cred;

/** A person holding creds. */
@Entity
public class CredHolder {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private String name;
    @ElementCollection @OrderColumn
    private List<CredHolderPhone> phones = new ArrayList<>();
    @ElementCollection @OrderColumn
    private List<CredHolderEmail> emails = new ArrayList<>();
    /**
     * Inverse of the credHolder field on Cred; adding a Cred here alone stores nothing.
     */
    @OneToMany(mappedBy = "credHolder")
    private Set<Cred> creds = new LinkedHashSet<>();

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public List<CredHolderPhone> getPhones() { return phones; }
    public void setPhones(List<CredHolderPhone> phones) { this.phones = phones; }

    public List<CredHolderEmail> getEmails() { return emails; }
    public void setEmails(List<CredHolderEmail> emails) { this.emails = emails; }

    public Set<Cred> getCreds() { return creds; }
    public void setCreds(Set<Cred> creds) { this.creds = creds; }
}
