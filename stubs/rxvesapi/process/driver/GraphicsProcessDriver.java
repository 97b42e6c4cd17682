/*
 * Stand-in for the script runtime's graphics driver, a host that can't be had here: it holds only
 * the image slots that the host reads and ProcessDrivenGraph3DWindow writes.
 */
package rxvesapi.process.driver;

import java.awt.Image;

public class GraphicsProcessDriver {

	/* 画像のスロット */
	public Image image[];

}
