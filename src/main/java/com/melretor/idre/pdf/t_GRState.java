/*
 * Holds one set of line, dash, colour, text and rotation settings for drawing, which Reset returns
 * to fixed starting values.
 */
package com.melretor.idre.pdf;

import java.io.Serializable;

// LOCAL DATA STRUCTURES*************************************************************************************************
class t_GRState implements Serializable {

	double LineWidth;
	int /* CGraphicContext::LineCap_t */LineCap;
	int /* CGraphicContext::LineJoin_t */LineJoin;
	double LineMiterLimit;

	int DashPhase;
	double DashOn;
	double DashOff;

	int LineColorRGB;
	int LineColorGray;
	int FillColorRGB;
	int FillColorGray;

	int TextMode;
	String TextFont;

	double Rotation;

	public void Reset() {
		LineWidth = 1.0f;
		LineCap = 0;
		LineJoin = 0;
		LineMiterLimit = 10.0f;

		DashPhase = 0;
		// After Reset both dash lengths and the four colours are -1, while every other numeric
		// field is zero or positive.
		DashOn = -1.0f;
		DashOff = -1.0f;

		LineColorRGB = -1;
		LineColorGray = -1;
		FillColorRGB = -1;
		FillColorGray = -1;

		TextMode = 0;
		TextFont = "";

		Rotation = 0.0f;
	}
}
