/*
 * Holds one 3D triangle as parallel arrays, where index i of x, y and z gives vertex i.
 */
package com.beldavo.rxg3dlegacyimpl;

/* ３次元の三角形を作る */
public class RG3DTriangle {

	public double x[];
	public double y[];
	public double z[];

	public RG3DTriangle (
		double x0, double y0, double z0,
		double x1, double y1, double z1,
		double x2, double y2, double z2
	) {
		x = new double[3];
		y = new double[3];
		z = new double[3];

		x[0] = x0; x[1] = x1; x[2] = x2;
		y[0] = y0;	y[1] = y1; y[2] = y2;
		z[0] = z0;	z[1] = z1; z[2] = z2;
	}

}
