/*
 * Saves a widget's icon setup into a zip backup and reads backup and help XML back into objects.
 * saveSettings loads the widget's items from SQLDatabase and has saveRow write one Icon element
 * per filled slot into an in-memory XML document. saveRow also collects each slot's bitmap in a
 * shared map. saveSettings then writes the XML as the zip entry "xmldata.xml", followed by one
 * image entry per collected bitmap. parseXml turns that XML back into ConfigInfo objects, and
 * readQuestionsXML reads an XML resource into an ordered map of titles to paragraphs.
 */
package com.fenvivel.moreiconswidget.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import com.fenvivel.moreiconswidget.database.SQLDatabase;
import com.fenvivel.moreiconswidget.global.AndLogger;
import com.fenvivel.moreiconswidget.global.AppInfo;
import com.fenvivel.moreiconswidget.global.ConfigInfo;
import com.fenvivel.moreiconswidget.global.MoreIconsConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Utility class to handle XML parsing.
 *
 */
public class XMLUtils
{
	public static final AndLogger log = new AndLogger("MIW - XMLUtils").setLoggingEnabled(false);

	/**
	 * Does the actual XML parsing.
	 * 
	 * @param is The input stream containing the XML data
	 * @return List<ConfigInfo> A list of all of the ConfigInfo objects found in the file
	 */
	public List<ConfigInfo> parseXml(InputStream is)
	{
		log.i("# in parseXml");
		// Stays null until the parser reports START_DOCUMENT, so a stream that fails before that
		// event makes the method return null rather than an empty list.
		List<ConfigInfo> configInfoList = null;
		// Child tags are read only once an opening Icon tag has set this; any child tags that come
		// before the first Icon are skipped.
		ConfigInfo configInfo = null;
		XmlPullParser parser = Xml.newPullParser();

		try
		{
			// auto-detect the encoding from the stream
			parser.setInput(is, null);
			int eventType = parser.getEventType();
			// Set at the closing Icons tag, so anything after the root element is never parsed.
			boolean done = false;
			
			while (eventType != XmlPullParser.END_DOCUMENT && !done)
			{
				String name = null;

				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						configInfoList = new ArrayList<ConfigInfo>();
						break;

					case XmlPullParser.START_TAG:
						name = parser.getName();

						// Names are compared ignoring case, so both "ICON" and "icon" start a new
						// entry.
						if (name.equalsIgnoreCase("Icon"))
						{
							configInfo = new ConfigInfo();
						}
						else if (configInfo != null)
						{
							if (name.equalsIgnoreCase("configName"))
							{
								// nextText consumes the element's text and leaves the parser on
								// its END_TAG, which the parser.next() call below then steps past.
								configInfo.configName = parser.nextText();
							}
							else if (name.equalsIgnoreCase("packageName"))
							{
								configInfo.packageName = parser.nextText();
							}
							else if (name.equalsIgnoreCase("activityName"))
							{
								configInfo.activityName = parser.nextText();
							}
							else if (name.equalsIgnoreCase("extra"))
							{
								configInfo.extra = parser.nextText();
							}
							else if (name.equalsIgnoreCase("title"))
							{
								configInfo.title = parser.nextText();
							}
							else if (name.equalsIgnoreCase("iconImage"))
							{
								configInfo.iconFilename = parser.nextText();
              }
            }
            break;

            case XmlPullParser.END_TAG:
              name = parser.getName();

              // An entry joins the list only at its closing Icon tag, so an Icon that is cut off
              // before it closes is dropped.
              if (name.equalsIgnoreCase("Icon") && configInfo != null)
              {
                configInfoList.add(configInfo);
              }
              else if (name.equalsIgnoreCase("Icons"))
              {
                done = true;
            }

            break;
              default:
                break;
        }

        eventType = parser.next();
        }
      } catch (Exception e)
        {
          // Any failure ends parsing but keeps the entries already completed; an error inside the
          // third Icon returns a list holding the first two.
          log.e("Error: Problem reading xml", e);
          }
     return configInfoList;
    }
  
	public void saveSettings(Context context, int appWidgetId, File file)
	{
	  log.i("# in saveSettings");
		// The ConfigInfo data goes into the XML; each bitmap image is stored 
		// in a separate zip entry that the XML references by file name.

		SQLDatabase sqlDb = new SQLDatabase(context);
		// Only the sixteen slot keys below are ever looked up in this map, so any other keys are
		// ignored.
		Map<String, AppInfo> data = sqlDb.selectAllItems(context, appWidgetId);
		sqlDb.closeDatabase();

		// When the query returns null, no zip file is created or changed.
		if (data != null)
		{
			log.i("found " + data.size() + " items in db to save for appWidgetId " + appWidgetId);
	
			try
			{
				// build the XML in memory
				XmlSerializer xml = Xml.newSerializer();
				StringWriter writer = new StringWriter();
	
				xml.setOutput(writer);
				xml.startDocument("UTF-8", true);
				xml.startTag("", "Icons");
	
				// Filled by saveRow with slot name as the key. The images are written to the zip
				// only after the whole XML entry has been written.
				Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
				// Slots go out in a fixed order, row 1 columns 1 to 8 and then row 2. A slot with
				// no data adds nothing to the XML.
				saveRow(xml, MoreIconsConstants.CONFIG_R1C1, data.get(MoreIconsConstants.CONFIG_R1C1), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R1C2, data.get(MoreIconsConstants.CONFIG_R1C2), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R1C3, data.get(MoreIconsConstants.CONFIG_R1C3), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R1C4, data.get(MoreIconsConstants.CONFIG_R1C4), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R1C5, data.get(MoreIconsConstants.CONFIG_R1C5), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R1C6, data.get(MoreIconsConstants.CONFIG_R1C6), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R1C7, data.get(MoreIconsConstants.CONFIG_R1C7), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R1C8, data.get(MoreIconsConstants.CONFIG_R1C8), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R2C1, data.get(MoreIconsConstants.CONFIG_R2C1), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R2C2, data.get(MoreIconsConstants.CONFIG_R2C2), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R2C3, data.get(MoreIconsConstants.CONFIG_R2C3), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R2C4, data.get(MoreIconsConstants.CONFIG_R2C4), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R2C5, data.get(MoreIconsConstants.CONFIG_R2C5), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R2C6, data.get(MoreIconsConstants.CONFIG_R2C6), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R2C7, data.get(MoreIconsConstants.CONFIG_R2C7), bitmaps);
				saveRow(xml, MoreIconsConstants.CONFIG_R2C8, data.get(MoreIconsConstants.CONFIG_R2C8), bitmaps);
	
				xml.endTag("", "Icons");
				xml.endDocument();
	
				// create zip file to store all data
				ZipOutputStream zos = null;
				try
				{
					log.i("writing out xmldata.xml to zip file " + file.getName());
	
					// Opening a FileOutputStream this way replaces any existing content of the
					// backup file.
					zos = new ZipOutputStream(new FileOutputStream(file));
					ZipEntry ze = new ZipEntry("xmldata.xml");
					zos.putNextEntry(ze);
					String output = writer.toString();
					zos.write(output.getBytes());
					zos.closeEntry();
	
				}
				catch(Exception e)
				{
					log.e("Error: Problem writing out xml data", e);
				}
	
				// If the stream could not be created, zos stays null and no image entries are
				// written. A failure after creation still lets the image entries be attempted.
				if(zos != null)
				{
	
					Set<String> keys = bitmaps.keySet();
					Iterator<String> iterator = keys.iterator();
	
					while (iterator.hasNext()) 
					{
						String filename = iterator.next();
						Bitmap bitmap = bitmaps.get(filename);
	
						if(bitmap == null)
						{
							log.i("Bitmap for configName " + filename + " is null");
						}
						else
						{
							try
							{
								log.i("writing out bitmap file " + filename + ".bmp");
								// The name is the slot name plus ".bmp", matching the iconImage
								// text that saveRow wrote. readBitmaps picks entries by this
								// suffix.
								ZipEntry ze = new ZipEntry(filename + ".bmp");
								zos.putNextEntry(ze);
								// PNG is lossless, so the quality argument of 0 has no effect, and
								// the entry holds PNG data despite its ".bmp" name.
								bitmap.compress(Bitmap.CompressFormat.PNG, 0, zos);
								zos.closeEntry();
							}
							catch(Exception e)
							{
								log.e("Error writing out bitmap file for configName " + filename, e);
							}
						}
					}
	
					zos.close();
				}
			}
			catch (IOException e)
			{
				log.e("Error: There has been a problem writing out the backup data", e);
			}
		}
	}
	
  /**
   * Writes one Icon element for a slot. It writes nothing when appInfo is null or packageName is
   * null or empty, so such slots are absent from the backup.
   */
  private void saveRow(XmlSerializer xml, String configName, AppInfo appInfo, Map<String, Bitmap> bitmaps)
  {
    log.i("# in saveRow - configName " + configName);
    
    if(appInfo == null)
    {
      log.i("appInfo is null, returning");
    }
    else
    {
      String packageName = appInfo.packageName;
      String activityName = appInfo.activityName;
      // The phone number is stored under the extra tag, which parseXml reads back into
      // ConfigInfo.extra.
      String number = appInfo.phoneNumber;
      log.i("saving xml data: packageName " + packageName + " - activityName " + activityName + " - extra " + number);

      String title = null;
      if(appInfo.title != null)
      {
        title = appInfo.title.toString();
      }
      
      Drawable drawable = appInfo.icon;
      
      if(MoreIconsConstants.isNullOrEmpty(packageName))
      {
        log.i("packageName is null, returning");
      }
      else
      {
        // An empty string is used here so that the activityName element is always written. A null
        // activity therefore parses back as "".
        if(activityName == null)
          activityName = "";

        try
        {
          xml.startTag("", "Icon");

          xml.startTag("", "configName");
          xml.text(configName);
          xml.endTag("", "configName");

          xml.startTag("", "packageName");
          xml.text(packageName);
          xml.endTag("", "packageName");

          xml.startTag("", "activityName");
          xml.text(activityName);
          xml.endTag("", "activityName");

          // The extra and title elements are left out when their values are null, so parseXml
          // never assigns those fields for that Icon.
          if(number != null)
          {
            xml.startTag("", "extra");
            xml.text(number);
            xml.endTag("", "extra");
          }

          if(title != null)
          {
            xml.startTag("", "title");
            xml.text(title);
            xml.endTag("", "title");
          }

          if(drawable != null)
          {
            log.i("writing out bitmap filename " + configName + ".bmp");
            xml.startTag("", "iconImage");
            xml.text(configName + ".bmp");
            xml.endTag("", "iconImage");
            // temporarily store the bitmap information so it can be placed in
            // a file once all the XML for the info has been filled in
            bitmaps.put(configName, ((BitmapDrawable)drawable).getBitmap());
          }
          
          xml.endTag("", "Icon");
          
        }
        catch (IOException e)
        {
          log.e("Error writing out xml", e);
        }
    }
  }
}

  /**
   * Reads the contents of an XML questions resource.
   * 
   * @param context Application's context
   * @param resourceId Id of the XML resource to be read
   * @return Map<String, List<String>> Map containing the contents from the XML file with key = page title, value = the
   *         texts of the associated question paragraphs
   */
	public Map<String, List<String>> readQuestionsXML(Context context, int resourceId)
	{
	  log.i("# in readQuestionsXML");
		// A LinkedHashMap keeps items in document order. A repeated title replaces the earlier
		// paragraphs but keeps the first position.
		Map<String, List<String>> questions = new LinkedHashMap<String, List<String>>();
		String title = null;
		List<String> paragraphs = null;

		try
		{
			XmlResourceParser parser = context.getResources().getXml(resourceId);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String name = parser.getName();

					if (name.compareTo("item") == 0)
					{
						// Cleared at each item so that a title or paragraphs from the previous
						// item cannot carry over. An item lacking either is not stored.
						title = null;
						paragraphs = null;
					}
					else if (name.compareTo("title") == 0)
					{
						// Moves to the text event inside the element. If the element is empty, the
						// next event is its END_TAG, getText returns null, and the item is
						// skipped.
						parser.next();
						title = parser.getText();
					}
					else if (name.compareTo("text") == 0)
					{
						parser.next();

						if(paragraphs == null)
							paragraphs = new ArrayList<String>();
						
						// Each text element is appended in document order, so a page's paragraphs
						// keep their sequence.
						paragraphs.add(parser.getText());
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if(parser.getName().compareTo("item") == 0 && 
					  title != null &&
					  paragraphs != null)
					{
						questions.put(title, paragraphs);
					}
				}

				eventType = parser.next();
			}
			// The parser is closed only when the loop finishes without an exception.
			parser.close();
		}
		catch (Exception e)
		{
			// errors are ignored; whatever was read so far is returned
		}

		// Because errors are swallowed, this may be a partial map holding only the items completed
		// before the failure.
		return questions;
	}  
}
