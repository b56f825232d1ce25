/*
 * Collects iText content in the order it is added, for later rendering or flattening into one
 * Phrase. CreateText stores formatting state in fields and hands the string to textAddString,
 * which builds a Chunk and wraps it as a Phrase, Paragraph or bare Chunk according to that state.
 * Images, barcodes, tables and nested PDFText objects are appended to the same list, with
 * alignment taken from the argument or, failing that, from the stored alignment. getNestedText
 * walks the list, recursing into nested PDFText, and joins everything into one Phrase.
 */
package com.welrero.tags;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.util.ArrayList;

public class PDFText {

    /**
     * These fields are written together by CreateText and read by every later textAddString call,
     * so strings added afterwards reuse the same styling. If CreateText was never called they stay
     * null or zero.
     */
    String myType;
    Font myFont;
    Color myColor;
    Color myBGColor;
    String myAlign;
    boolean myUnderLine;
    boolean myStrikeThru;
    float myTextRise;
    String myAnchor;
    String myName;
    String myGoTo;
    String myFileName;
    float myLeading;
    float myIndentLeft;
    float myIndentRight;
    float myRotate;

    /**
     * Raw list of mixed item types in insertion order: Chunk, Phrase, Paragraph, Image,
     * PDFBarCode, PDFTable or PDFText. getNestedText relies on this order and on these types.
     */
    ArrayList myList = new ArrayList();

    public String getType() {
        return myType;
    }
    public Font getFont() {
        return myFont;
    }
    public Color getColor() {
        return myColor;
    }
    public Color getBGColor() {
        return myBGColor;
    }
    public String getAlign() {
        return myAlign;
    }
    public float getRotate() {
        return myRotate;
    }
    public void setRotate(float rotate) {
        myRotate = rotate;
    }

    /**
     * Overwrites all formatting state, even with nulls, before adding any text. It returns 0
     * whether or not text was added.
     */
    public int CreateText(String text, String type, Font font, Color color, Color BGColor, boolean underLine,
            boolean strikeThru, float textRise, String anchor, String name, String goTo, String fileName,
            float leading, String align, float indentLeft, float indentRight, float rotate) {

        myType = type;
        myFont = font;
        myColor = color;
        myBGColor = BGColor;
        myUnderLine = underLine;
        myStrikeThru = strikeThru;
        myTextRise = textRise;
        myAnchor = anchor;
        myName = name;
        myGoTo = goTo;
        myFileName = fileName;
        myLeading = leading;
        myAlign = align;
        myIndentLeft = indentLeft;
        myIndentRight = indentRight;
        myRotate = rotate;

        // With null text only the formatting state changes. This lets later textAddString calls
        // pick it up.
        if (text != null) {
            return textAddString(text);
        } else {
            return 0;
        }
    }

    public int textAddString(String text) {

        // An empty or null type falls back to paragraph. The field itself is changed, so later
        // calls also produce paragraphs.
        if (myType == null || myType.equals("")) {
            myType = "paragraph";
        }

        Chunk chunk = null;
        Phrase phrase = null;
        Paragraph para = null;

        if (myFont == null) {
            chunk = new Chunk(text);
        } else {
            // setColor changes the stored Font object itself. Every holder of that Font sees the
            // new color, not just this chunk.
            if (myColor != null) {
                myFont.setColor(myColor);
            }
            chunk = new Chunk(text, myFont);
        }

        if (myBGColor != null) {
            chunk = chunk.setBackground(myBGColor);
        }
        if (myTextRise != 0.0f) {
            chunk.setTextRise(myTextRise);
        }

        // A non-blank anchor takes precedence over goTo. A goTo with a blank or null file name
        // becomes a local jump. With a file name it becomes a remote jump. Without goTo no link is
        // set.
        if (myAnchor != null && myAnchor.trim().length() > 0) {
            chunk.setAnchor(myAnchor);
        } else {
            if (myGoTo != null && (myFileName == null || myFileName.trim().length() <= 0)) {
                chunk.setLocalGoto(myGoTo);
            } else {
                if (myGoTo != null && myFileName != null && myFileName.trim().length() > 0) {
                    chunk.setRemoteGoto(myFileName, myGoTo);
                }
            }
        }
        // The named destination is set independently of the link choice above, so a chunk can be
        // both a target and a link.
        if (myName != null) {
            chunk.setLocalDestination(myName);
        }

        // Type is compared ignoring case. A leading of exactly 0 selects the constructor without
        // leading, so the iText default applies.
        if (myType.equalsIgnoreCase("phrase")) {
            if (myLeading == 0.0f) {
                phrase = new Phrase(chunk);
            } else {
                phrase = new Phrase(myLeading, chunk);
            }
            myList.add(phrase);
        } else {
            if (myType.equalsIgnoreCase("paragraph")) {
                if (myLeading == 0.0f) {
                    para = new Paragraph(chunk);
                } else {
                    para = new Paragraph(myLeading, chunk);
                }
                para.setAlignment(myAlign);
                if (myIndentLeft != 0.0f) {
                    para.setIndentationLeft(myIndentLeft);
                }
                if (myIndentRight != 0.0f) {
                    para.setIndentationRight(myIndentRight);
                }

                myList.add(para);
            } else {
                // Any type other than phrase or paragraph, for example chunk, stores the bare
                // Chunk.
                myList.add(chunk);
            }
        }

        return 0;
    }

