/*
 * Chooses which display objects a display hands out: normal rendering or clip caps.
 */
package evdator.mv.displays;

public enum RenderTarget {
	NORMAL,
	CLIP_CAPS,
}
