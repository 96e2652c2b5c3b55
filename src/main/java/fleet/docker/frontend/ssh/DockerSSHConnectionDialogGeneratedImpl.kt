/*
 * Implements the DockerSSHConnectionDialog entity on top of the rhizomedb BaseEntity. Each
 * property is a getter and setter pair: the getter reads through RTget and the setter writes
 * through RTset, both against an attribute handle taken from the entitySchema passed to the
 * constructor. None of these properties has a backing field here, and each getter casts the raw
 * stored value back to its declared type.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.LayoutEntity
import noria.model.ActionContext

/**
 * eid and initialized go straight to BaseEntity together with DockerSSHConnectionDialog::class,
 * while entitySchema supplies every attribute handle used below.
 */
class DockerSSHConnectionDialogGeneratedImpl(
    eid: Int, initialized: kotlin.Boolean, val entitySchema: DockerSSHConnectionDialogGeneratedSchema,
) : BaseEntity(eid, DockerSSHConnectionDialog::class, initialized), DockerSSHConnectionDialog {

    /**
     * focusCounter and useCounter share the nullable type Pair<Int?, Long>?.
     */
    override var focusCounter:  kotlin.Pair<kotlin.Int?, kotlin.Long>? get() = RTget(this, entitySchema.focusCounterAttr) as kotlin.Pair<kotlin.Int?, kotlin.Long>?
        set(value) = RTset(this, entitySchema.focusCounterAttr, value)

    override var defaultAction:  (suspend (ActionContext) -> ConfirmDialogCommand)? get() = RTget(this, entitySchema.defaultActionAttr) as (suspend (ActionContext) -> ConfirmDialogCommand)?
        set(value) = RTset(this, entitySchema.defaultActionAttr, value)

    override var parent:  LayoutEntity? get() = RTget(this, entitySchema.parentAttr) as LayoutEntity?
        set(value) = RTset(this, entitySchema.parentAttr, value)

    override var closeOn:  fleet.util.EnumSet<fleet.frontend.layout.CloseOn> get() = RTget(this, entitySchema.closeOnAttr) as fleet.util.EnumSet<fleet.frontend.layout.CloseOn>
        set(value) = RTset(this, entitySchema.closeOnAttr, value)

    override var focusPolicy:  fleet.compose.foundation.layout.DialogFocusPolicy get() = RTget(this, entitySchema.focusPolicyAttr) as fleet.compose.foundation.layout.DialogFocusPolicy
        set(value) = RTset(this, entitySchema.focusPolicyAttr, value)

    /**
     * Unlike the nullable properties, this cast assumes a value is stored; the deferred completes
     * with SshConnectionSettings or null.
     */
    override var promise:  kotlinx.coroutines.CompletableDeferred<SshConnectionSettings?> get() = RTget(this, entitySchema.promiseAttr) as kotlinx.coroutines.CompletableDeferred<SshConnectionSettings?>
        set(value) = RTset(this, entitySchema.promiseAttr, value)

    override var useCounter:  kotlin.Pair<kotlin.Int?, kotlin.Long>? get() = RTget(this, entitySchema.useCounterAttr) as kotlin.Pair<kotlin.Int?, kotlin.Long>?
        set(value) = RTset(this, entitySchema.useCounterAttr, value)
}
