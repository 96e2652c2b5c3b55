/*
 * Database entity holding one Docker container reference, cascade-deleted when that container is
 * removed.
 */
package fleet.docker.frontend.containers.fsview

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity

import fleet.docker.common.DockerContainer

interface ContainerFSViewTool : LegacyEntity {
    @CascadeDeleteBy
    var container: DockerContainer
}
