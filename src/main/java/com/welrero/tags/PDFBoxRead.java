package com.welrero.tags;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.exceptions.InvalidPasswordException;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.encryption.PDEncryptionDictionary;
import org.pdfbox.pdmodel.encryption.PDStandardEncryption;
import org.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.pdfbox.util.PDFTextStripper;

/**
 * Static helpers that read text and images from PDFs using PDFBox.
 */
public class PDFBoxRead
{

	/**
	 * Ends with a separator because callers join file names onto it by plain string concatenation.
	 */
	static String tempDir = 
			System.getProperty("java.io.tmpdir") + "/";

	/**
	 * Page numbers start at 1, and 0 means no bound. A firstPage with lastPage 0 reads that single
	 * page. On a load or read failure it returns null, and the document is always closed.
	 */
	public static String getText(String filename, int firstPage, int lastPage)
	{
		String strText = null;
		PDDocument document = null;

		if (filename == null)
			return null;
		try
		{
			document = PDDocument.load(filename);
			PDFTextStripper stripper = new PDFTextStripper();
			if (firstPage != 0)
				stripper.setStartPage(firstPage);
			if (firstPage != 0 && lastPage == 0)
				lastPage = firstPage;
			if (lastPage != 0)
				stripper.setEndPage(lastPage);
			strText = stripper.getText(document);
		}
		catch (IOException e)
		{
			System.out.println("PDF_Read->GetText:" + e.getMessage());
		}
		finally
		{
			try
			{
				if (document != null)
					document.close();
			}

			catch (IOException e)
			{
				System.out.println("doc.close() in PDF_Read->GetText:"
						+ e.getMessage());
			}
		}
		return strText;
	}

	/**
	 * An encrypted document is decrypted with the password, and an invalid password returns null.
	 * Extraction is refused when the standard handler forbids it and the owner password was not
	 * used; PDFBox does not recognise the owner password of a file that iText encrypted, so such a
	 * file is refused whatever the password. The document is closed on every path after loading.
	 */
	public static Map extractImage(String filename, byte[] password, int firstPage,
			int lastPage, String outdir) throws IOException
	{
		PDDocument document = null;

		if (filename == null)
			return null;
		try
		{
			document = PDDocument.load(filename);
		}
		catch (IOException e)
		{
			System.out.println("PDF_Read->GetImage:" + e.getMessage());
			return null;
		}
		try
		{
			if (!decrypt(document, password))
				return null;

			// Standard encryption without owner access must allow content extraction
			PDEncryptionDictionary encryption = document.getEncryptionDictionary();
			// PDFBox hands back a plain dictionary, so the standard handler's view is made from it.
			if (encryption != null
					&& PDStandardEncryption.FILTER_NAME.equals(encryption.getFilter())
					&& !document.wasDecryptedWithOwnerPassword()
					&& !new PDStandardEncryption(encryption.getCOSDictionary()).canExtractContent())
			{
				throw new IOException(
						"You do not have permission to extract images.");
			}

			// Lasso image results
			Map rv = new HashMap();

			// Iterate through pages; the image index runs across all pages
			Iterator iter = document.getDocumentCatalog().getAllPages().iterator();
			// imageIndex counts images across all pages, starting at 1, and is compared against
			// lastPage, not a page number.
			int imageIndex = 1;
			for (int pageIndex = 1; iter.hasNext(); pageIndex++)
			{
				PDPage page = (PDPage) iter.next();
				// With firstPage 0 every page is scanned. With a non-zero firstPage only the first
				// page at or after it is scanned before returning.
				if (pageIndex >= firstPage)
				{
					Map images = page.getResources().getImages();
					if (images != null)
					{
						Iterator imageIter = images.keySet().iterator(); 
						while (imageIter.hasNext())
						{
							String key = (String) imageIter.next();
							if (imageIndex >= lastPage)
							{
								PDXObjectImage image =
									(PDXObjectImage) images.get(key);
								String fileToWrite =
									getUniqueFileName(outdir, key, image
										.getSuffix());
								// write2file puts the suffix on itself
								image.write2file(fileToWrite.substring(0,
										fileToWrite.lastIndexOf('.')));
								rv.put(key + '.' + image.getSuffix(), fileToWrite);
								// A non-zero lastPage keeps only the first qualifying image on the
								// page.
								if (lastPage != 0)
								{
									break;
								}
							}
							imageIndex++;
						}
					}
					if (firstPage != 0)
					{
						return rv;
					}
				}
			}
			return rv;
		}
		finally
		{
			document.close();
		}
	}

