package com.welrero.tags;

import com.lowagie.text.pdf.HyphenationAuto;
import com.lowagie.text.pdf.HyphenationEvent;

/**
 * Wraps the hyphenator of one language that chunks take; the patterns are read from the
 * classpath (com/lowagie/text/pdf/hyphenation/hyph/).
 */
public class PDFHyphenator {
	HyphenationEvent	myHyphenator = null;

	public int CreateHyphenator(String language, String country, int leftMin, int rightMin) {
		// This replaces any earlier hyphenator. Before the first call, getHyphenator returns null.
		myHyphenator = new HyphenationAuto(language, country, leftMin, rightMin);
		return 0;
	}

	public HyphenationEvent getHyphenator() {
		return myHyphenator;
	}
}
