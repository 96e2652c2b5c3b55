package fleet.docker.frontend

import fleet.docker.common.DockerEngine

// Mutable reference to the engine's exec service property.
private val dockerEngineExecService = DockerEngine::execService
