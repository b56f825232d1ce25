/*
 * Opens a PDF and lets callers read and change its form fields, JavaScript and FDF data, then save
 * it, optionally encrypted. Changes go to a PdfStamper that writes into an in-memory buffer. flush
 * closes that stamper and parses the buffer as a new PdfReader, so later reads and edits start
 * from the updated document. Methods that go through getCurrentReader flush first, while
 * getAcroFields reads from a pending stamper when there is one. CreatePDFRead must be called
 * before anything else, since every path uses myReader.
 */
package com.welrero.tags;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.FdfReader;
import com.lowagie.text.pdf.FdfWriter;
import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class PDFRead {
	/**
	 * Current document, replaced by each successful flush.
	 */
	PdfReader 				myReader = null;
	/**
	 * Non-null only while there are unflushed changes.
	 */
	PdfStamper 				myStamper = null;

	/**
	 * Receives the stamper's output. It is created with the stamper and cleared with it.
	 */
	ByteArrayOutputStream 	myData = null;

    protected String 		myFileName = null;
    protected byte[]    	myPassword = null;

    /**
     * Failure to open or parse the file propagates as IOException. On success the name and
     * password are kept for the getters.
     */
    public int CreatePDFRead(String fileName, byte[] password) throws IOException{
        myReader = new PdfReader(fileName, password);
        if (myReader == null)
        	return 1;
        this.myFileName = fileName;
        this.myPassword = password;
        return 0;
    }

    public String getFileName(){
        return myFileName;
    }

    public byte[] getPassword(){
        return myPassword;
    }

    public int getCount(){
    	return this.getCurrentReader().getNumberOfPages();
     }

    /**
     * Reads myReader without flushing, so edits still held in the stamper are not reflected here.
     */
    public Rectangle getPageSize(int pageNo){
    	return myReader.getPageSize(pageNo);
    }

    public int getPageRotation(int pageNo){
    	return myReader.getPageRotation(pageNo);
    }

    public PdfReader getCurrentReader(){
    	// we have to flush the stamper in memory to the PdfReader to get the
    	// intermediate current state.  Note that if two calls are made of
    	// the same modified PdfRead data, the second call will assume no change
    	// and return the cached value from the first call.
    	flush();
    	return myReader;
    }

    // Create a stamper w/o any crypting.
    protected PdfStamper getStamper(){
    	// One stamper is shared by every edit until the next flush. If creation fails, the
    	// exception is printed and null is returned, which callers turn into "Could not create
    	// PdfStamper".
    	if (myStamper == null){
    		try {
    			myData = new ByteArrayOutputStream(1024);
    			myStamper = new PdfStamper(myReader, myData);
    		} catch(DocumentException de){
    			de.printStackTrace();
    		} catch(IOException ioe){
    			ioe.printStackTrace();
    		}
    	}
    	
    	return myStamper;
    }

    protected boolean isModified(){
    	// myStamper == null because once it's flushed it's set back to null
    	return (myStamper != null);
    }

    /**
     * Prefers the stamper's fields so that values set but not yet flushed are visible to readers.
     */
    protected AcroFields getAcroFields(){
    	if (myStamper != null)
    		return myStamper.getAcroFields();
    	else
    		return myReader.getAcroFields();
    }

    /**
     * Returns true when there was nothing to flush or the new reader was built. If closing or
     * re-parsing fails it returns false and keeps the old reader, stamper and buffer.
     */
    protected boolean flush(){
    	if (myStamper != null){
    		PdfReader newReader = null;
        	try {
        		// The buffer holds a complete PDF only after the stamper is closed, so toByteArray
        		// must come after close.
        		myStamper.close();
    			newReader = new PdfReader(myData.toByteArray());
        		myData.close();
    		} catch(DocumentException de){
    			de.printStackTrace();
    		} catch(IOException ioe){
    			ioe.printStackTrace();
    		}
    		if (newReader != null){
    			myReader = newReader;
    			myData = null;
    			myStamper = null;
    		}
    		return (newReader != null);
    	}
    	
    	return true;
    }

    public String getAcroFieldValue(String name){
		AcroFields form = getAcroFields();
        if (form != null){
            return form.getField(name);
        }
		return null;
    }

    /**
     * Returns null on success or the exception message. The value lives in the stamper until the
     * next flush.
     */
    public String setAcroFieldValue(String name, String value, String exportValue){
		String errMsg = null;
		PdfStamper writer = getStamper();
		if (writer == null)
			return "Could not create PdfStamper";
		AcroFields form = writer.getAcroFields();
        try {
        	if (exportValue != null)
        		form.setField(name, value, exportValue);
        	else
        		form.setField(name, value);
        } catch(DocumentException de){
        	de.printStackTrace();
        	errMsg = de.getMessage();
        } catch(IOException ioe){
        	ioe.printStackTrace();
        	errMsg = ioe.getMessage();
        }
		return errMsg;
    }
        
	public String getAcroFieldType(String name){
		AcroFields form = getAcroFields();
        if (form != null){
        	int	type = form.getFieldType(name);
        	// Maps iText's field type constants to names. FIELD_TYPE_NONE and any value not listed
        	// fall through to null.
        	switch(type){
        		case AcroFields.FIELD_TYPE_CHECKBOX:
        			return "CHECKBOX";
        		case AcroFields.FIELD_TYPE_COMBO:
        			return "COMBOBOX";
        		case AcroFields.FIELD_TYPE_LIST:
        			return "LIST";
        		case AcroFields.FIELD_TYPE_NONE:
        			// Unused so return NULL
        			break;
        		case AcroFields.FIELD_TYPE_PUSHBUTTON:
        			return "PUSHBUTTON";
        		case AcroFields.FIELD_TYPE_RADIOBUTTON:
        			return "RADIOBUTTON";
        		case AcroFields.FIELD_TYPE_SIGNATURE:
        			return "SIGNATURE";
        		case AcroFields.FIELD_TYPE_TEXT:
        			return "TEXT";
        	}
        }
		return null;
    }
					
    public float[] getAcroFieldPosition(String name){
        AcroFields form = getAcroFields();
        if (form != null){
            // Holds five floats per widget of the field: page, then the lower-left and upper-right
            // corner coordinates.
            return form.getFieldPositions(name);
        }
        return null;
    }

    public Object[] getAcroFieldNames(){
        AcroFields form = getAcroFields();
        if (form != null){
            HashMap fieldMap = form.getFields();
            // The key order comes from a HashMap and is unspecified.
            return fieldMap.keySet().toArray();
        }
        return null;
    }
	
	public String getJavaScript(){
		try	{
			// Goes through getCurrentReader, so pending edits are flushed first. An IOException
			// yields null.
			return getCurrentReader().getJavaScript();
		} catch(IOException ioe){
			return null;
		}
	}

	/**
	 * The script is queued on the stamper and becomes part of the document on the next flush.
	 * Returns null on success.
	 */
	public String addJavaScript(String js){
		String errMsg = null;
		PdfStamper writer = getStamper();
		if (writer == null)
			return "Could not create PdfStamper";
		else
			writer.addJavaScript(js);
		return errMsg;
	}

    public HashMap getInfo(){
		// Reads the last flushed reader without flushing.
		return myReader.getInfo();
    }

    /**
     * Exports the current field values, including unflushed ones, as FDF. Bytes come back only
     * when fileName is null or empty. When a file is written, the result is null, as it is on an
     * IOException.
     */
    public byte[] getFormAsFDF(String fileName){
    	byte[] fdfData = null;
    	FdfWriter fdfWrite;
		AcroFields form = getAcroFields();
        if (form != null){
        	fdfWrite = new FdfWriter();
        	form.exportAsFdf(fdfWrite);
        	try {
        		OutputStream os = null;
        		if (fileName != null && fileName.length() > 0)
       				os = new FileOutputStream(fileName);
        		else
        			os = new ByteArrayOutputStream();

        		if (os != null)
        			fdfWrite.writeTo(os);

        		if (os instanceof ByteArrayOutputStream){
        			fdfData = ((ByteArrayOutputStream)os).toByteArray();
        		}
        	} catch(IOException ioe){
        		ioe.printStackTrace();
        	}
        }
        return fdfData;
    }

    /**
     * A non-empty file name takes priority over fdfData. With neither, nothing is read or changed
     * and null is returned. asFields copies field values from the FDF. asBookMarks calls
     * addComments, which adds its annotations. Returns null on success, otherwise the last error
     * message.
     */
    public String setFormFromFDF(String fileName, byte[] fdfData, boolean asFields, boolean asBookMarks){
    	String errMsg = null;
    	FdfReader fdfRead = null;
    	PdfStamper writer = null;
    	try {
            if (fileName != null && fileName.length() > 0)
                fdfRead = new FdfReader(fileName);
            else if (fdfData != null && fdfData.length > 0)
            	fdfRead = new FdfReader(fdfData);
    	} catch(IOException ioe){
    	    ioe.printStackTrace();
    	    errMsg = ioe.getMessage();
    	}

        if (fdfRead != null){
        	try {
        		writer = getStamper();
        		if (writer != null){
        			if (asFields)
        				writer.getAcroFields().setFields(fdfRead);
        			if (asBookMarks)
        				writer.addComments(fdfRead);
        		}
        		else {
        			errMsg = "Could not create PdfStamper";
        		}
        	} catch(DocumentException de){
        		de.printStackTrace();
        		errMsg = de.getMessage();
        	} catch(IOException ioe){
        		ioe.printStackTrace();
        		errMsg = ioe.getMessage();
        	}
        }
        return errMsg;
    }

    /**
     * Flushes first, so the selection applies to the document including earlier edits.
     */
    public void setPageRange(String range){
        getCurrentReader().selectPages(range);
    }

    /**
     * Returns null on success or an error message. Encryption is used when strength128Bits is true
     * or any password or permissions string is given. For example, all nulls with false writes a
     * plain copy through a new stamper.
     */
    public String save(String fileName, byte[] userpassword,
    		byte[] ownerpassword, String permissions, boolean strength128Bits){
    	FileOutputStream fOut = null;
    	String errMsg = null;
        boolean mustEncrypt = true;
        if (!strength128Bits &&
        	userpassword==null && ownerpassword==null &&
        	permissions==null)
        	mustEncrypt = false;

       	// Converts the permissions string into the int that PdfEncryptor.encrypt takes.
       	int accessPermissions = PDFDoc.parsePermissionsList(permissions);

       	// Checked before the output file is opened, so a rejected call creates no file.
       	if (!strength128Bits &&
       		PDFDoc.requireStrongEncryption(accessPermissions))
       		return "Specified permissions only available for documents using strong (128-bit) encryption.";

    	try {
   	   		// Opening the stream creates or truncates the target file before anything is written.
   	   		fOut = new FileOutputStream(fileName);
   		   	if (mustEncrypt){
   	   	   	   	// getCurrentReader flushes pending edits, so they are included in the saved file.
   	   	   	   	PdfEncryptor.encrypt(getCurrentReader(), fOut, userpassword, ownerpassword, accessPermissions, strength128Bits);
   	   	   	}
   	   	   	else {
	   	   	   	PdfStamper writer = new PdfStamper(getCurrentReader(), fOut);
	   	   	   	if (writer == null)
	   	   	   		errMsg = "Could not create PdfStamper";
	   	   	   	else
	   	   	   		writer.close();
   	   	   	}
   			fOut.close();
	    } catch(DocumentException de){
	    	de.printStackTrace();
			errMsg = de.getMessage();
		} catch(IOException ioe){
			ioe.printStackTrace();
			errMsg = ioe.getMessage();
		} finally {
			// A second close after the normal close in the try block is harmless for a
			// FileOutputStream.
			try {
				if (fOut != null)
					fOut.close();
			} catch(IOException ioe){
			}
		}

		return errMsg;
    }
}
