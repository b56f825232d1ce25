/*
 * Wraps one iText Phrase, built by CreatePhrase, and lets callers append strings, chunks and other
 * phrases to it. CreatePhrase must run first, because every add method and getPhrase uses the held
 * phrase.
 */
package com.welrero.tags;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;

import java.awt.Color;

public class PDFPhrase{
	
	Phrase 		myPhrase;
	
	public int CreatePhrase(String textString, Font myFont, Color colorFont, float leading){
		
if(myFont!=null){
			
			// Sets the colour on the caller's Font object itself, so anything else using that font
			// gets the colour too.
			if (colorFont !=null)
				myFont.setColor(colorFont);
			
			if (textString != null)
				myPhrase = new Phrase(textString,myFont);
			else 
				myPhrase = new Phrase("",myFont);
		}
		else {
			if (textString != null)
				myPhrase = new Phrase(textString);
			else 
				myPhrase = new Phrase("");
		}
        
        // A leading of 0 keeps the Phrase's default leading.
        if (leading != 0)
        	myPhrase.setLeading(leading);
		
		return 0;
	}
		
	public int textAddString(String text){
		myPhrase.add(new Chunk(text));
		return 0;
	}
	
	public int textAddChunk(PDFChunk addChunk){
		myPhrase.add(addChunk.getChunk());
		return 0;
	}
	
	public int textAddPhrase(PDFPhrase addPhrase){
		myPhrase.add(addPhrase.getPhrase());
		return 0;
	}
	
	public Phrase getPhrase(){
		return myPhrase;
	}

	
}
