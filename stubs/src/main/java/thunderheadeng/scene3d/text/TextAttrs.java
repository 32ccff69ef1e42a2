// Stand-in for the outside framework's thunderheadeng.scene3d.text.TextAttrs (the renderer is not rebuilt).
package thunderheadeng.scene3d.text;

/** How the labels of a source are drawn: the font and whether they get a background. */
public record TextAttrs(RenderFont font, boolean background) {
}
