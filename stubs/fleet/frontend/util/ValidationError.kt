// Stand-in for the host's validation message holder.
package fleet.frontend.util

class ValidationError(val message: String)
