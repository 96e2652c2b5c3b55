// Stand-in for the host's editor data keys domain.
package noria.ui.components.editor

interface EditorData
