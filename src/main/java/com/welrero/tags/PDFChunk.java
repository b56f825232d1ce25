/*
 * Builds one iText Chunk from text plus optional font, colors, rise, link and hyphenation, keeps
 * it in myChunk, and lets later calls append text and read it back.
 */
package com.welrero.tags;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;

import java.awt.Color;

public class PDFChunk
{

	Chunk myChunk;

	public int CreateChunk(String value, Font f, Color textColor,
			Color backGroundColor, float textRise, String anchor,
			String localDestination, String goTo, String filePath,
			PDFHyphenator h)
	{
		if (value != null)
		{
			this.myChunk = new Chunk(value);
		}
		else
		{
			this.myChunk = new Chunk("");
		}

		if (f != null)
		{
			if (textColor != null)
			{
				// Sets the color on the caller's own Font object, so other users of that Font see
				// it too; textColor is ignored when no font is given.
				f.setColor(textColor);
			}
			this.myChunk.setFont(f);
		}
		if (backGroundColor != null)
		{
			this.myChunk.setBackground(backGroundColor);
		}
		if (textRise != 0)
		{
			this.myChunk.setTextRise(textRise);
		}

		// Links are chosen in order: a non-blank anchor wins, then goTo with a blank or null
		// filePath becomes a local jump, and otherwise goTo targets the file in filePath.
		if (anchor != null && anchor.trim().length() > 0)
		{
			this.myChunk.setAnchor(anchor);
		}
		else if (goTo != null && 
				(filePath == null || filePath.trim().length() <= 0))
		{
			this.myChunk.setLocalGoto(goTo);
		}
		else if (goTo != null && filePath != null
				&& filePath.trim().length() > 0)
		{
			this.myChunk.setRemoteGoto(filePath, goTo);
		}
		if (localDestination != null)
		{
			this.myChunk.setLocalDestination(localDestination);
		}
		if (h != null)
		{
			this.myChunk.setHyphenation(h.getHyphenator());
		}
		return 0;
	}

	/**
	 * Requires CreateChunk first, since myChunk starts null.
	 */
	public int textAddString(String value)
	{
		this.myChunk.append(value);
		return 0;
	}

	public Chunk getChunk()
	{
		return this.myChunk;
	}

}
