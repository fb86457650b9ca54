/*
 * Each setter writes straight into one Evt and returns the builder for chaining. build returns
 * that same Evt, not a copy, so a setter called after build still changes it.
 */
package z9.db

import org.joda.time.DateTime
import z9.om.cred.Cred
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtSubCode

/**
 * Builds one Evt; DbFacade.saveEvtIfNotDuplicate stores it.
 */
class EvtBuilder(evtCode: EvtCode) {
    /**
     * The event code is fixed when the builder is made; no setter changes it.
     */
    private val evt = Evt().apply { this.evtCode = evtCode }

    fun externalId(externalId: String?) = apply { evt.externalId = externalId }

    /**
     * The Joda DateTime is kept as a java.util.Date of the same instant.
     */
    fun hwDateTime(hwDateTime: DateTime) = apply { evt.hwDateTime = hwDateTime.toDate() }

    fun evtDevRef(evtDevRef: EvtDevRef?) = apply { evt.evtDevRef = evtDevRef }

    fun evtControllerRef(evtControllerRef: EvtDevRef?) = apply { evt.evtControllerRef = evtControllerRef }

    fun credAndCredHolder(cred: Cred) = apply {
        evt.evtCredRef = EvtCredRef(cred)
        // A Cred without a holder leaves the cred holder reference null.
        evt.evtCredHolderRef = cred.credHolder?.let { EvtCredHolderRef(it) }
    }

    fun evtAccountRef(evtAccountRef: EvtAccountRef?) = apply { evt.evtAccountRef = evtAccountRef }

    fun externalEvtCodeId(id: String?) = apply { evt.externalEvtCodeId = id }

    fun externalEvtCodeText(text: String?) = apply { evt.externalEvtCodeText = text }

    fun externalSubCodeId(id: String?) = apply { evt.externalSubCodeId = id }

    fun externalSubCodeText(text: String?) = apply { evt.externalSubCodeText = text }

    fun evtSubCode(evtSubCode: EvtSubCode?) = apply { evt.evtSubCode = evtSubCode }

    fun build(): Evt = evt
}
