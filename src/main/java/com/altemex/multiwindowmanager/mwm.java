/*
 * Keeps the app's shared state for which launcher apps are in the multi-window add-on list, and
 * moves that list between a system setting, an XML file under /system/csc and backup files.
 * GetFileName picks or creates that XML file and sets xmlFile, which readXML and saveXML need to
 * build their path. readXML fills XMLFile_Details from the file or from the "mwm_array" setting,
 * and GetPackages then sorts launcher apps into Enabled_Details and Disabled_Details by that list.
 * saveXML and backupXML write Enabled_Details back out, and RestoreBackup reloads XMLFile_Details
 * from a backup. Most methods catch failures, store them as "last_error" in default preferences
 * and return false.
 */
package com.altemex.multiwindowmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class mwm {

	/**
	 * saveXML and backupXML write the packages of these items in this order.
	 */
	public static ArrayList<ItemDetails> Enabled_Details = new ArrayList<ItemDetails>();
	public static ArrayList<ItemDetails> Disabled_Details = new ArrayList<ItemDetails>();
	/**
	 * Package names read from the add-on list or a backup; GetPackages counts an app as enabled
	 * when its package is here.
	 */
	public static ArrayList<String> XMLFile_Details = new ArrayList<String>();
	/**
	 * Packages that declare a MULTIWINDOW_LAUNCHER activity; GetPackages counts these as enabled
	 * whatever the add-on list says, and adds " (Native)" to their label.
	 */
	public static ArrayList<String> XMLFile_Details_Native = new ArrayList<String>();
	
	public static Document XMLdocument = null;
	public static Element eElement;
	
	public static String XMLKeyData = "";
	/**
	 * Base name of the XML file in /system/csc, "feature" or "others", as set by GetFileName.
	 */
	public static String xmlFile = "";
	
	/**
	 * Packages kept out of the native list and out of both app lists.
	 */
	public static List<String> ignorelist = Arrays.asList("com.samsung.health");
	public static String backupdir = Environment.getExternalStorageDirectory() + "/MultiWindowManager/Backup";

	/**
	 * Queries native multi-window packages first, then builds an ItemDetails with label, package
	 * and icon for each launcher activity, so readXML or RestoreBackup should run before it. A
	 * package with several launcher activities gives several items.
	 */
	static Boolean GetPackages(Context ctx) {
		try {
		Enabled_Details.clear();
		Disabled_Details.clear();
		Intent mainIntent2 = new Intent(Intent.ACTION_MAIN, null);
		mainIntent2.addCategory("android.intent.category.MULTIWINDOW_LAUNCHER"); // Note the category
		PackageManager pm2 = ctx.getPackageManager();
		List<ResolveInfo> pkgAppsList2 = pm2.queryIntentActivities(mainIntent2, 0);
		for (ResolveInfo P2 : pkgAppsList2) {
			String txtDescription = P2.activityInfo.packageName;
			if (!ignorelist.contains(txtDescription))
				XMLFile_Details_Native.add(txtDescription);
		}

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory("android.intent.category.LAUNCHER"); // Note the category
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo P : pkgAppsList) {
			String txtName = P.loadLabel(ctx.getPackageManager()).toString();
			String txtDescription = P.activityInfo.packageName;
			// Sits outside the inner try, so a package that can't be found ends the whole scan
			// with false.
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(txtDescription, PackageManager.GET_META_DATA);
			Drawable icon;

			try {
				// The icon is loaded at high density from the app's own resources; any failure,
				// including a drawable that is not a bitmap failing the cast below, falls back to
				// the package manager's icon.
				Context otherAppCtx = ctx.getApplicationContext().createPackageContext(pi.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
				icon = otherAppCtx.getResources().getDrawableForDensity(pi.applicationInfo.icon, DisplayMetrics.DENSITY_HIGH);

				Bitmap d = ((BitmapDrawable)icon).getBitmap();
				// A bitmap over 96 pixels on either side becomes 72×72: 144×144 is halved, 100×50
				// is stretched to square, and 96×96 stays as it is.
				if (d.getHeight() > 96 || d.getWidth() > 96) {
					Bitmap bitmapScaled = Bitmap.createScaledBitmap(d, 72, 72, false);
				    icon = new BitmapDrawable(ctx.getResources(), bitmapScaled);
				}
			}
			catch(Exception ex) {
				icon = pi.applicationInfo.loadIcon(ctx.getPackageManager());
			}
			
			ItemDetails item_details = new ItemDetails();
			if (XMLFile_Details_Native.contains(txtDescription))			
				item_details.setName(txtName + " (Native)");
			else
				item_details.setName(txtName);
		    item_details.setItemDescription(txtDescription);
		    item_details.setIcon(icon);
			if (!ignorelist.contains(txtDescription))
			{
				if (XMLFile_Details.contains(txtDescription) || XMLFile_Details_Native.contains(txtDescription))
					Enabled_Details.add(item_details);
				else
					Disabled_Details.add(item_details);
			}
		}
		return true;
		} catch (Exception e) {
			// Only the exception's string form is kept, replacing any earlier one; commit writes
			// it before returning.
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("last_error", "" + e).commit();
			return false;
		}
	}

	/**
	 * A failure to read the asset or to write the cache copy is thrown to the caller; both streams
	 * are closed either way.
	 */
	private static void copyAsset(Context ctx, String inputPath, String outputPath) throws IOException {

		InputStream in = null;
		OutputStream out = null;
	 	
		try {
			in = ctx.getAssets().open(inputPath);
			// Any earlier copy with the same name in the cache dir is overwritten.
			out = new FileOutputStream(ctx.getCacheDir() + "/" + outputPath);
			copyFile(in, out);
			out.flush();
		}
		finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	
		// Copies in 1024-byte chunks until read returns -1; both streams stay open for the caller.
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Reads the whole file into one string with the platform default charset.
	 */
	private static String readFileAsString(String filePath) throws java.io.IOException{
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(
	            new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead=0;
	    while((numRead=reader.read(buf)) != -1){
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	        buf = new char[1024];
	    }
	    reader.close();
	    return fileData.toString();
	}

	/**
	 * Rebuilds XMLFile_Details, from the "mwm_array" system setting when the "noxml" preference is
	 * set, otherwise from the add-on element of the XML file.
	 */
	static Boolean readXML(Context ctx) {

		try {
		XMLFile_Details.clear();
		if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("noxml", false)) {
			String data = Settings.System.getString(ctx.getContentResolver(), "mwm_array");
			// If the setting is absent, getString returns null and split throws, so false is
			// returned; split drops trailing empty parts, so "a|b|" as saveXML writes it gives a
			// and b.
			String[] selectedValues = data.split("\\|");
			for(int i=0;i<selectedValues.length;i++)
			{
				XMLFile_Details.add(selectedValues[i]);
			}
		}
		else {
			org.jsoup.nodes.Document doc = Jsoup.parse(readFileAsString("/system/csc/" + xmlFile + ".xml"), "", Parser.xmlParser());
			doc.outputSettings().prettyPrint(false);
		
			// When the add-on element is missing, an empty one is appended inside FeatureSet and
			// the file is rewritten at once, so first() below finds it; with no FeatureSet either,
			// first() gets null and false is returned.
			if (doc.select("CscFeature_MultiWindow_AddOnApp").size() < 1) {
				doc.select("FeatureSet").append("<CscFeature_MultiWindow_AddOnApp></CscFeature_MultiWindow_AddOnApp>");
				File input =new  File("/system/csc/" + xmlFile + ".xml");
				PrintWriter writer  = new PrintWriter(input, "UTF-8");
				writer.write(doc.html());
				writer.flush();
				writer.close();
			}

			XMLKeyData = doc.select("CscFeature_MultiWindow_AddOnApp").first().html();
			String[] selectedValues = XMLKeyData.split(",");
		    for(int i=0;i<selectedValues.length;i++)
		    {
		    	// For example, "a,-b,,c" yields a and c, since entries starting with "-" and empty
		    	// entries are skipped.
		    	if (selectedValues[i].indexOf("-") != 0 && selectedValues[i].length() > 0)
		    		XMLFile_Details.add(selectedValues[i]);
		    }
		}
		return true;
		} catch (Exception e) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("last_error", "" + e).commit();
			return false;
		}
	}

	/**
	 * The pipe form always goes to the "mwm_array" setting; unless "noxml" is set, the comma form
	 * also replaces the XML element's content. Both forms end with a separator, e.g. "a|b|" and
	 * "a,b,".
	 */
	static public boolean saveXML(Context ctx) {
		try {
			int i;
			String commaSeparated = "";
			String pipeSeparated = "";
			for (i=0; i < Enabled_Details.size(); i++) {
				String txtDescription = Enabled_Details.get(i).getItemDescription();
				commaSeparated += txtDescription + ",";
				pipeSeparated += txtDescription + "|";
			}
			Settings.System.putString(ctx.getContentResolver(), "mwm_array", pipeSeparated);

			if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("noxml", false)) {
				XMLKeyData = commaSeparated;
				org.jsoup.nodes.Document doc = Jsoup.parse(readFileAsString("/system/csc/" + xmlFile + ".xml"), "", Parser.xmlParser());
				doc.outputSettings().prettyPrint(false);
				// A missing element makes first() null and the call throws, so false is returned;
				// readXML adds the element when it is absent.
				doc.select("CscFeature_MultiWindow_AddOnApp").first().html(XMLKeyData);
					
				File input =new  File("/system/csc/" + xmlFile + ".xml");
				// Opening the writer empties the file at once, before the new text is written.
				PrintWriter writer  = new PrintWriter(input, "UTF-8");

				String xml = doc.html();
				// Drops newlines and whitespace next to tags, puts each tag on its own line, then
				// removes the newline before every closing tag; e.g. "<a>\n  <b>x</b>\n</a>"
				// becomes "<a>\n<b>x</b></a>".
				xml = xml.replaceAll("\n", "").
						  replaceAll(">\\s*", ">").
						  replaceAll("\\s*<", "<").
						  replaceAll(">\\s*<", "><").
						  replaceAll("><", ">\n<").
						  replaceAll(">\n</", "></");
				writer.write(xml);
				writer.flush();
				writer.close();
			}
			return true;
		} catch (Exception e) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("last_error", "" + e).commit();
			return false;
		}
	}
	
	/**
	 * Reads the named file under backupdir byte by byte, one char per byte, and splits it on
	 * commas; "a,b," gives a and b. Enabled_Details is unchanged until GetPackages runs again.
	 */
	static Boolean RestoreBackup(Context ctx, String filename) {
		try {
			filename = backupdir + "/" + filename;
			InputStream is =  new FileInputStream(new File(filename));
		    int c;
		    String contents = "";

		    while ((c = is.read()) != -1) {
		       contents += (char) c;
		    }
		    is.close();
		
			String[] selectedValues = contents.split(",");
			// The list is cleared only after the whole file has been read, so a missing or
			// unreadable file leaves the previous list in place.
			XMLFile_Details.clear();
		    for(int i=0;i<selectedValues.length;i++)
				XMLFile_Details.add(selectedValues[i]);
		    return true;
		} catch (Exception e) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("last_error", "" + e).commit();
			return false;
		}

	}

	static Boolean GetFileName(Context ctx) {
		try {
			// When neither file can be seen, /system is remounted read-write and the directory set
			// to 755 through su before both are checked again.
			if (!new File("/system/csc/feature.xml").exists() && !new File("/system/csc/others.xml").exists()) {
				Process p;
				p = Runtime.getRuntime().exec(new String[]{"su", "-c", "mount -o remount,rw /dev/block/mtdblock5 /system; chmod 755 /system/csc"});
				p.waitFor();
			}
			if (new File("/system/csc/feature.xml").exists()) 
				xmlFile = "feature";
			else if (new File("/system/csc/others.xml").exists())
				xmlFile = "others";
			else {		
				Process p;
				// The asset is staged in the cache dir, where the app can write, and the root
				// shell copies it into /system/csc with cat, owned by the app's uid with mode 644.
				copyAsset(ctx, "others.xml", "others.xml");
				p = Runtime.getRuntime().exec(new String[]{"su", "-c", "mount -o remount,rw /dev/block/mtdblock5 /system; mkdir /system/csc; chmod 755 /system/csc; cat " + ctx.getCacheDir() + "/others.xml > /system/csc/others.xml; chown " + android.os.Process.myUid() + " /system/csc/others.xml; chmod 644 /system/csc/others.xml"});
				p.waitFor();
		
				xmlFile = "others";
				// Returns before the writability check below, since the new file already belongs
				// to the app.
				return true;
			}
			Process p;
			File f = new File("/system/csc/" + xmlFile + ".xml");
			// The file is made the app's own (mode 644, so no other app can write it) only if it
			// is not yet writable, so readXML and saveXML can write it without su.
			if (!f.canWrite()) {
				p = Runtime.getRuntime().exec(new String[]{"su", "-c", "mount -o remount,rw /dev/block/mtdblock5 /system; chown " + android.os.Process.myUid() + " /system/csc/" + xmlFile + ".xml; chmod 644 /system/csc/" + xmlFile + ".xml"});
				p.waitFor();
			}
		return true;
		} catch (Exception e) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("last_error", "" + e).commit();
			return false;
		}
	}

	/**
	 * Writes the Enabled_Details packages as one comma list with a trailing comma, the format
	 * RestoreBackup reads. It creates backupdir if needed and overwrites any file with the same
	 * name. A failure here records no last_error.
	 */
	static public boolean backupXML(String filename) {
		try {
			int i;
			String commaSeparated = "";
			for (i=0; i < Enabled_Details.size(); i++) {
				String txtDescription = Enabled_Details.get(i).getItemDescription();
				commaSeparated += txtDescription + ",";
			}	 
			File backup = new File(backupdir);
			backup.mkdirs();
			File backupFile = new File(backupdir, filename);
			
			FileWriter writer = new FileWriter(backupFile);
			writer.append(commaSeparated);
			writer.flush();
			writer.close();
		return true;
		} catch (Exception e) {
		
		return false;
		}
	}

}
