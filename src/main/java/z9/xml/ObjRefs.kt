/*
 * Gives each domain object a short text form for log lines. ObjRef holds a fixed type label, a
 * unid and a name. Each subclass takes one kind of object and passes its label together with that
 * object's unid and name.
 */
package z9.xml

import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.Dev
import z9.om.sched.Sched

/**
 * Names an object in log lines by its type, unid and name.
 */
abstract class ObjRef(private val type: String, private val unid: Int?, private val name: String?) {
    /**
     * A null unid or name prints as the word null. For example, an unsaved Cred named X gives
     * Cred(unid=null, name=X).
     */
    override fun toString() = "$type(unid=$unid, name=$name)"
}

class CredRef(o: Cred) : ObjRef("Cred", o.unid, o.name)
class DevRef(o: Dev) : ObjRef("Dev", o.unid, o.name)
class DoorAccessPrivRef(o: DoorAccessPriv) : ObjRef("DoorAccessPriv", o.unid, o.name)
class SchedRef(o: Sched) : ObjRef("Sched", o.unid, o.name)
class CredTemplateRef(o: CredTemplate) : ObjRef("CredTemplate", o.unid, o.name)
class DataFormatRef(o: DataFormat) : ObjRef("DataFormat", o.unid, o.name)
class DataLayoutRef(o: DataLayout) : ObjRef("DataLayout", o.unid, o.name)
