/*
 * Builds an iText Table from attribute strings such as spans, alignments and border widths. insert
 * adds strings and images as cells at once. PDFTable, PDFBarCode and PDFText objects are stored in
 * myList with their cell attributes and become cells only when getNestedTable runs with a
 * PdfContentByte, recursing into nested tables. setCellProperties turns the attribute strings into
 * Cell settings on both paths. CreateTable must run first because it creates myTable and myList.
 * CreateTable, insert and remove return 0 on success and 1 on failure.
 */
package com.welrero.tags;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

public class PDFTable {
	public		Table 		myTable;
	/**
	 * Holds ObjectCellPair entries in insertion order until getNestedTable turns them into cells.
	 */
	private 	ArrayList 	myList;

	/**
	 * A value of -1 for tableWidth or borderThickness, and null for widths or colours, keeps the
	 * Table's default. If any setting throws, 1 is returned before myList is created.
	 */
	public int CreateTable(int cols, int rows, int cellSpacing, int cellPadding, int tableWidth, float borderThickness,
											float[] widths, Color colorBorder, Color colorBG, String widthType){
		try	{
				// rows is only the starting row count, since the Table grows as cells are added.
				myTable = new Table(cols, rows);

				myTable.setPadding(cellPadding);
				myTable.setSpacing(cellSpacing);
				if (tableWidth != -1)
					myTable.setWidth(tableWidth);
				if (borderThickness != -1)
					myTable.setBorderWidth(borderThickness);

				if (widths != null)
					myTable.setWidths(widths);

				if (colorBorder != null)
					this.setTableBorderColor(colorBorder);
				if (colorBG != null)
					this.setBackGroundColor(colorBG);

    		// Gaps left by positioned or spanned cells are filled with empty cells.
    		myTable.setAutoFillEmptyCells(true);
    		// Create the holding arrayList of nested objects
    		myList = new ArrayList();

		}
		catch(DocumentException de)
		{
				System.err.println(de.getMessage());
				return 1;
		}
		return 0;
	}

	public int setTableBorderWidth(float borderThickness){
		myTable.setBorderWidth(borderThickness);
		return 0;
	}

	public int setTableBorderColor(Color bordercolor){
		myTable.setBorderColor(bordercolor);
		return 0;
	}

	public int setBackGroundColor(Color background){
		myTable.setBackgroundColor(background);
		return 0;
	}

	public int setTablePadding(float padding){
		myTable.setPadding(padding);
		return 0;
	}

	public int setTableSpacing(float space){
		myTable.setSpacing(space);
		return 0;
	}

	public int setTableAlignment(int alignment){
		myTable.setAlignment(alignment);
		return 0;
	}

	public float getTableBorderWidth(){
		return myTable.borderWidth();
	}

	/**
	 * Returns six lowercase hex digits, or null when no border colour is set.
	 */
	public String getTableBorderColor(){
		Color col = myTable.borderColor();
		if(col!= null)
			return toHexString(col);
		else
			return null;
	}

	public float getTablePadding(){
		return myTable.cellpadding() ;
	}

	public int getTableSpacing(){
		// Fractional spacing is truncated, so 2.7 becomes 2.
		return (int)myTable.cellspacing();
	}
	public int getTableAlignment(){
		return myTable.alignment();
	}

	public int getTableColoumnCount(){
		return myTable.columns();
	}

	public int getTableRowCount(){
		return myTable.size();
	}

	public String getTableAbsWidth(){
		return myTable.absWidth();
	}


	/**
	 * colNo and rowNo are zero-based positions as strings, or null to place the cell at the next
	 * free spot. ver and hor carry the vertical and horizontal alignment words passed to
	 * setCellProperties.
	 */
	public int insert(Object obj, String colNo, String rowNo,
							String colSpan, String rowSpan,String header, String noWrap,
							String vAlign, String valign2,String ver,String hor, Color bColor, String bWidth){

			try
			{
				// These cells need either the PdfContentByte that getNestedTable receives
				// (barcodes and text) or a recursive build of the nested table, so only their
				// attributes are stored now.
				if(obj instanceof PDFTable || obj instanceof PDFBarCode || obj instanceof PDFText){
				  // keep the object with its cell properties; the cell is built later in getNestedTable
					HashMap hm = new HashMap();
					hm.put("colNo",colNo);
					hm.put("rowNo",rowNo);
					hm.put("header",header);
					hm.put("noWrap",noWrap);
					hm.put("colSpan",colSpan);
					hm.put("rowSpan",rowSpan);
					hm.put("vAlign",ver);
					hm.put("hAlign",hor);
					hm.put("bColor",bColor);
					hm.put("bWidth",bWidth);
					ObjectCellPair objCellPair = new ObjectCellPair(obj,hm);
					myList.add(objCellPair);
					return 0;
				}
				Cell cellTemp = null;
		    if(obj instanceof java.lang.String){
		      cellTemp = new Cell((String)obj);
		      this.setCellProperties(cellTemp,header,noWrap,colSpan,rowSpan,ver,hor,bColor,bWidth);
		    }

		   else if(obj	instanceof PDFImage){
		    		PDFImage pdfImg = (PDFImage)obj;
		    		Image image = pdfImg.getImage();
		    		Chunk chk = new Chunk(image,0,0);
		    		Phrase phrase = new Phrase(chk);

				    cellTemp = new Cell(phrase);
				    this.setCellProperties(cellTemp,header,noWrap,colSpan,rowSpan,ver,hor,bColor,bWidth);
				  }
				// For String and PDFImage cells, colNo and rowNo are parsed, so a non-numeric
				// value fails here and returns 1. Any other object type leaves cellTemp null.
				if(colNo!=null && rowNo!=null){
					int colNumber = Integer.parseInt(colNo);
					int rowNumber = Integer.parseInt(rowNo);
					// Table.addCell takes the row before the column, the reverse of this method's
					// parameter order.
					myTable.addCell(cellTemp, rowNumber, colNumber);
				}
				else myTable.addCell(cellTemp);
		  }
	   catch(Exception e)	{
	   	e.printStackTrace();
	   	return 1;
	   }
		return 0;
	}

