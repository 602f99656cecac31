package com.sybase.mobile.lib.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.sql.Time;
import java.util.StringTokenizer;

/**
 * Writes XML log output to a fixed number of files, moving on to the next
 * file when the size limit is reached.
 */
public class RotatingLogFile {

	private PrintWriter writer;
	private String fileNamePrefix;
	private String fileNameSuffix;
	private String baseNameWithDirectory;
	private String directoryName;
	private int fileSize = 0;
	private int currentSize;
	private int currentIndex;
	private int numberOfFiles; // number of files to cycle through.

	private String currentFileName; // current file name.
	private Context context=null;

	private static final String EOL = System.getProperty("line.separator");
	private String footer = "</rs>" + EOL + "</l>" + EOL;

	/**
	 * Creates a rotating log file based on a name pattern containing %g,
	 * which is replaced by the file index.
	 * 
	 * @param pattern
	 *            , the file name pattern to use
	 * @param fileSize
	 *            , the maximum size of the file before after which rollover
	 *            will happen
	 * @param numberOfFiles
	 *            , the total number of files to create
	 */

	public RotatingLogFile(Context contx, String pattern, int fileSize, int numberOfFiles) {
		// A numberOfFiles below 2 is raised to 2, so rotation always has at least two files.
		context=contx;
		// Room is kept for the footer plus one. With a "\n" line separator the footer is 11 chars,
		// so 100000 becomes 99988.
		this.fileSize = fileSize - (footer.length() + 1); // save room for
															// the footer
		this.numberOfFiles = numberOfFiles > 1 ? numberOfFiles : 2;

		directoryName = LoggingManager.getInstance().getLogDirectory();

		String fileName = pattern;
		// The pattern must contain %g; otherwise indexOf gives -1 and substring throws.
		int percentGIndex = fileName.indexOf("%g");
		fileNamePrefix = fileName.substring(0, percentGIndex);

		// Resumes at the index saved by setCurrentIndex. A non-numeric stored value throws
		// NumberFormatException.
		currentIndex = new Integer(context.getSharedPreferences("Suplite",0).getString("currentLogIndex", "0"));

		baseNameWithDirectory = directoryName + File.separator + fileNamePrefix;
		fileNameSuffix = fileName.substring(percentGIndex + 2);
		// Pattern "odp%g.xml", directory "/d" and index 3 give "/d/odp3.xml".
		currentFileName = baseNameWithDirectory + currentIndex + fileNameSuffix;

		open(true); // true: append to existing file

	}

	/**
	 * Opens the current file
	 */
	public synchronized void open(boolean append) {
		try {
			// With append false, FileWriter truncates the file first, so the length check below
			// sees 0 and writes a fresh header.
			writer = new PrintWriter(new FileWriter(currentFileName, append));

			// A file shorter than the header is treated as new and gets a header.
			if (new File(currentFileName).length() < getHeader().length()) {
				String res = getHeader();
				write(res);
				currentSize = res.length();
			}
			else {
				currentSize = (int)(new File(currentFileName).length());
			}
		}  catch (FileNotFoundException ex) {
		} catch (IOException ioe) {
		}
	}

	/**
	 * The header names the current file, with the date and time in java.sql form (yyyy-mm-dd,
	 * hh:mm:ss).
	 */
	String getHeader() {
		long t = System.currentTimeMillis();
		Date date = new Date(t);
		Time time = new Time(t);

		StringBuffer res = new StringBuffer("<?xml version=\"1.0\"");
		res.append(" encoding=\"utf-8\"");
		res.append("?>" + EOL + "<l>" + EOL + "<h s=\"Android\" n=\"" + currentFileName + "\" v=\"2.1\" d=\"" + date
				+ "\" t=\"" + time + "\">");

		res.append(EOL + "</h>" + EOL + "<rs>" + EOL);

		return res.toString();
	}

	public synchronized void write(String message) {
		try {
			message = stripNonValidXMLCharacters(message);
			message = new String(message.getBytes("UTF8"));
		} catch (UnsupportedEncodingException uee) {
		}
		int size = message.length();

		// overflow... close and continue in a new file
		if (currentSize + size > fileSize) {
			fetchNextFile();
			open(false);
		}
		currentSize += size;
		writer.print(message);
		writer.flush();
	}

	/**
	 * Closes the Writer
	 */
	public synchronized void close() {

		// Subtracting first means write adds the footer back to the same total, which is already
		// within fileSize. The overflow check therefore never fires and close cannot recurse into
		// fetchNextFile.
		currentSize -= footer.length();
		write(footer);

		writer.flush();
		writer.close();
		// write must not be called between close and the next open.
		writer = null;
		currentSize = 0;
	}

	/**
	 * Returns the current name of the file being used
	 * 
	 * @return String
	 */
	public String getCurrentFileName() {
		return currentFileName;
	}