	/**
	 * firstPage and lastPage are 1-based and inclusive. For example, first=1 and last=3 renders
	 * pages 1 to 3, while last=-1 renders to the end. Each page is written as
	 * basefile+(pageNumber)+'.'+type. An invalid password returns null.
	 */
	public static Map saveAsImage(String pdfFilename, 
							File outfile, 
							byte[] password, 
							int firstPage, 
							int lastPage,
							String basefile) throws IOException
	{

		final String defaultImageFormat = "jpg";
		PDDocument doc = null;
		Map rv = new HashMap();
		try
		{
			doc = PDDocument.load(pdfFilename);

			if (!decrypt(doc, password))
				return null;
			String fileType = defaultImageFormat;
			File outfileDir = null;
			if (outfile == null)
			{
				// No output directory - store in tempdir.
				outfileDir = new File(tempDir);
			}
			else if (outfile.isDirectory())
			{ // Output directory.
				// Store in specified directory.
				outfileDir = outfile;
			}
			else
			{
				// Base filename targeted.
				outfileDir = outfile.getParentFile();
				// Get type from output files suffix.
				int dotIndex = outfile.getName().lastIndexOf('.');
				if (dotIndex == -1)
				{
					// No suffix, so use default.
					new File(outfile.getAbsolutePath() + ".jpg");
				}
				else
				{
					fileType = outfile.getName().substring(dotIndex + 1);
				}
				if (basefile == null)
				{ // Basefile unspecified.
					int idx = (dotIndex > -1) ? dotIndex : outfile.getName()
							.length();
					basefile = outfile.getName().substring(0, idx);
				}
			}
			if (basefile == null)
			{ // Autoname basefile, in tempdir or the output directory.
				basefile = "pdf";
			}

			boolean saved = false;
			ImageWriter writer = null;
			Iterator iterator = null;
			List pages = doc.getDocumentCatalog().getAllPages();
			if (lastPage == -1)
			{
				lastPage = pages.size();
			}
			// Each page looks for a writer of its own.
			for (int page = firstPage - 1; page < lastPage
					&& page < pages.size(); page++)
			{
				ImageOutputStream output = null;
				saved = false;
				iterator = null;
				try
				{
					PDPage pdPage = (PDPage) pages.get(page);
					BufferedImage bim = pdPage.convertToImage();
					File outputfile =
							new File(outfileDir, basefile + (page + 1) + '.'
									+ fileType);
					output = ImageIO.createImageOutputStream(outputfile);
					if (iterator == null)
					{
						iterator = ImageIO
								.getImageWritersBySuffix(fileType);
					}
					while (iterator.hasNext() && !saved)
					{
						try
						{
							writer = (ImageWriter) iterator.next();
							ImageWriteParam writeParam =
									writer.getDefaultWriteParam();
							if (writeParam.canWriteCompressed())
							{
								writeParam
										.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
								// A quality of 1 requests the least compression the writer
								// supports.
								writeParam.setCompressionQuality(1);
							}
							writer.setOutput(output);
							writer.write(null, new IIOImage(bim, null, null),
									writeParam);
							saved = true;
							rv.put("outfile", outputfile);
						}
						catch (IIOException ioe)
						{
						}
						finally
						{
							writer.dispose();
						}
					}
					if (!saved)
					{
						throw new RuntimeException(
								"Error: no writer found for image type '"
										+ fileType + "'");
					}
				}
				finally
				{
					if (output != null)
					{
						output.flush();
						output.close();
					}
				}
			}
		}
		finally
		{
			if (doc != null)
			{
				doc.close();
			}
		}
		return rv;
	}

	// utility
	/**
	 * Decrypts an encrypted document. An invalid password, which PDFBox reports as either
	 * exception, prints a message and returns false.
	 */
	private static boolean decrypt(PDDocument doc, byte[] password) throws IOException
	{
		if (doc.isEncrypted())
		{
			try
			{
				doc.decrypt(new String(password));
			}
			catch (InvalidPasswordException | CryptographyException e)
			{
				System.err.println(
						"Error: The document is encrypted.");
				return false;
			}
		}
		return true;
	}

	private static String getUniqueFileName(String outdir, String key,
			String suffix)
	{
		// Path separators in the key are replaced so the name stays inside outdir. A "-N" counter
		// is added until the name is unused, for example img.jpg, then img-1.jpg, then img-2.jpg.
		File rv = null; 
		int counter = 0; 
		if (outdir == null)
		{ 
			outdir = tempDir;
		}
		key = key.replace('/', '_').replace('\\', '_');
		rv = new File(outdir + key + "." + suffix);
		while (rv == null || rv.exists())
		{
			counter++;
			rv = new File(outdir + key + "-" + counter + "." + suffix);
		}
		return rv.getAbsolutePath();
	}
}
