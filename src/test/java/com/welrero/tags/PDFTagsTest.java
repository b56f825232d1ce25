/*
 * Builds PDFs with the tag classes and checks them by reading them back. Elements such as text,
 * tables, barcodes, images, chunks and phrases are added through PDFDoc.add and written to files
 * in a JUnit temporary folder. The files are then read with PDFRead for page counts, form fields,
 * FDF data and re-saving, and with PDFBoxRead for text, embedded images and page images. Helpers
 * make a JPEG from a drawn image, a barcode, a text and a table with fixed options, documents of
 * several pages and a form with two fields, so every test works only on files it made. Many
 * assertions pin exact mappings, such as alignment names to iText constants, permission names to
 * PdfWriter bits and barcode type names to iText types.
 */
package com.welrero.tags;

import static org.junit.Assert.*;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeEANSUPP;
import com.lowagie.text.pdf.BarcodePostnet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.CMYKColor;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.HyphenationEvent;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.SpotColor;
import com.lowagie.text.pdf.TextField;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PDF tag classes as the example joins them: elements written through PDFDoc, then read
 * back with PDFRead and PDFBoxRead. The tests make their own images and PDFs.
 */
public class PDFTagsTest {
	/**
	 * A fresh folder for each test, removed by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same name always yields the same path, which pages and form rely on to return the file
	 * they wrote.
	 */
	String file(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	PDFImage image(Color color) throws Exception {
		// 20 by 10 pixels, left half in the colour and right half white, so imageFromAFile can
		// check a width of 20.
		BufferedImage bi = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 10; y++)
				bi.setRGB(x, y, (x < 10) ? color.getRGB() : Color.WHITE.getRGB());
		File f = tmp.newFile();
		// Written as JPEG, which is why extracted images in pageRangesOfTextImagesAndPageImages
		// end in ".jpg".
		ImageIO.write(bi, "jpg", f);
		PDFImage image = new PDFImage();
		assertEquals(0, image.CreateImage(f.getPath()));
		return image;
	}

	PDFBarCode barcode(String type, String data, float ext) {
		PDFBarCode bc = new PDFBarCode();
		// The getters in barcodeTypesAndOptions read these options back: blue bars, height 30, bar
		// width 1.5, text size 9, centred text, checksum shown but not generated. ext is the
		// supplement value.
		bc.createBarCode(null, type, Color.BLUE, data, ext, false, true, true, 30, 1.5f, 0, true, null, 0, 9, "center");
		return bc;
	}

	PDFText text(String s, String type) {
		PDFText text = new PDFText();
		// Only the content and element type vary; every other option is null, false or 0.
		text.CreateText(s, type, null, null, null, false, false, 0, null, null, null, null, 0, null, 0, 0, 0);
		return text;
	}

	PDFTable table(int cols) {
		PDFTable table = new PDFTable();
		// tableCellsGettersAndNestedContent reads back border width 2, a red border, padding 4 and
		// spacing 2.
		assertEquals(0, table.CreateTable(cols, 1, 2, 4, 80, 2f, null, new Color(255, 0, 0), Color.LIGHT_GRAY, null));
		return table;
	}

	int insert(PDFTable table, Object obj, String col, String row, String ver, String hor) {
		// Column, row and both alignments are passed as strings. Returns the table's status: 0
		// when placed, 1 for a bad column such as "x".
		return table.insert(obj, col, row, null, null, null, null, null, null, ver, hor, null, null);
	}

	/** A document of the given pages, each page's text and, when given, an image */
	String pages(String name, Object... content) throws Exception {
		PDFDoc doc = new PDFDoc();
		doc.CreateDocument(file(name));
		for (int i = 0; i < content.length; i++) {
			// Each String after the first starts a new page, so an object that follows a String
			// stays on that String's page.
			if (i > 0 && content[i] instanceof String)
				doc.myDocument.newPage();
			// Strings become Paragraphs; anything else goes through PDFDoc.add's type dispatch.
			doc.add(content[i] instanceof String ? new Paragraph((String) content[i]) : content[i]);
		}
		doc.close();
		return file(name);
	}

