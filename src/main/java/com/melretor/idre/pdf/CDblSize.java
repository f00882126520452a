package com.melretor.idre.pdf;

/**
 *  CDblSize - double x and double y 
 *
 */
class CDblSize {

	/**
	 * Width and height pair kept in double precision, with the coordinates named cx and cy.
	 */
	double cx, cy;

	public CDblSize(double x, double y){
		cx = x; cy = y;
		};
}
