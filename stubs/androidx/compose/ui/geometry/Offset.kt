// Stand-in for the host's pixel offset.
package androidx.compose.ui.geometry

data class Offset(val x: Float, val y: Float)
