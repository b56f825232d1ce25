package com.welrero.tags;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Writes one PDF document to a file from the element classes of this package, and maps
 * permission names to iText's permission bits.
 */
public class PDFDoc {
	/**
	 * Parallel to PERMISSION_BITS: the name at index i selects the bit at index i, so both arrays
	 * must change together.
	 */
	static final String[] PERMISSION_NAMES = {"Printing", "ModifyContents", "Copy", "ModifyAnnotations",
		"FillIn", "ScreenReaders", "Assembly", "DegradedPrinting"};
	static final int[] PERMISSION_BITS = {PdfWriter.AllowPrinting, PdfWriter.AllowModifyContents,
		PdfWriter.AllowCopy, PdfWriter.AllowModifyAnnotations, PdfWriter.AllowFillIn,
		PdfWriter.AllowScreenReaders, PdfWriter.AllowAssembly, PdfWriter.AllowDegradedPrinting};

	/**
	 * Both stay null until CreateDocument runs, so add and close fail with a NullPointerException
	 * before it.
	 */
	Document	myDocument = null;
	PdfWriter	myWriter = null;

	public int CreateDocument(String fileName) throws DocumentException, IOException {
		myDocument = new Document();
		// The writer has to be attached before open() so that it receives the document's content.
		// The file is created or truncated here.
		myWriter = PdfWriter.getInstance(myDocument, new FileOutputStream(fileName));
		myDocument.open();
		return 0;
	}

	/**
	 * Adds a PDFText (each of its items in order), PDFTable, PDFBarCode, PDFImage, PDFChunk,
	 * PDFPhrase or iText element. Returns 1 when something could not be added.
	 */
	public int add(Object obj) throws DocumentException {
		// A failing item sets status to 1, but the items after it are still added.
		if (obj instanceof PDFText) {
			int status = 0;
			ArrayList items = ((PDFText) obj).getText();
			for (int i = 0; i < items.size(); i++) {
				if (add(items.get(i)) != 0)
					status = 1;
			}
			return status;
		}
		Element element = null;
		if (obj instanceof Element)
			element = (Element) obj;
		else if (obj instanceof PDFTable)
			element = ((PDFTable) obj).getNestedTable(myWriter.getDirectContent());
		else if (obj instanceof PDFBarCode)
			element = getBarCodeImage((PDFBarCode) obj);
		else if (obj instanceof PDFImage)
			element = ((PDFImage) obj).getImage();
		else if (obj instanceof PDFChunk)
			element = ((PDFChunk) obj).getChunk();
		else if (obj instanceof PDFPhrase)
			element = ((PDFPhrase) obj).getPhrase();
		// Unknown types, and wrappers whose element was never created, leave this null.
		if (element == null)
			return 1;
		myDocument.add(element);
		return 0;
	}

	/**
	 * The barcode's image, aligned by its alignment and wrap as PDFText aligns images.
	 */
	private Image getBarCodeImage(PDFBarCode barcode) {
		// The image is drawn on the writer's direct content, so it needs CreateDocument to have
		// run first.
		Image image = barcode.getBarcode().createImageWithBarcode(myWriter.getDirectContent(),
				barcode.getBarcodeColor(), barcode.getBarTextColor());
		image.setAlignment(PDFText.getImageAlignment(barcode.getAlignment(), barcode.getWrap()));
		return image;
	}

	public int close() {
		myDocument.close();
		return 0;
	}

	/**
	 * Permission names separated by commas or semicolons, in any case, to the OR of their
	 * PdfWriter.AllowXxx bits; unknown names add nothing, and null or empty gives 0.
	 */
	public static int parsePermissionsList(String permissions) {
		int bits = 0;
		if (permissions == null)
			return 0;
		StringTokenizer st = new StringTokenizer(permissions, ",;");
		while (st.hasMoreTokens()) {
			// Tokens are trimmed and compared without case. For example, "printing; COPY,FillIn"
			// gives AllowPrinting | AllowCopy | AllowFillIn. A repeated name ORs in the same bit
			// again.
			String name = st.nextToken().trim();
			for (int i = 0; i < PERMISSION_NAMES.length; i++) {
				if (PERMISSION_NAMES[i].equalsIgnoreCase(name))
					bits |= PERMISSION_BITS[i];
			}
		}
		return bits;
	}

	/**
	 * Fill-in, screen readers, assembly and degraded printing (the degraded bit without the rest
	 * of AllowPrinting) can only be expressed with 128-bit encryption.
	 */
	public static boolean requireStrongEncryption(int permissions) {
		int strong = PdfWriter.AllowFillIn | PdfWriter.AllowScreenReaders | PdfWriter.AllowAssembly;
		// AllowPrinting includes the degraded bit. So AllowDegradedPrinting alone gives true,
		// while AllowPrinting | AllowDegradedPrinting gives false.
		boolean degraded = (permissions & PdfWriter.AllowDegradedPrinting) != 0
				&& (permissions & PdfWriter.AllowPrinting) != PdfWriter.AllowPrinting;
		return (permissions & strong) != 0 || degraded;
	}
}
