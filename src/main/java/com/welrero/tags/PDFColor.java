/*
 * Holds one color, which each create call replaces, as gray, RGB, CMYK or spot color. getColor
 * returns null and toString throws until a create method has run.
 */
package com.welrero.tags;

import com.lowagie.text.pdf.CMYKColor;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfSpotColor;
import com.lowagie.text.pdf.SpotColor;

import java.awt.Color;

public class PDFColor
{
	private Color myColor = null;

	public Color getColor()
	{
		return myColor;
	}

	@Override
	public String toString()
	{
		return myColor.toString();
	}

	/**
	 * The float overload takes a 0 to 1 scale and the int overload takes 0 to 255.
	 */
	public void createGrayColor(float value) throws Exception
	{
		myColor = new GrayColor(value);
	}

	public void createGrayColor(int value) throws Exception
	{
		myColor = new GrayColor(value);
	}

	public void createRGBColor(float r, float g, float b) throws Exception
	{
		// java.awt.Color takes float channels from 0 to 1 and int channels from 0 to 255, and
		// throws IllegalArgumentException outside those ranges.
		myColor = new Color(r, g, b);
	}

	public void createRGBColor(int r, int g, int b) throws Exception
	{
		myColor = new Color(r, g, b);
	}

	public void createCMYKColor(float c, float m, float y, float k)
			throws Exception
	{
		myColor = new CMYKColor(c, m, y, k);
	}

	public void createCMYKColor(int c, int m, int y, int k) throws Exception
	{
		myColor = new CMYKColor(c, m, y, k);
	}

	public void createSpotColor(String name, float tint, 
						Color alternativeColor) throws Exception
	{
		// The spot color is named, with the alternative color used where the named ink is
		// unavailable.
		PdfSpotColor sc = new PdfSpotColor(name, tint, alternativeColor);
		myColor = new SpotColor(sc);
	}
}
