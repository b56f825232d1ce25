package com.welrero.lassopro;

import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.welrero.tags.PDFBarCode;
import com.welrero.tags.PDFBoxRead;
import com.welrero.tags.PDFChunk;
import com.welrero.tags.PDFColor;
import com.welrero.tags.PDFDoc;
import com.welrero.tags.PDFHyphenator;
import com.welrero.tags.PDFImage;
import com.welrero.tags.PDFPhrase;
import com.welrero.tags.PDFRead;
import com.welrero.tags.PDFTable;
import com.welrero.tags.PDFText;

import java.awt.Color;

/**
 * Stand-in for a host that makes PDFs with the tag classes: it writes a document through PDFDoc
 * from each element class, then reads it back with PDFRead and PDFBoxRead.
 * Usage: PDFExample OUTPUT.pdf IMAGE-FILE
 */
public final class PDFExample {
	public static void main(String[] args) throws Exception {
		String out = args[0];
		PDFColor blue = new PDFColor();
		blue.createRGBColor(0, 0, 200);
		PDFColor gray = new PDFColor();
		gray.createGrayColor(0.9f);
		PDFColor red = new PDFColor();
		red.createCMYKColor(0f, 0.9f, 0.9f, 0f);
		PDFColor green = new PDFColor();
		green.createSpotColor("Green", 0.8f, new Color(0, 150, 0));
		PDFImage image = new PDFImage();
		image.CreateImage(args[1]);
		PDFHyphenator hyphenator = new PDFHyphenator();
		hyphenator.CreateHyphenator("en", "US", 2, 2);

		PDFChunk link = new PDFChunk();
		link.CreateChunk("This chunk links to the example's home page, and its internationalization words are hyphenated "
				+ "at the end of a line when they have to be: internationalization, internationalization. ",
				new Font(Font.HELVETICA, 12, Font.UNDERLINE), blue.getColor(), null, 0, "https://example.com/", null,
				null, null, hyphenator);
		PDFPhrase phrase = new PDFPhrase();
		phrase.CreatePhrase("A phrase in CMYK red ", new Font(Font.TIMES_ROMAN, 14), red.getColor(), 20);
		phrase.textAddString("with a string added.");

		PDFBarCode code128 = new PDFBarCode();
		code128.createBarCode(null, "code128", null, "WELRERO-128", 0, false, false, false, 30, 0, 0, true, null, 0, 0, "center");
		PDFBarCode ean = new PDFBarCode();
		ean.createBarCode(null, "EAN13", green.getColor(), "9780201615883", 12, false, false, true, 0, 0, 0, true, null, 0, 0, "center");

		PDFTable small = new PDFTable();
		small.CreateTable(2, 1, 0, 2, 40, 1, null, blue.getColor(), null, null);
		small.insert("in text, left", null, null, null, null, null, null, null, null, null, "left", null, "1");
		small.insert("second cell", null, null, null, null, null, null, null, null, null, "right", null, "1");
		PDFText text = new PDFText();
		text.CreateText("Welrero PDF tags", "paragraph", new Font(Font.HELVETICA, 20, Font.BOLD), blue.getColor(), null,
				false, false, 0, null, null, null, null, 0, "center", 0, 0, 0);
		text.textAddImage(image, "right", false);
		text.textAddBarCode(code128, "middle", false);
		text.textAddTable(small, "left");

		PDFText inCell = new PDFText();
		inCell.CreateText("text in a cell", "phrase", new Font(Font.COURIER, 10), green.getColor(), null, false, false, 0,
				null, null, null, null, 0, null, 0, 0, 0);
		PDFTable nested = new PDFTable();
		nested.CreateTable(2, 1, 0, 2, 100, 1, null, red.getColor(), null, null);
		nested.insert("nested A", null, null, null, null, null, null, null, null, null, "center", null, "1");
		nested.insert("nested B", null, null, null, null, null, null, null, null, null, "center", null, "1");
		PDFTable table = new PDFTable();
		table.CreateTable(3, 2, 0, 4, 90, 1, null, blue.getColor(), gray.getColor(), null);
		table.insert("a string", null, null, null, null, "true", null, null, null, "middle", "center", null, "1");
		table.insert(image, null, null, null, null, null, null, null, null, "middle", "center", null, "1");
		table.insert(ean, null, null, null, null, null, null, null, null, "middle", "center", null, "1");
		table.insert(inCell, null, null, null, null, null, null, null, null, "top", "left", null, "1");
		table.insert(nested, null, null, "2", null, null, null, null, null, "top", "left", null, "1");

		PDFDoc doc = new PDFDoc();
		doc.CreateDocument(out);
		doc.add(text);
		doc.add(link);
		doc.add(phrase);
		doc.add(table);
		doc.close();

		PDFRead read = new PDFRead();
		read.CreatePDFRead(out, null);
		Rectangle size = read.getPageSize(1);
		System.out.println("Wrote " + out);
		System.out.println("Pages: " + read.getCount());
		System.out.println("Page size: " + size.width() + " x " + size.height());
		System.out.println("Info: " + read.getInfo());
		System.out.println("Text:");
		System.out.println(PDFBoxRead.getText(out, 0, 0));
	}
}
