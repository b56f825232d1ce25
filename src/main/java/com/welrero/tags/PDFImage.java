package com.welrero.tags;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.IOException;

/**
 * Wraps one iText Image read from an image file, for text and tables.
 */
public class PDFImage {
	/**
	 * Null until CreateImage runs; PDFDoc.add returns 1 for an image that is still null.
	 */
	Image	myImage = null;

	public int CreateImage(String fileName) throws BadElementException, IOException {
		myImage = Image.getInstance(fileName);
		return 0;
	}

	public Image getImage() {
		return myImage;
	}
}
