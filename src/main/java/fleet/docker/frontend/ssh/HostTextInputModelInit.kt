/*
 * Creates a fresh TextInputData through createTextInputData as the host input's initial state.
 */
package fleet.docker.frontend.ssh

import noria.model.components.TextInputData
import noria.ui.components.createTextInputData

internal object HostTextInputModelInit : () -> TextInputData {
    override fun invoke(): TextInputData = createTextInputData()
}
