// Stand-in for the host's editor line widgets (andel).
package andel.lines

interface GutterWidget
