/*
 * Wraps one iText barcode, chosen by a type name, and records the colors and alignment that a
 * renderer reads back. createBarCode must run first. It builds the barcode in myBarCode and then
 * applies the optional settings through this class's own setters. Every setter, and each getter
 * that reads a barcode property, dereferences myBarCode and throws NullPointerException while it
 * is null. barColor is only stored here and is never passed to the barcode, while textColor comes
 * from the font given to setFont; myAlign and myWrap are plain properties.
 */
package com.welrero.tags;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeEANSUPP;
import com.lowagie.text.pdf.BarcodePostnet;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;

public class PDFBarCode
{
	/**
	 * Null until createBarCode recognises a type; it is reset to null at the start of each call,
	 * so an unknown type leaves no earlier barcode behind.
	 */
	private Barcode myBarCode = null;

	// the text color is taken from the font and may differ from barColor
	private Color barColor = null, textColor = null;
	/**
	 * barType keeps the type name as given, or code39 when null, and feeds getCode; myAlign is
	 * separate from the text alignment set on the barcode.
	 */
	private String barType = null, myAlign = null;

	private boolean myWrap = false;

	public Barcode getBarcode()
	{
		return myBarCode;
	}

	public Color getBarcodeColor()
	{
		return barColor;
	}

	public Color getBarTextColor()
	{
		return textColor;
	}

	public String getAlignment()
	{
		return myAlign;
	}

	public void setAlignment(String alignment)
	{
		myAlign = alignment;
	}

	public boolean getWrap()
	{
		return myWrap;
	}

	public void setWrap(boolean wrap)
	{
		myWrap = wrap;
	}