	// Main purpose of this method is to give the cell, its special properties.
	public int setCellProperties(Cell cellTemp,String header,String noWrap ,String colSpan,String rowSpan,String ver,String hor,Color bColor, String bWidth){
		// A null cell is left alone and still reports success.
		if(cellTemp==null)
			return 0;
		//setting the defaults
		cellTemp.setUseAscender(true);
		cellTemp.setUseDescender(true);
		cellTemp.setUseBorderPadding(true);

		boolean b;
		if(header!=null){
			// Any value other than "true" in any letter case turns the header flag off.
			b= header.equalsIgnoreCase("true");
			cellTemp.setHeader(b);
		}
		if(noWrap!=null){
			b= noWrap.equalsIgnoreCase("true");
			if(b)// only set when true; otherwise the cell keeps its default
				cellTemp.setNoWrap(b);
		}
		// A non-numeric span throws NumberFormatException. insert catches it and returns 1, but
		// getNestedTable catches only BadElementException, so there it propagates.
		if(colSpan!=null)
			cellTemp.setColspan(Integer.parseInt(colSpan));
		if(rowSpan!=null)
			cellTemp.setRowspan(Integer.parseInt(rowSpan));

		// "center" and "middle" mean the same, and an unrecognised word leaves the alignment
		// unchanged.
		if(ver!=null){
		    if(ver.equalsIgnoreCase("top"))			   	cellTemp.setVerticalAlignment(Cell.ALIGN_TOP);
			  else if(ver.equalsIgnoreCase("center") || ver.equalsIgnoreCase("middle"))   cellTemp.setVerticalAlignment(Cell.ALIGN_MIDDLE);
			  else if(ver.equalsIgnoreCase("bottom"))   	cellTemp.setVerticalAlignment(Cell.ALIGN_BOTTOM);
			  else if(ver.equalsIgnoreCase("baseline")) 	cellTemp.setVerticalAlignment(Cell.ALIGN_BASELINE);
		}
		if(hor!=null){
	        if(hor.equalsIgnoreCase("left"))				  cellTemp.setHorizontalAlignment(Cell.ALIGN_LEFT);
			  else if(hor.equalsIgnoreCase("center") ||
			  							hor.equalsIgnoreCase("middle"))   cellTemp.setHorizontalAlignment(Cell.ALIGN_CENTER);
			  else if(hor.equalsIgnoreCase("right"))				  cellTemp.setHorizontalAlignment(Cell.ALIGN_RIGHT);
			  else if(hor.equalsIgnoreCase("justified"))		  cellTemp.setHorizontalAlignment(Cell.ALIGN_JUSTIFIED);
			  else if(hor.equalsIgnoreCase("justified_all"))	cellTemp.setHorizontalAlignment(Cell.ALIGN_JUSTIFIED_ALL);
		}

		if(bColor!=null)
			cellTemp.setBorderColor(bColor);

		// A missing width sets the border to 0, so cells show a border only when bWidth is given,
		// for example "1.5".
		if(bWidth!=null)
			cellTemp.setBorderWidth(Float.parseFloat(bWidth));
		else cellTemp.setBorderWidth(0);

		return 0;
	}

    public Object getTableElement(int rowNo, int colNo)
    {
        return myTable.getElement(rowNo, colNo);
    }

	/**
	 * rowNum -1 deletes column colNum, and colNum -1 deletes row rowNum. Any other pair returns 1
	 * without changing the table.
	 */
	public int remove(int rowNum, int colNum){
		try
		{
			if(rowNum ==-1){
				myTable.deleteColumn(colNum);
			}
			else if(colNum	==	-1)
			{
				myTable.deleteRow(rowNum);
			}
			else
				return 1;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return 1;
		}
		return 0;
	}

	public String toHexString(Color color)
	{
		// Pads each channel to two digits. For example, red 10, green 255, blue 0 gives "0a", "ff"
		// and "00", so the result is "0aff00".
		String s1 = Integer.toHexString(color.getRed());
		String s2 = Integer.toHexString(color.getGreen());
		String s3 = Integer.toHexString(color.getBlue());
		if(s1.length()!=2)
			s1 = "0"+s1;
		if(s2.length()!=2)
			s2 = "0"+s2;
		if(s3.length()!=2)
			s3="0"+s3;
		return s1+s2+s3;

	}