	private void setCurrentIndex(int idx) {
		SharedPreferences  supliteSettings = context.getSharedPreferences("Suplite",0);
		SharedPreferences.Editor prefEditor =  supliteSettings.edit();
		prefEditor.putString("currentLogIndex", idx+"");
        prefEditor.commit();
	}
	/**
	 * Closes the current file and moves to the next one. If the current file
	 * is numberOfFiles-1, the next file is file 0.
	 * 
	 * @return the index of the new file that is used.
	 */
	public synchronized int fetchNextFile() {
		close();
		currentIndex++;
		Log.i("ODP","currentIndex="+currentIndex+"numberOfFiles"+numberOfFiles);
		// With 3 files the indexes run 0, 1, 2, 0, and so on. A reused file is truncated by the
		// open(false) in write.
		if (currentIndex >= numberOfFiles)
			currentIndex = 0; // reset. 
		
		currentFileName = baseNameWithDirectory + currentIndex + fileNameSuffix;

		// The index is saved so that a restart continues in this file.
		setCurrentIndex(currentIndex); // next file index
		
		return currentIndex;
	}
	
	/**
	 * This method ALWAYS resets the currentIndex to 0.
	 */
	protected void resetCurrentIndex() {

		// Only the stored index changes; the open file and currentFileName stay as they are until
		// the next construction.
		currentIndex = 0;
		setCurrentIndex(currentIndex);
		
	}

	private String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer(); // Used to hold the output.
		char current; // Used to reference the current character.

		// Null and empty input both give "".
		if (in == null || ("".equals(in)))
			return ""; // vacancy test.
		for (int i = 0; i < in.length(); i++) {
			current = in.charAt(i);
			// These are the ranges XML 1.0 allows. Because char is 16-bit, the last range never
			// matches, so surrogate halves and the characters they form are removed.
			if ((current == 0x9) || (current == 0xA) || (current == 0xD) || ((current >= 0x20) && (current <= 0xD7FF))
					|| ((current >= 0xE000) && (current <= 0xFFFD))
					|| ((current >= 0x10000) && (current <= 0x10FFFF)))
				out.append(current);
		}
		return out.toString();
	}

	/**
	 * Helper method.
	 * Collects additional information about the environment and adds it to the given header buffer.
	 * @param result
	 */
	private void getAdditionalHeaderInformation(StringBuffer result) {
		// Any failure adds a single error element to the header instead of throwing.
		LogFormat lf = new LogFormat();
		try {
			String homeProp = "\\data\\log.xml";
			File home = new File(homeProp);

			BufferedReader br = new BufferedReader(new FileReader(new File(home, "buildno.txt")));
			lf.buildElement(result, "BuildVersion", br.readLine());

			String str = br.readLine();
			// The second line of buildno.txt must start with twelve digits in the form
			// yyyyMMddHHmm.
			lf.buildElement(result, "BuildDate", str.substring(0, 4) + "-" + str.substring(4, 6) + "-"
					+ str.substring(6, 8));
			lf.buildElement(result, "BuildTime", str.substring(8, 10) + ":" + str.substring(10, 12) + ":00");

			// The third line alternates label and value tokens; only the values are kept.
			StringTokenizer st = new StringTokenizer(br.readLine());

			st.nextToken();
			lf.buildElement(result, "MI", st.nextToken());

			st.nextToken();
			lf.buildElement(result, "SP", st.nextToken());

			st.nextToken();
			lf.buildElement(result, "Patch", st.nextToken());

			br.close();

			File[] homeFiles = home.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.endsWith(".log") && name.indexOf("SAPMWD") >= 0) {
						return true;
					}
					return false;
				}
			});

			if (homeFiles.length > 0) {

				File buildLog = homeFiles[0];
				String line;

				br = new BufferedReader(new InputStreamReader(new FileInputStream(buildLog), "UTF-16"));

				line = "";

				// The values are read in a fixed order from the lines after the "*** SAPLOG:"
				// marker.
				while ((line = br.readLine()) != null) {
					if (line.startsWith("*** SAPLOG:"))
						break;
				}

				line = br.readLine();
				lf.buildElement(result, "JRE", line.substring(line.lastIndexOf("jre")));

				line = br.readLine();
				lf.buildElement(result, "DB", line.substring(line.lastIndexOf(" is ") + 4));

				line = br.readLine();
				line = br.readLine();
				lf.buildElement(result, "DBDataSize", line.substring(line.lastIndexOf(" is ") + 4));

				line = br.readLine();
				lf.buildElement(result, "DBLogSize", line.substring(line.lastIndexOf(" is ") + 4));

				line = br.readLine();
				lf.buildElement(result, "DBMaxDataVolumes", line.substring(line.lastIndexOf(" is ") + 4));

				line = br.readLine();
				lf.buildElement(result, "DBCasheSize", line.substring(line.lastIndexOf(" is ") + 4));

				br.close();
			}

		} catch (FileNotFoundException e) {
			lf.buildElement(result, "getAdditionalHeaderInformation", "file not found exception");
		} catch (IOException e) {
			lf.buildElement(result, "getAdditionalHeaderInformation", "IO exception");
		} catch (Exception e) {
			lf.buildElement(result, "getAdditionalHeaderInformation", "exception");
		}

	}
	
	public void setFileSize(int i)
	{
		// Keeps the same footer reservation as the constructor.
		fileSize = i - (footer.length() + 1);
	}
}