	/**
	 * type is matched case-insensitively. A zero or negative size, a null font or a null color
	 * keeps the barcode's own default, and an extendedCode above zero adds an EAN/UPC supplement.
	 */
	public void createBarCode(String align, String type, Color barColor,
			String data, float extendedCode, boolean createChecksum,
			boolean showStartStopText, boolean showGuardBars,
			float barHeight, float barWidth, float barBaseline,
			boolean showChecksum, Font font, float barMultiplier,
			float textSize, String alignment)
	{
		try
		{
			myBarCode = null;
			// A null type falls back to code39.
			if (type == null)
			{
				type = "code39";
			}
			barType = type;
			// code39 is tested by a separate if; it matches none of the else-if names below, so
			// the Barcode39 built here passes through the chain untouched.
			if (type.equalsIgnoreCase("code39"))
			{
				myBarCode = new Barcode39();
				myBarCode.setCode(data);
			}
			if (type.equalsIgnoreCase("code39_ex"))
			{
				myBarCode = new Barcode39();
				myBarCode.setCode(data);
				// Extended mode lets Code 39 encode the full ASCII set through character pairs.
				myBarCode.setExtended(true);
			}
			else if (type.equalsIgnoreCase("code128"))
			{
				myBarCode = new Barcode128();
				myBarCode.setCode(data);
			}
			else if (type.equalsIgnoreCase("code128_UCC"))
			{
				myBarCode = new Barcode128();
				myBarCode.setCodeType(Barcode128.CODE128_UCC);
				myBarCode.setCode(data);
			}
			else if (type.equalsIgnoreCase("code128_RAW"))
			{
				myBarCode = new Barcode128();
				myBarCode.setCodeType(Barcode128.CODE128_RAW);
				myBarCode.setCode(data);
			}
			else if (type.equalsIgnoreCase("EAN13"))
			{
				// A positive extendedCode is truncated to an int and added as a supplement: below
				// 100 it becomes a 2-digit SUPP2, otherwise a 5-digit SUPP5. For example, 7.9 gives
				// "07" as SUPP2 and 123 gives "00123" as SUPP5.
				if (extendedCode > 0)
				{
					int ext = (int) extendedCode;
					BarcodeEAN main = new BarcodeEAN();
					main.setCodeType(BarcodeEAN.EAN13);
					main.setCode(data);
					if (ext < 100)
					{
						BarcodeEAN supp2 = new BarcodeEAN();
						supp2.setCodeType(BarcodeEAN.SUPP2);
						supp2.setCode(String.format("%02d", ext));
						myBarCode = new BarcodeEANSUPP(main, supp2);
					}
					else
					{
						BarcodeEAN supp5 = new BarcodeEAN();
						supp5.setCodeType(BarcodeEAN.SUPP5);
						supp5.setCode(String.format("%05d", ext));
						myBarCode = new BarcodeEANSUPP(main, supp5);
					}
				}
				else
				{
					myBarCode = new BarcodeEAN();
					myBarCode.setCodeType(BarcodeEAN.EAN13);
					myBarCode.setCode(data);
				}
			}
			else if (type.equalsIgnoreCase("UPCA"))
			{
				// Same supplement rule as EAN13: extendedCode 42 adds SUPP2 "42", and 1234 adds
				// SUPP5 "01234".
				if (extendedCode > 0)
				{
					int ext = (int) extendedCode;
					BarcodeEAN main = new BarcodeEAN();
					main.setCodeType(BarcodeEAN.UPCA);
					main.setCode(data);
					if (ext < 100)
					{
						BarcodeEAN supp2 = new BarcodeEAN();
						supp2.setCodeType(BarcodeEAN.SUPP2);
						supp2.setCode(String.format("%02d", ext));
						myBarCode = new BarcodeEANSUPP(main, supp2);
					}
					else
					{
						BarcodeEAN supp5 = new BarcodeEAN();
						supp5.setCodeType(BarcodeEAN.SUPP5);
						supp5.setCode(String.format("%05d", ext));
						myBarCode = new BarcodeEANSUPP(main, supp5);
					}
				}
				else
				{
					myBarCode = new BarcodeEAN();
					myBarCode.setCodeType(BarcodeEAN.UPCA);
					myBarCode.setCode(data);
				}
			}
			else if (type.equalsIgnoreCase("UPCE"))
			{
				String rv = data;
				// A 12-digit UPC-A string is compressed to UPC-E; data of any other length is used
				// as UPC-E data unchanged.
				if (data.length() == 12)
				{
					rv = BarcodeEAN.convertUPCAtoUPCE(data);
					// Null means this UPC-A number cannot be compressed, so the whole call
					// restarts as UPCA with the same arguments. The recursion builds and
					// configures myBarCode and sets barType to UPCA itself, so this frame must
					// return.
					if (rv == null)
					{
						createBarCode(align, "UPCA", barColor, data,
								extendedCode, createChecksum, showStartStopText,
								showGuardBars, barHeight, barWidth,
								barBaseline, showChecksum, font,
								barMultiplier, textSize, alignment);
						return;
					}
				}
				if (extendedCode > 0)
				{
					int ext = (int) extendedCode;
					BarcodeEAN main = new BarcodeEAN();
					main.setCodeType(BarcodeEAN.UPCE);
					main.setCode(rv);
					if (ext < 100)
					{
						BarcodeEAN supp2 = new BarcodeEAN();
						supp2.setCodeType(BarcodeEAN.SUPP2);
						supp2.setCode(String.format("%02d", ext));
						myBarCode = new BarcodeEANSUPP(main, supp2);
					}
					else
					{
						BarcodeEAN supp5 = new BarcodeEAN();
						supp5.setCodeType(BarcodeEAN.SUPP5);
						supp5.setCode(String.format("%05d", ext));
						myBarCode = new BarcodeEANSUPP(main, supp5);
					}
				}
				else
				{
					myBarCode = new BarcodeEAN();
					myBarCode.setCodeType(BarcodeEAN.UPCE);
					myBarCode.setCode(rv);
				}
			}
			else if (type.equalsIgnoreCase("POSTNET"))
			{
				myBarCode = new BarcodePostnet();
				myBarCode.setCode(data);
			}
			else if (type.equalsIgnoreCase("PLANET"))
			{
				myBarCode = new BarcodePostnet();
				myBarCode.setCodeType(BarcodePostnet.PLANET);
				myBarCode.setCode(data);
			}
			else if (type.equalsIgnoreCase("EAN8"))
			{
				// EAN8 follows the same supplement rule.
				if (extendedCode > 0)
				{
					int ext = (int) extendedCode;
					BarcodeEAN main = new BarcodeEAN();
					main.setCodeType(BarcodeEAN.EAN8);
					main.setCode(data);
					if (ext < 100)
					{
						BarcodeEAN supp2 = new BarcodeEAN();
						supp2.setCodeType(BarcodeEAN.SUPP2);
						supp2.setCode(String.format("%02d", ext));
						myBarCode = new BarcodeEANSUPP(main, supp2);
					}
					else
					{
						BarcodeEAN supp5 = new BarcodeEAN();
						supp5.setCodeType(BarcodeEAN.SUPP5);
						supp5.setCode(String.format("%05d", ext));
						myBarCode = new BarcodeEANSUPP(main, supp5);
					}
				}
				else
				{
					myBarCode = new BarcodeEAN();
					myBarCode.setCodeType(BarcodeEAN.EAN8);
					myBarCode.setCode(data);
				}
			}
			else if (type.equalsIgnoreCase("SUPP2"))
			{
				// Unlike the extendedCode path, data here is the supplement text, shown beside a
				// constant main code.
				BarcodeEAN main = new BarcodeEAN();
				main.setCodeType(BarcodeEAN.EAN13);

				// the main code is a fixed ISBN; only the supplement is data
				main.setCode("9780201615883");
				BarcodeEAN supp = new BarcodeEAN();
				supp.setCodeType(BarcodeEAN.SUPP2);
				supp.setCode(data);
				myBarCode = new BarcodeEANSUPP(main, supp);
			}
			else if (type.equalsIgnoreCase("SUPP5"))
			{
				BarcodeEAN main = new BarcodeEAN();
				main.setCodeType(BarcodeEAN.EAN13);

				// the main code is a fixed ISBN; only the supplement is data
				main.setCode("9780201615883");
				BarcodeEAN supp = new BarcodeEAN();
				supp.setCodeType(BarcodeEAN.SUPP5);
				supp.setCode(data);
				myBarCode = new BarcodeEANSUPP(main, supp);
			}

			// Skipped when type matched no name, which leaves myBarCode null.
			if (myBarCode != null)
			{

				// The three flags are applied unconditionally, while the numeric settings below
				// change only when positive.
				myBarCode.setStartStopText(showStartStopText);
				myBarCode.setGenerateChecksum(createChecksum);
				myBarCode.setGuardBars(showGuardBars);
				if (barColor != null)
				{
					// Kept only for getBarcodeColor; a null argument keeps the previous color.
					this.barColor = barColor;
				}
				if (barHeight > 0)
				{
					setBarHeight(barHeight);
				}
				if (barWidth > 0)
				{
					setBarWidth(barWidth);
				}
				if (barBaseline > 0)
				{
					setBaseline(barBaseline);
				}
				setShowChecksum(showChecksum);
				// setFont sets the text size from the font, so it must run before setTextSize. A
				// positive textSize then overrides it: a 10 pt font with textSize 8 yields 8.
				if (font != null)
				{
					setFont(font);
				}
				if (barMultiplier > 0)
				{
					setBarMultiplier(barMultiplier);
				}
				if (textSize > 0)
				{
					setTextSize(textSize);
				}
				// Names other than left, center and right keep the barcode's default. A null
				// alignment throws here, the catch below prints it, and the barcode built above
				// stays in myBarCode.
				setTextAlignment(alignment);
			}
		}

		catch (Exception ex)
		{
			// Exceptions are printed, not rethrown, so myBarCode keeps whatever was built before
			// the failure.
			ex.printStackTrace();
		}
	}