	public Table getTable(){
		return myTable;
	}

	/**
	 * Returns the live list, so changes by the caller affect what getNestedTable adds.
	 */
	public ArrayList tableContentList(){
		return myList;
	}


	// Adds the stored nested objects as cells to this table and returns it
	protected Table getNestedTable(PdfContentByte cb){
		try	{
	    		// The list is not cleared, so each call adds its stored entries to the table
	    		// again.
	    		Table nestedTable = this.getTable();
	    		if(nestedTable==null)
	    			return null;
    			ArrayList list = this.tableContentList();
    			if(list == null)
    				return nestedTable;
    			Object tempObj = null;
	    		int size = list.size();
	    		if(size != 0)
		    	{
		    		for (int counter=0;counter<size;counter++)
		    		{
			 	 			ObjectCellPair objCellPair = (ObjectCellPair)list.get(counter);
							// A null entry ends the loop early, and the entries after it are not
							// added.
							if(objCellPair == null)
								return nestedTable;
							tempObj = objCellPair.getObject();
	 	  				HashMap cell = objCellPair.getCell();
	 	  				Cell c = null;
							if(tempObj instanceof PDFBarCode){
							   // Without a content byte the barcode image cannot be drawn, so the
							   // entry is skipped.
							   if (cb != null)
							   {
								PDFBarCode pdfbc = (PDFBarCode)tempObj;
								Image barcodeImage = pdfbc.getBarcode().createImageWithBarcode(cb, pdfbc.getBarcodeColor(), pdfbc.getBarTextColor());
								Chunk chk = new Chunk(barcodeImage, 0,0);
				    			Phrase phrase = new Phrase(chk);
								c = new Cell(phrase);
								this.setCellProperties(c,(String)cell.get("header"),(String)cell.get("noWrap"),(String)cell.get("colSpan"),
			        																(String)cell.get("rowSpan"),(String)cell.get("vAlign"),(String)cell.get("hAlign"),
			        																(Color)cell.get("bColor"),(String)cell.get("bWidth"));
					        	  String colNo = (String)cell.get("colNo");
					        	  String rowNo = (String)cell.get("rowNo");
					        	  int colNumber=0;
					        	  int rowNumber=0;
					        	  if(colNo!=null && rowNo !=null)
								  {
										colNumber=Integer.parseInt(colNo);
										rowNumber=Integer.parseInt(rowNo);
										// Row first, then column, as in insert.
										nestedTable.addCell(c, rowNumber, colNumber);
								  }
							      else nestedTable.addCell(c);
							      }
						   }
						  else if(tempObj instanceof PDFText){
						    PDFText pdfText = (PDFText)tempObj;
						    Phrase p = pdfText.getNestedText(cb);
						    c = new Cell(p);
						    this.setCellProperties(c,(String)cell.get("header"),(String)cell.get("noWrap"),(String)cell.get("colSpan"),
		        																(String)cell.get("rowSpan"),(String)cell.get("vAlign"),(String)cell.get("hAlign"),
		        																(Color)cell.get("bColor"),(String)cell.get("bWidth"));
				        	String colNo = (String)cell.get("colNo");
				        	String rowNo = (String)cell.get("rowNo");
				        	int colNumber=0;
				        	int rowNumber=0;
				        	if(colNo!=null && rowNo !=null){
									colNumber=Integer.parseInt(colNo);
									rowNumber=Integer.parseInt(rowNo);
									nestedTable.addCell(c, rowNumber, colNumber);
							    }
						      else nestedTable.addCell(c);
						  }
						  else if(tempObj instanceof PDFTable){
							  PDFTable pdfTab = (PDFTable)tempObj;
							  // Builds the child's own deferred cells first. A child without a
							  // table is skipped and the loop goes on.
							  Table t = pdfTab.getNestedTable(cb);
							  if(t == null)
									continue;
							  c = new Cell(t);
							  this.setCellProperties(c,(String)cell.get("header"),(String)cell.get("noWrap"),(String)cell.get("colSpan"),
		        																(String)cell.get("rowSpan"),(String)cell.get("vAlign"),(String)cell.get("hAlign"),
		        																(Color)cell.get("bColor"),(String)cell.get("bWidth"));
				        	String colNo = (String)cell.get("colNo");
				        	String rowNo = (String)cell.get("rowNo");
				        	int colNumber=0;
				        	int rowNumber=0;
				        	if(colNo!=null && rowNo !=null){
									colNumber=Integer.parseInt(colNo);
									rowNumber=Integer.parseInt(rowNo);
									nestedTable.addCell(c, rowNumber, colNumber);
							    }
							 else nestedTable.addCell(c);
						  }
						}
	  		}
			return (nestedTable);	/* all stuffs are added to this table */

		}catch(BadElementException bd){
			// A cell that cannot be built gives null, although cells added before it stay in the
			// table.
			bd.printStackTrace();
			return null;
		}
	}
}
