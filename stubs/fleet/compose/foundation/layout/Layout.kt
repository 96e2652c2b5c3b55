// Stand-in for the host's dialog focus policy.
package fleet.compose.foundation.layout

enum class DialogFocusPolicy { MODAL }
