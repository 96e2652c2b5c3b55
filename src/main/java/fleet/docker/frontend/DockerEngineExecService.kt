package fleet.docker.frontend

import fleet.docker.common.DockerEngine

// Mutable reference to the engine's exec service property.
internal val dockerEngineExecService = DockerEngine::execService