	/** A one-page form with a text field "name" and a check box "agree" */
	String form() throws Exception {
		Document d = new Document();
		// Built with iText directly: the text field and the check box are added as annotations on
		// the only page.
		PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(file("form.pdf")));
		d.open();
		d.add(new Paragraph("form"));
		w.addAnnotation(new TextField(w, new Rectangle(100, 700, 300, 720), "name").getTextField());
		// "Yes" is the check box's on value, which readFormFieldsAndScript sets and reads.
		RadioCheckField check = new RadioCheckField(w, new Rectangle(100, 650, 120, 670), "agree", "Yes");
		check.setCheckType(RadioCheckField.TYPE_CHECK);
		w.addAnnotation(check.getCheckField());
		d.close();
		return file("form.pdf");
	}

	/**
	 * A content byte of an open in-memory document that is never closed; barcodes need one to draw
	 * their image.
	 */
	static PdfContentByte contentByte() throws Exception {
		Document d = new Document();
		PdfWriter w = PdfWriter.getInstance(d, new ByteArrayOutputStream());
		d.open();
		return w.getDirectContent();
	}

	@Test
	public void colours() throws Exception {
		PDFColor c = new PDFColor();
		// Each create call replaces the colour held before it.
		c.createGrayColor(0.5f);
		assertTrue(c.getColor() instanceof GrayColor);
		c.createRGBColor(10, 20, 30);
		assertEquals(new Color(10, 20, 30), c.getColor());
		c.createCMYKColor(0f, 1f, 1f, 0f);
		assertEquals(1f, ((CMYKColor) c.getColor()).getMagenta(), 0);
		c.createSpotColor("Gold", 0.5f, Color.YELLOW);
		assertEquals(0.5f, ((SpotColor) c.getColor()).getTint(), 0);
	}

	@Test
	public void chunkStyleLinksAndHyphenation() {
		PDFHyphenator h = new PDFHyphenator();
		h.CreateHyphenator("en", "US", 2, 2);
		PDFChunk c = new PDFChunk();
		Font f = new Font(Font.HELVETICA, 10);
		// The assertions below read these arguments back: red text, yellow background, rise 3,
		// local destination "here", local goto "there" and the hyphenator object itself.
		c.CreateChunk("value", f, Color.RED, Color.YELLOW, 3f, null, "here", "there", null, h);
		c.textAddString("!");
		Map attributes = c.getChunk().getAttributes();
		assertEquals("value!", c.getChunk().content());
		assertEquals(Color.RED, c.getChunk().font().color());
		assertEquals("there", attributes.get(Chunk.LOCALGOTO));
		assertEquals("here", attributes.get(Chunk.LOCALDESTINATION));
		assertEquals(3f, ((Float) attributes.get(Chunk.SUBSUPSCRIPT)).floatValue(), 0);
		assertNotNull(attributes.get(Chunk.BACKGROUND));
		assertSame(h.getHyphenator(), attributes.get(Chunk.HYPHENATION));
		// an anchor wins over the goto; a goto with a file is remote
		c.CreateChunk("a", null, null, null, 0, "https://example.com/", null, "there", "other.pdf", null);
		// With a URL anchor the chunk gets an action and no remote goto.
		assertNotNull(c.getChunk().getAttributes().get(Chunk.ACTION));
		assertNull(c.getChunk().getAttributes().get(Chunk.REMOTEGOTO));
		// A blank anchor counts as none, so the goto to "there" in other.pdf becomes a remote
		// goto.
		c.CreateChunk("a", null, null, null, 0, " ", null, "there", "other.pdf", null);
		assertNotNull(c.getChunk().getAttributes().get(Chunk.REMOTEGOTO));
	}

	@Test
	public void phrase() {
		PDFPhrase p = new PDFPhrase();
		p.CreatePhrase("a", new Font(Font.TIMES_ROMAN, 12), Color.GREEN, 20);
		PDFChunk c = new PDFChunk();
		c.CreateChunk("c", null, null, null, 0, null, null, null, null, null);
		PDFPhrase other = new PDFPhrase();
		other.CreatePhrase(null, null, null, 0);
		other.textAddString("d");
		p.textAddString("b");
		p.textAddChunk(c);
		p.textAddPhrase(other);
		// Contents join in the order they were added: own text, string, chunk, then the other
		// phrase.
		assertEquals("abcd", p.getPhrase().content());
		assertEquals(20f, p.getPhrase().leading(), 0);
		assertEquals(Color.GREEN, p.getPhrase().font().color());
	}

	@Test
	public void textItemsAndNestedText() throws Exception {
		PDFText text = new PDFText();
		// Right alignment and a left indent of 5, checked on the Paragraph below.
		text.CreateText("para", "paragraph", null, null, null, false, false, 0, null, null, null, null, 14, "right", 5, 0, 0);
		text.textAddString("more");
		PDFText inner = text("phrase", "phrase");
		inner.textAddString("two");
		text.textAddText(inner);
		text.addChunk(new Chunk("chunk"));
		text.textAddImage(image(Color.RED), null, false);
		text.textAddBarCode(barcode("code39", "ABC", 0), null, false);
		text.textAddTable(table(1), null);
		// Seven items: paragraph, added string, inner text, chunk, image, barcode and table.
		assertEquals(7, text.getText().size());
		Paragraph para = (Paragraph) text.getText().get(0);
		assertEquals(Element.ALIGN_RIGHT, para.alignment());
		assertEquals(5f, para.indentationLeft(), 0);
		// tables are skipped, barcodes need the content byte
		assertEquals("para more phrase two  chunk\ufffc ", text.getNestedText(null).content());
		// With a content byte the barcode adds a second U+FFFC and space after the image's.
		assertEquals("para more phrase two  chunk\ufffc \ufffc ", text.getNestedText(contentByte()).content());
		String pdf = pages("text.pdf", text);
		// Whitespace runs are collapsed so line breaks don't matter. The barcode's readable text,
		// with its start and stop stars, is extracted ahead of the paragraph.
		assertEquals("*ABC* para more phrasetwochunk", PDFBoxRead.getText(pdf, 0, 0).replaceAll("\\s+", " ").trim());
	}

	@Test
	public void alignmentMappings() throws Exception {
		PDFText text = text(null, null);
		PDFImage image = image(Color.RED);
		// "centre" with wrap maps to MIDDLE | TEXTWRAP; an unknown name such as "nowhere" maps to
		// 0.
		text.textAddImage(image, "centre", true);
		assertEquals(Image.MIDDLE | Image.TEXTWRAP, image.getImage().alignment());
		text.textAddImage(image, "nowhere", false);
		assertEquals(0, image.getImage().alignment());
		PDFBarCode bc = barcode("code39", "A", 0);
		text.textAddBarCode(bc, "center", true);
		assertEquals("left", bc.getAlignment());
		assertTrue(bc.getWrap());
		// The barcode stores its alignment name in lower case.
		text.textAddBarCode(bc, "MIDDLE", false);
		assertEquals("middle", bc.getAlignment());
		PDFTable table = table(1);
		text.textAddTable(table, "right");
		assertEquals(Element.ALIGN_RIGHT, table.getTable().alignment());
		// an empty align falls back to the text's own
		text.CreateText(null, null, null, null, null, false, false, 0, null, null, null, null, 0, "right", 0, 0, 0);
		text.textAddImage(image, "", false);
		// The empty align takes the text's "right", giving Image.RIGHT; a null align on the
		// barcode does the same.
		assertEquals(Image.RIGHT, image.getImage().alignment());
		text.textAddBarCode(bc, null, false);
		assertEquals("right", bc.getAlignment());
		// cells
		Cell cell = new Cell("c");
		// "TRUE" is read case-insensitively and colspan is parsed from "2". With a null border
		// width the cell gets 0.
		table.setCellProperties(cell, "TRUE", "true", "2", null, "baseline", "justified", Color.RED, null);
		assertTrue(cell.header());
		assertEquals(2, cell.colspan());
		assertEquals(Element.ALIGN_BASELINE, cell.verticalAlignment());
		assertEquals(Element.ALIGN_JUSTIFIED, cell.horizontalAlignment());
		assertEquals(0f, cell.borderWidth(), 0);
		// "no" turns the header off. The unknown "sideways" leaves the vertical alignment at
		// baseline, and "middle" maps to ALIGN_CENTER.
		table.setCellProperties(cell, "no", null, null, null, "sideways", "middle", null, "1.5");
		assertFalse(cell.header());
		assertEquals(Element.ALIGN_BASELINE, cell.verticalAlignment());
		assertEquals(Element.ALIGN_CENTER, cell.horizontalAlignment());
		assertEquals(1.5f, cell.borderWidth(), 0);
	}

	@Test
	public void tableCellsGettersAndNestedContent() throws Exception {
		PDFTable table = table(3);
		assertEquals(2f, table.getTableBorderWidth(), 0);
		assertEquals("ff0000", table.getTableBorderColor());
		assertEquals(4f, table.getTablePadding(), 0);
		assertEquals(2, table.getTableSpacing());
		assertEquals(3, table.getTableColoumnCount());
		assertEquals(0, insert(table, "first", null, null, "top", "left"));
		// Column 2 and row 1 are given explicitly, and getTableElement(1, 2) finds the cell there.
		assertEquals(0, insert(table, "placed", "2", "1", null, null));
		assertEquals(0, insert(table, image(Color.BLUE), null, null, null, null));
		assertEquals("placed", ((Cell) table.getTableElement(1, 2)).getChunks().get(0).toString());
		assertEquals(1, insert(table, "bad", "x", "1", null, null));
		PDFTable nested = table(1);
		insert(nested, "inner", null, null, null, null);
		// The nested table, the text and the barcode make up the three entries of
		// tableContentList; the barcode is placed in row "3".
		insert(table, nested, null, null, null, null);
		insert(table, text("queued text", "phrase"), null, null, null, null);
		insert(table, barcode("code128", "T-1", 0), "0", "3", null, "center");
		assertEquals(3, table.tableContentList().size());
		assertEquals(3, table.getTableRowCount());
		String pdf = pages("table.pdf", table);
		String read = PDFBoxRead.getText(pdf, 0, 0);
		// Each value must appear in the text PDFBox extracts, nested content included.
		for (String s : Arrays.asList("first", "placed", "inner", "queued text", "T-1"))
			assertTrue(read, read.contains(s));
	}

	@Test
	public void removeRowOrColumnAndHexColours() {
		PDFTable table = table(3);
		// Six cells in three columns make two rows.
		for (int i = 0; i < 6; i++)
			insert(table, "c" + i, null, null, null, null);
		// -1 as the row removes column 1, leaving two columns; -1 as the column removes row 0,
		// leaving one row.
		assertEquals(0, table.remove(-1, 1));
		assertEquals(2, table.getTableColoumnCount());
		assertEquals(0, table.remove(0, -1));
		assertEquals(1, table.getTableRowCount());
		// Removing one cell by both indexes returns 1.
		assertEquals(1, table.remove(0, 0));
		// Two lower-case hex digits per channel: 10, 255, 0 gives "0aff00".
		assertEquals("0aff00", table.toHexString(new Color(10, 255, 0)));
	}

	@Test
	public void barcodeTypesAndOptions() throws Exception {
		PDFBarCode bc = barcode("code39", "ABC", 0);
		assertFalse(bc.getBarcode().isExtended());
		assertEquals(30f, bc.getBarHeight(), 0);
		assertEquals(1.5f, bc.getBarWidth(), 0);
		assertEquals(9f, bc.getTextSize(), 0);
		assertEquals(Element.ALIGN_CENTER, bc.getTextAlignment());
		assertTrue(bc.showChecksum() && bc.showCode39StartStop() && bc.showEANGuardBars());
		assertFalse(bc.generateChecksum());
		assertEquals(Color.BLUE, bc.getBarcodeColor());
		assertTrue(barcode("code39_ex", "abc", 0).getBarcode().isExtended());
		assertEquals(Barcode128.CODE128_UCC, barcode("code128_UCC", "(01)00000090311314", 0).getType());
		assertEquals(Barcode128.CODE128_RAW, barcode("code128_raw", "A", 0).getType());
		assertEquals(BarcodePostnet.PLANET, barcode("PLANET", "12345", 0).getType());
		assertEquals(BarcodeEAN.EAN8, barcode("EAN8", "12345670", 0).getType());
		// An unknown type name leaves no barcode.
		assertNull(barcode("nothing", "1", 0).getBarcode());
		// a 12-digit UPC-A becomes UPC-E when it can, else the whole call is made as UPCA
		assertEquals(BarcodeEAN.UPCE, barcode("UPCE", "042100005264", 0).getType());
		// This code can't be shortened to UPC-E, so the type and code become UPCA while the other
		// options, such as height 30, still apply.
		bc = barcode("UPCE", "012345678905", 0);
		assertEquals(BarcodeEAN.UPCA, bc.getType());
		assertEquals("UPCA", bc.getCode());
		assertEquals(30f, bc.getBarHeight(), 0);
		// supplements: below 100 two digits, otherwise five
		PdfContentByte cb = contentByte();
		for (String type : Arrays.asList("EAN13", "UPCA", "EAN8", "UPCE")) {
			String data = type.equals("EAN13") ? "9780201615883" : type.equals("EAN8") ? "12345670" : "042100005264";
			// 7.9 is below 100 and gives a two-digit supplement; 123 gives a five-digit one. Each
			// main type must still draw an image.
			for (float ext : new float[] {7.9f, 123}) {
				bc = barcode(type, data, ext);
				assertTrue(bc.getBarcode() instanceof BarcodeEANSUPP);
				assertNotNull(type + " " + ext, bc.getBarcode().createImageWithBarcode(cb, null, null));
			}
		}
		for (String type : Arrays.asList("SUPP2", "SUPP5")) {
			bc = barcode(type, type.equals("SUPP2") ? "12" : "12345", 0);
			assertTrue(bc.getBarcode() instanceof BarcodeEANSUPP);
			// Supplement-only codes are built as BarcodeEANSUPP and draw wider than 100.
			assertTrue(bc.getBarcode().getBarcodeSize().width() > 100);
		}
	}

	@Test
	public void imageFromAFile() throws Exception {
		assertEquals(20f, image(Color.RED).getImage().plainWidth(), 0);
	}

	@Test
	public void hyphenatorSplitsAWord() throws Exception {
		PDFHyphenator h = new PDFHyphenator();
		assertEquals(0, h.CreateHyphenator("en", "US", 2, 2));
		HyphenationEvent event = h.getHyphenator();
		BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
		// The width allowed is that of "interna-" at 12 points plus 1, so exactly that prefix fits
		// and the rest is returned as the post part.
		assertEquals("interna-", event.getHyphenatedWordPre("internationalization", font, 12, font.getWidthPoint("interna-", 12) + 1));
		assertEquals("tionalization", event.getHyphenatedWordPost());
	}

	@Test
	public void documentFromElements() throws Exception {
		PDFText text = text("Title", "paragraph");
		PDFBarCode bc = barcode("code128", "DOC-1", 0);
		text.textAddBarCode(bc, "right", true);
		PDFChunk chunk = new PDFChunk();
		chunk.CreateChunk("a chunk", null, null, null, 0, null, null, null, null, null);
		PDFPhrase phrase = new PDFPhrase();
		phrase.CreatePhrase(" and a phrase", null, null, 0);
		String pdf = pages("doc.pdf", text, chunk, phrase, image(Color.GREEN), barcode("code39", "B39", 0));
		PDFRead read = new PDFRead();
		read.CreatePDFRead(pdf, null);
		// Everything added fits on one page.
		assertEquals(1, read.getCount());
		String s = PDFBoxRead.getText(pdf, 0, 0);
		for (String t : Arrays.asList("Title", "DOC-1", "a chunk and a phrase", "B39"))
			assertTrue(s, s.contains(t));
	}

	@Test
	public void permissionsAndStrongEncryptionRule() {
		// Commas and semicolons both split, spaces are trimmed and case is ignored.
		assertEquals(PdfWriter.AllowPrinting | PdfWriter.AllowCopy | PdfWriter.AllowFillIn,
				PDFDoc.parsePermissionsList("printing; COPY,FillIn"));
		assertEquals(0, PDFDoc.parsePermissionsList(null));
		assertEquals(0, PDFDoc.parsePermissionsList(""));
		// The four basic permissions need no 128-bit encryption. Degraded printing alone does, but
		// not when full printing is also allowed.
		assertFalse(PDFDoc.requireStrongEncryption(PDFDoc.parsePermissionsList("Printing,ModifyContents,Copy,ModifyAnnotations")));
		assertTrue(PDFDoc.requireStrongEncryption(PdfWriter.AllowDegradedPrinting));
		assertFalse(PDFDoc.requireStrongEncryption(PdfWriter.AllowPrinting | PdfWriter.AllowDegradedPrinting));
		for (String p : Arrays.asList("FillIn", "ScreenReaders", "Assembly"))
			assertTrue(p, PDFDoc.requireStrongEncryption(PDFDoc.parsePermissionsList(p)));
	}

	@Test
	public void readFormFieldsAndScript() throws Exception {
		PDFRead read = new PDFRead();
		read.CreatePDFRead(form(), null);
		// 595 points is the width of iText's default A4 page.
		assertEquals(595f, read.getPageSize(1).width(), 0);
		assertEquals(0, read.getPageRotation(1));
		assertTrue(read.getInfo().containsKey("Producer"));
		assertEquals(Arrays.asList("agree", "name"), Arrays.asList(read.getAcroFieldNames()).stream().sorted().toList());
		assertEquals("TEXT", read.getAcroFieldType("name"));
		assertEquals("CHECKBOX", read.getAcroFieldType("agree"));
		assertNull(read.getAcroFieldType("none"));
		// Index 1 is the field's left edge, 100 in the rectangle form gave it.
		assertEquals(100f, read.getAcroFieldPosition("name")[1], 0);
		// null means success; the third argument is the value to display.
		assertNull(read.setAcroFieldValue("name", "Ann", "Ann shown"));
		assertNull(read.setAcroFieldValue("agree", "Yes", null));
		assertEquals("Ann", read.getAcroFieldValue("name"));
		assertNull(read.addJavaScript("app.alert('hi');"));
		assertTrue(read.getJavaScript().contains("app.alert('hi');"));
		assertEquals("Yes", read.getAcroFieldValue("agree"));
	}

	@Test
	public void fdfRoundTrip() throws Exception {
		PDFRead read = new PDFRead();
		read.CreatePDFRead(form(), null);
		read.setAcroFieldValue("name", "Bob", null);
		// With no path the FDF comes back as bytes; with a path it is written to the file and null
		// is returned.
		byte[] fdf = read.getFormAsFDF(null);
		assertNull(read.getFormAsFDF(file("form.fdf")));
		assertTrue(new File(file("form.fdf")).length() > 0);
		PDFRead fresh = new PDFRead();
		fresh.CreatePDFRead(form(), null);
		// The bytes fill a fresh copy of the form; below, the file refills it after the field was
		// cleared.
		assertNull(fresh.setFormFromFDF(null, fdf, true, false));
		assertEquals("Bob", fresh.getAcroFieldValue("name"));
		fresh.setAcroFieldValue("name", "", null);
		assertNull(fresh.setFormFromFDF(file("form.fdf"), null, true, true));
		assertEquals("Bob", fresh.getAcroFieldValue("name"));
		// A missing file gives a non-null message instead of an exception.
		assertNotNull(fresh.setFormFromFDF(file("missing.fdf"), null, true, false));
	}

	@Test
	public void pageRangeAndSave() throws Exception {
		PDFRead read = new PDFRead();
		read.CreatePDFRead(pages("three.pdf", "page one", "page two", "page three"), null);
		// "2-3" keeps two of the three pages, so page 1 of the saved copy reads "page two".
		read.setPageRange("2-3");
		assertEquals(2, read.getCount());
		assertNull(read.save(file("plain.pdf"), null, null, null, false));
		assertEquals("page two", PDFBoxRead.getText(file("plain.pdf"), 1, 0).trim());
		// permissions that only 128 bits can express are refused, and no file is written
		assertNotNull(read.save(file("weak.pdf"), null, "owner".getBytes(), "Printing,Assembly", false));
		assertFalse(new File(file("weak.pdf")).exists());
		read = new PDFRead(); // a saved reader is spent
		read.CreatePDFRead(file("plain.pdf"), null);
		// The same permissions are accepted when the last argument is true, and the file gets a
		// user password.
		assertNull(read.save(file("secret.pdf"), "user".getBytes(), "owner".getBytes(), "Printing,Assembly", true));
		try {
			// PdfReader opening the file without the user password must throw.
			new PdfReader(file("secret.pdf"));
			fail("opened without a password");
		} catch (IOException expected) {
		}
		PDFRead secret = new PDFRead();
		secret.CreatePDFRead(file("secret.pdf"), "user".getBytes());
		assertEquals(2, secret.getCount());
		assertTrue(secret.getCurrentReader().isEncrypted());
		// The Assembly bit survives encryption.
		assertEquals(PdfWriter.AllowAssembly, secret.getCurrentReader().getPermissions() & PdfWriter.AllowAssembly);
	}

	@Test
	public void pageRangesOfTextImagesAndPageImages() throws Exception {
		// Page one holds the red image and page two the blue one; page three has only text.
		String pdf = pages("ranges.pdf", "page one", image(Color.RED), "page two", image(Color.BLUE), "page three");
		// 2, 0 reads page 2 only; 1, 2 reads pages 1 and 2.
		assertEquals("page two", PDFBoxRead.getText(pdf, 2, 0).trim());
		String s = PDFBoxRead.getText(pdf, 1, 2);
		assertTrue(s.contains("page one") && s.contains("page two") && !s.contains("page three"));
		assertNull(PDFBoxRead.getText(file("missing.pdf"), 0, 0));
		String out = tmp.newFolder().getPath() + "/";
		// Both images are found, and each file name ends in "-1.jpg".
		assertEquals(2, PDFBoxRead.extractImage(pdf, null, 0, 0, out).size());
		for (Object path : PDFBoxRead.extractImage(pdf, null, 0, 0, out).values())
			assertTrue(path.toString().endsWith("-1.jpg") && new File(path.toString()).exists());
		assertEquals(1, PDFBoxRead.extractImage(pdf, null, 2, 0, tmp.newFolder().getPath() + "/").size());
		// encrypted copies: the user password opens one that allows copying, one that forbids it is refused
		for (String perms : new String[] { "Printing, Copy", "Printing" }) {
			PDFRead read = new PDFRead();
			read.CreatePDFRead(pdf, null);
			// Both copies use the user password "user" and differ only in whether Copy is allowed.
			assertNull(read.save(file(perms + ".pdf"), "user".getBytes(), "owner".getBytes(), perms, false));
		}
		assertEquals(2, PDFBoxRead.extractImage(file("Printing, Copy.pdf"), "user".getBytes(), 0, 0, out).size());
		try {
			PDFBoxRead.extractImage(file("Printing.pdf"), "user".getBytes(), 0, 0, out);
			fail("extracted without permission");
		} catch (IOException expected) {
		}
		// A wrong password returns null instead of throwing.
		assertNull(PDFBoxRead.extractImage(file("Printing.pdf"), "wrong".getBytes(), 0, 0, out));
		// PDFBox keeps a scratch file in java.io.tmpdir until the document is closed
		File scratch = tmp.newFolder();
		// Points java.io.tmpdir at an empty folder and restores it in finally. The empty folder
		// afterwards shows that nothing stays behind after a successful extraction or a refused
		// one.
		String tmpdir = System.setProperty("java.io.tmpdir", scratch.getPath());
		try {
			PDFBoxRead.extractImage(pdf, null, 0, 0, out);
			PDFBoxRead.extractImage(file("Printing.pdf"), "user".getBytes(), 0, 0, out);
		} catch (IOException expected) {
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
		assertEquals(0, scratch.list().length);
		assertNull(PDFBoxRead.saveAsImage(file("Printing.pdf"), tmp.newFolder(), "wrong".getBytes(), 1, 1, null));
		File dir = tmp.newFolder();
		// Pages 1 to -1 cover all three. Each page is saved as prefix plus page number, and
		// "outfile" is the last one written, p3.jpg.
		Map rv = PDFBoxRead.saveAsImage(pdf, dir, null, 1, -1, "p");
		assertEquals(new File(dir, "p3.jpg"), rv.get("outfile"));
		for (int page = 1; page <= 3; page++)
			assertNotNull(ImageIO.read(new File(dir, "p" + page + ".jpg")));
		dir = tmp.newFolder();
		// With a file as target, its name and extension are kept and the page number appended, so
		// page 2 becomes one2.png.
		PDFBoxRead.saveAsImage(pdf, new File(dir, "one.png"), null, 2, 2, null);
		assertEquals(Arrays.asList("one2.png"), Arrays.asList(dir.list()));
	}
}