	/**
	 * These setters forward to myBarCode and return 0 as a fixed status.
	 */
	public int setBarHeight(float height)
	{
		this.myBarCode.setBarHeight(height);
		return 0;
	}

	public int setBarWidth(float width)
	{
		// setX sets the module width, the width of the narrowest bar.
		this.myBarCode.setX(width);
		return 0;
	}

	public int setBaseline(float baseline)
	{
		this.myBarCode.setBaseline(baseline);
		return 0;
	}

	public int setShowChecksum(boolean checkSumValue)
	{
		this.myBarCode.setChecksumText(checkSumValue);
		return 0;

	}

	/**
	 * Returns 1 when the code was replaced, and 0 for null, which leaves the current code in
	 * place.
	 */
	public int setCode(String value)
	{
		if (value != null)
		{
			this.myBarCode.setCode(value);
			return 1;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Takes the base font, color and point size from f; a null font changes nothing and still
	 * returns 0.
	 */
	public int setFont(Font f)
	{
		if (f != null)
		{
			BaseFont ft = f.getBaseFont();
			this.myBarCode.setFont(ft);
			this.textColor = f.color();
			this.myBarCode.setSize(f.size());
		}
		return 0;
	}

	public int setGenerateChecksum(boolean generateChecksum)
	{
		this.myBarCode.setGenerateChecksum(generateChecksum);
		return 0;
	}

	public int setBarMultiplier(float value)
	{
		// setN sets the wide-to-narrow bar ratio used by symbologies such as Code 39.
		this.myBarCode.setN(value);
		return 0;
	}

	public int setTextSize(float value)
	{
		this.myBarCode.setSize(value);
		return 0;
	}

	public int setTextAlignment(String alignment)
	{
		if (alignment.equalsIgnoreCase("left"))
		{
			this.myBarCode.setTextAlignment(Element.ALIGN_LEFT);
		}
		else if (alignment.equalsIgnoreCase("center"))
		{
			this.myBarCode.setTextAlignment(Element.ALIGN_CENTER);
		}
		else if (alignment.equalsIgnoreCase("right"))
		{
			this.myBarCode.setTextAlignment(Element.ALIGN_RIGHT);
		}
		return 0;
	}

	public Rectangle getSize()
	{
		return this.myBarCode.getBarcodeSize();
	}

	public float getBarHeight()
	{
		return this.myBarCode.getBarHeight();
	}

	public float getBarWidth()
	{
		return this.myBarCode.getX();
	}

	public float getBaseline()
	{
		return this.myBarCode.getBaseline();
	}

	public String getCode()
	{
		// Returns the type name in upper case: code128_UCC gives CODE128_UCC, and after the UPCE
		// fallback it gives UPCA. It throws before createBarCode has run.
		return barType.toUpperCase();
	}

	public int getType()
	{
		// Gives the library's numeric code type, not the name that getCode returns.
		return this.myBarCode.getCodeType();
	}

	public BaseFont getFont()
	{
		return this.myBarCode.getFont();
	}

	public float getBarMultiplier()
	{
		return this.myBarCode.getN();
	}

	public float getTextSize()
	{
		return this.myBarCode.getSize();
	}

	public int getTextAlignment()
	{
		return this.myBarCode.getTextAlignment();
	}

	public boolean showChecksum()
	{
		return this.myBarCode.isChecksumText();
	}

	public boolean generateChecksum()
	{
		return this.myBarCode.isGenerateChecksum();
	}

	public boolean showEANGuardBars()
	{
		return this.myBarCode.isGuardBars();
	}

	public boolean showCode39StartStop()
	{
		return this.myBarCode.isStartStopText();
	}

}
