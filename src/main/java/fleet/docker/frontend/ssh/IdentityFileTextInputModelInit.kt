/*
 * Creates a fresh TextInputData through createTextInputData as the identity-file input's initial
 * state.
 */
package fleet.docker.frontend.ssh

import noria.model.components.TextInputData
import noria.ui.components.createTextInputData

internal object IdentityFileTextInputModelInit : () -> TextInputData {
    override fun invoke(): TextInputData = createTextInputData()
}
