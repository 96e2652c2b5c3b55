// Stand-in for the host's RPC byte chunk.
package fleet.rpc.core

class Blob(val bytes: ByteArray)
