package com.fenvivel.moreiconswidget.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.ConfigInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class to handle Zip files.
 *
 */
public class ZipHandler
{
	public static final AndLogger log = new AndLogger("MIW - ZipHandler").setLoggingEnabled(false);
	InputStream inputStream = null;

	public void open(File file)
	{
	  log.i("# in open");
		try
		{
			inputStream = new FileInputStream(file);
		}
		catch(IOException ioe)
		{
			log.e("Error: Problem opening file " + file.getName(), ioe);
		}
	}

	/**
	 * Reads the XML entry in the zip file and parses it.
	 *  
	 * @param file The zip file to read
	 * @param filename Name of the XML entry inside the zip file
	 * @return List<ConfigInfo> All of the ConfigInfo objects found in the file
	 */
	public List<ConfigInfo> readXml(File file, String filename)
	{
	  log.i("# in readXml - filename " + filename);
		List<ConfigInfo> configInfos = null;
		InputStream inputStream = null;
		
		try
		{
			inputStream = new FileInputStream(file);
		}
		catch(IOException ioe)
		{
			log.e("Error: Problem opening file " + file.getName(), ioe);
			return null;
		}
		
		try
		{
			// Reads from a ZipInputStream return only the current entry's bytes, so the parser
			// sees just the matched file and stops at its end.
			ZipInputStream zis = new ZipInputStream(inputStream);
			ZipEntry ze = zis.getNextEntry();

			while (ze != null)
			{
				// Exact, case-sensitive match. The first matching entry is parsed and returned;
				// null means no such entry or a read error.
				if(ze.getName().compareTo(filename) == 0)
				{
					log.i("Going to read xml from file " + filename);
					XMLUtils xmlUtils = new XMLUtils();
					configInfos = xmlUtils.parseXml(zis);
					return configInfos;
				}
				
				// closeEntry skips any unread bytes so getNextEntry starts at the next entry
				// header.
				zis.closeEntry();
        ze = zis.getNextEntry();
			}

			zis.close();
			inputStream.close();
		}
		catch(IOException ioe)
		{
		  log.e("Error: Problem reading xml from file", ioe);
		}
		finally
		{
			closeStream(inputStream);
		}

		return null;
	}
	
	/**
	 * Reads all the Bitmap entries in the zip file.
	 * 
	 * @param file The zip file to read
	 * @return Map of entry name to decoded bitmap, or null if there is none
	 */
	public Map<String, Bitmap> readBitmaps(File file)
	{
	  log.i("# in readBitmaps");
		// Created on the first .bmp entry, so null means the zip holds no images.
		Map<String, Bitmap> bitmaps = null;
		InputStream inputStream = null;
		
		try
		{
			inputStream = new FileInputStream(file);
		}
		catch(IOException ioe)
		{
			log.e("Error: Problem opening file", ioe);
			return null;
		}
		
		try
		{
			ZipInputStream zis = new ZipInputStream(inputStream);

			ZipEntry ze = zis.getNextEntry();

			while (ze != null)
			{
				if(ze.getName().endsWith(".bmp"))
				{
					log.i("Going to read bitmap " + ze.getName());
					// decodeStream returns null for data it cannot decode, so map values may be
					// null.
					Bitmap bitmap = BitmapFactory.decodeStream(zis);
					
					if(bitmaps == null)
						bitmaps = new HashMap<String, Bitmap>();

					// Keys keep the .bmp suffix, matching the iconImage text in the XML.
					bitmaps.put(ze.getName(), bitmap);
				}
				
				zis.closeEntry();
				ze = zis.getNextEntry();
			}

			zis.close();
			inputStream.close();
		}
		catch(IOException e)
		{
		  // Images read before the error are still returned.
		  log.e("Error: Problem opening file", e);
		}
		finally
		{
			closeStream(inputStream);
		}

		return bitmaps;
	}

	/**
	 * Closes the file stream that readXml or readBitmaps opened, on every way out of them.
	 */
	private void closeStream(InputStream inputStream)
	{
		try
		{
			inputStream.close();
		}
		catch(IOException ioe)
		{
			log.e("Error: Problem closing file", ioe);
		}
	}
}
