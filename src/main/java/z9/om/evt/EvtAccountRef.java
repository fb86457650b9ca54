/*
 * Embeddable snapshot of an account's unid, copied when built, with no foreign key. The protected
 * no-arg constructor exists for JPA, and a null account throws NullPointerException.
 */
package z9.om.evt;

import javax.persistence.*;
import z9.om.account.Account;

/** The account an event belongs to. */
@Embeddable
public class EvtAccountRef {
    private Integer unid;

    protected EvtAccountRef() { }

    public EvtAccountRef(Account o) { this.unid = o.getUnid(); }

    @Override
    public String toString() { return "EvtAccountRef(" + "unid=" + unid + ")"; }

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }
}