    /**
     * A null or empty align falls back to myAlign. Alignment is set on the Image returned by the
     * PDFImage before it is stored.
     */
    public int textAddImage(PDFImage img, String align, boolean wrap) {

        Image image = img.getImage();

        if (align == null || align.equals("")) {
            align = myAlign;
        }
        image.setAlignment(getImageAlignment(align, wrap));
        myList.add(image);

        return 0;
    }

    /**
     * Maps an alignment name and the wrap flag to Image alignment bits; PDFDoc aligns barcode
     * images the same way.
     */
    static int getImageAlignment(String align, boolean wrap) {

        // An unrecognized or null name leaves the alignment bits at zero. For example, "top" with
        // wrap false returns 0, while "centre" with wrap true returns Image.MIDDLE |
        // Image.TEXTWRAP.
        int myAlignment = 0;

        if (align == null) {
            align = "";
        }

        if (align.equalsIgnoreCase("left")) {
            myAlignment = Image.LEFT;
        } else {
            if (align.equalsIgnoreCase("right")) {
                myAlignment = Image.RIGHT;
            } else {
                if (align.equalsIgnoreCase("center") || align.equalsIgnoreCase("centre")
                        || align.equalsIgnoreCase("middle")) {
                    myAlignment = Image.MIDDLE;
                }
            }
        }
        if (wrap) {
            myAlignment |= Image.TEXTWRAP;
        }
        return myAlignment;
    }

    /**
     * Accepts only right, middle or left (ignoring case). Anything else, including "center",
     * becomes "left". If both align and myAlign are empty, the result is also "left". Wrap is
     * passed through unchanged.
     */
    public int textAddBarCode(PDFBarCode barcode, String align, boolean wrap) {
        String myAlignment = "left";

        if (align == null || align.equals("")) {
            align = myAlign;
        }
        if (align != null && !align.equals("")) {
            if (align.equalsIgnoreCase("right")) {
                myAlignment = "right";
            } else {
                if (align.equalsIgnoreCase("middle")) {
                    myAlignment = "middle";
                } else {
                    if (align.equalsIgnoreCase("left")) {
                        myAlignment = "left";
                    }
                }
            }
        }

        barcode.setAlignment(myAlignment);
        barcode.setWrap(wrap);

        myList.add(barcode);

        return 0;
    }

    /**
     * Same alignment resolution as textAddBarCode. The result is set on the wrapped table before
     * the PDFTable itself is stored.
     */
    public int textAddTable(PDFTable table, String align) {

        String myAlignment = "left";

        if (align == null || align.equals("")) {
            align = myAlign;
        }
        if (align != null &&!align.equals("")) {
            if (align.equalsIgnoreCase("right")) {
                myAlignment = "right";
            } else {
                if (align.equalsIgnoreCase("middle")) {
                    myAlignment = "middle";
                } else {
                    if (align.equalsIgnoreCase("left")) {
                        myAlignment = "left";
                    }
                }
            }
        }

        table.getTable().setAlignment(myAlignment);
        myList.add(table);
        return 0;
    }

    /**
     * The nested object is kept by reference. Its contents are only expanded when getNestedText
     * recurses into it.
     */
    public int textAddText(PDFText text) {
        myList.add(text);
        return 0;
    }

