/*
 * Renderer that draws nothing, for node groups that have no content of their own.
 */
package fleet.docker.frontend.utils

import noria.NoriaContext

internal val emptyNodeGroupRender = { _: NoriaContext -> }