    public void addChunk(Chunk chunk) {
        if (chunk != null) {
            myList.add(chunk);
        }
    }

    /**
     * Returns the live list, so callers that modify it change this object's content.
     */
    public ArrayList getText() {
        return myList;
    }

    public float getLeading() {
        return myLeading;
    }

    /**
     * Flattens this object's own list. See the overload for how each item type is handled.
     */
    public Phrase getNestedText(PdfContentByte cb) {
        return getNestedText(this, cb);
    }

    /**
     * this creates a Phrase that is comprised of all the items in the collection. This method will recurse into a nested
     * Text element. Chunks, Phrases, Paragraphs, Image elements and barcode elements are supported. A Table element
     * is skipped.
     *
     * @param pdftext
     * the Text element whose items are collected. Can be NULL.
     * @param cb
     * we need access to the identity matrix for the Barcode image, the PdfContentByte element. Can be NULL, in which
     * case barcodes are skipped.
     *
     * @return the combined Phrase, or NULL if there is no text collection
     */
    protected Phrase getNestedText(PDFText pdftext, PdfContentByte cb) {

        ArrayList textCollection = null;

        if (pdftext != null) {
            textCollection = pdftext.getText();
        }

        if (textCollection != null) {

            int count = textCollection.size();
            Phrase phrase = new Phrase("");
            Image image = null;
            Chunk chunk = null;
            Chunk space = new Chunk(" ");
            PDFBarCode barcode = null;

            PDFText txt;

            // Only a positive leading is applied. Zero or negative keeps the Phrase default.
            if (pdftext.getLeading() > 0) {
                phrase.setLeading(pdftext.getLeading());
            }

            for (int i = 0; i < count; i++) {
                Object obj = textCollection.get(i);
                // Bare chunks are appended without a trailing space, so consecutive chunks run
                // together. Every other item type is followed by the shared space chunk.
                if (obj instanceof Chunk) {
                    chunk = (Chunk) obj;
                    phrase.add(chunk);
                } else if (obj instanceof Phrase) {
                    // Only the chunks are copied. The source's leading, alignment and indentation
                    // do not carry into the combined phrase.
                    phrase.add(getPhraseFromChunks(((Phrase) obj).getChunks()));
                    phrase.add(space);
                } else if (obj instanceof Paragraph) {
                    phrase.add(getPhraseFromChunks(((Paragraph) obj).getChunks()));
                    phrase.add(space);
                } else if (obj instanceof Image) {
                    // The image is wrapped in a Chunk at offset 0,0 so it flows inline with the
                    // text.
                    image = Image.getInstance((Image) obj);
                    chunk = new Chunk(image, 0, 0);
                    phrase.add(chunk);
                    phrase.add(space);
                } else if (obj instanceof PDFBarCode) {
                    // The barcode image is drawn using cb. Without a content byte the barcode is
                    // left out entirely, including its following space.
                    if (cb != null) {
                        barcode = (PDFBarCode) obj;
                        image = barcode.getBarcode().createImageWithBarcode(cb, barcode.getBarcodeColor(),
                                barcode.getBarTextColor());
                        chunk = new Chunk(image, 0, 0);
                        phrase.add(chunk);
                        phrase.add(space);
                    }
                } else if (obj instanceof PDFTable) {
                    //Invalid !!!
                } else {
                    // Recursion uses the nested object's own list and leading. Deeply nested
                    // PDFText therefore produces nested Phrases.
                    if (obj instanceof PDFText) {
                        txt = (PDFText) obj;
                        Phrase nested = getNestedText(txt, cb);
                        if (nested != null) {
                            phrase.add(nested);
                            phrase.add(space);
                        }
                    }
                }

            }
            return phrase;
        }
        return null;
    }

    /**
     * Casts every list element to Chunk and skips null elements. A null list yields an empty
     * Phrase.
     */
    private Phrase getPhraseFromChunks(ArrayList chunks) {
        Phrase result = new Phrase("");
        Chunk chunk = null;
        int count = 0;
        if (chunks != null) {
            count = chunks.size();
        }

        for (int i = 0; i < count; i++) {
            chunk = (Chunk) chunks.get(i);
            if (chunk != null) {

                result.add(chunk);
            }
        }
        return result;
    }
}
