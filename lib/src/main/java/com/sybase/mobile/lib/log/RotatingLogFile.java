/*
 * Writes log text into a ring of files whose names replace %g in a pattern with an index. It moves
 * to the next index when a message would push the current file past its size limit. Each file is
 * an XML document: open writes a header that opens <l> and <rs> when the file is new or shorter
 * than a header, and close appends the footer that ends both. The current index is stored in
 * shared preferences, so after a restart writing resumes in the same file, appending.
 */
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

public class RotatingLogFile {

	/**
	 * Null before the first successful open and after close.
	 */
	private PrintWriter writer;
	
	private String directoryName;
	private String baseNameWithDirectory;
	private String fileNamePrefix;
	private String fileNameSuffix;
	private int currentIndex;
	private int numberOfFiles;
	private int fileSize = 0;
	/**
	 * Characters written to the current file, header included, which write compares with fileSize.
	 */
	private int currentSize;
	private String currentFileName;
	private Context context = null;
	private final static String EOL = System.getProperty("line.separator");

	private static final String TAG = "RotatingLogFile";

	private String footer = "</rs>" + EOL + "</l>" + EOL;

	public RotatingLogFile(Context contx, String pattern,
			int fileSize, int numberOfFiles) {

		context = contx;

		// Room for the footer is reserved. With a one-character line separator the footer is 11
		// characters, so a size of 50000 gives a limit of 49988.
		this.fileSize = fileSize - (footer.length() + 1);
		
		// Fewer than two files are raised to two, so a rotation always moves to a different file.
		this.numberOfFiles = numberOfFiles > 1 ? numberOfFiles : 2;
		
		directoryName = LoggingManager.getInstance().getLogDirectory();
		
		String fileName = pattern;
		// The pattern must contain %g; otherwise substring throws StringIndexOutOfBoundsException.
		int percentGIndex = fileName.indexOf("%g");
		fileNamePrefix = fileName.substring(0, percentGIndex);
		
		currentIndex = new Integer(context.getSharedPreferences("Suplite",0)
				.getString("currentLogIndex","0")).intValue();

		baseNameWithDirectory = directoryName + File.separator + fileNamePrefix;
		
		fileNameSuffix = fileName.substring(percentGIndex
				+ "%g".length());

		// Example: directory D, pattern log_%g.xml and stored index 3 give D/log_3.xml.
		currentFileName = baseNameWithDirectory
				+ currentIndex + fileNameSuffix;


		open(true);
	}

	public synchronized void open(boolean append) {
		try {
			// A log directory removed since the last open is made again.
			new File(directoryName).mkdirs();
			writer = new PrintWriter(new FileWriter(currentFileName, append));
			// A new or emptied file gets the header through write, and currentSize is then reset
			// to the header length. An existing file's size is taken from its length.
			if (new File(currentFileName).length() < getHeader().length()) {
				String s = getHeader();
				write(s);
				currentSize = s.length();
			} else {
				currentSize = (int) new File(currentFileName).length();
			}
		} catch (FileNotFoundException fnfe) {
			Log.e(TAG, "Could not open " + currentFileName, fnfe);
		} catch (IOException ioe) {
			Log.e(TAG, "Could not open " + currentFileName, ioe);
		}
	}

	/**
	 * The n attribute holds the file's full path. <rs> is left open for the records that follow.
	 */
	String getHeader() {
		long t = System.currentTimeMillis();
		final Date date = new Date(t);
		final Time time = new Time(t);
		final StringBuffer res = new StringBuffer("<?xml version=\"1.0\"");
		res.append(" encoding=\"utf-8\"");
		res.append("?>" + EOL + "<l>" + EOL + "<h s=\"Android\" n=\"" + currentFileName + "\" v=\"2.1\" d=\"" + date
				+ "\" t=\"" + time + "\">");

		res.append(EOL + "</h>" + EOL + "<rs>" + EOL);
		return res.toString();
	}

	public synchronized void write(String msg) {
		try {
			msg = stripNonValidXMLCharacters(msg);
			msg = new String(msg.getBytes("UTF8"));
		} catch (UnsupportedEncodingException uce) {
			Log.e(TAG, "could not convert message to UTF8", uce);
		}
		// Length is counted in characters, not bytes.
		int length = msg.length();
		// A file that could not be opened is tried again; while it cannot be, messages are dropped.
		if (writer == null) {
			open(true);
		}
		if (writer == null) {
			return;
		}
		// Example: with a limit of 49988, currentSize 49900 and a 200-character message, the
		// current file is closed and the message starts the next file after its header. A message
		// longer than the limit is still written whole.
		if (currentSize + length > fileSize) {
			fetchNextFile();
			open(false);
			if (writer == null) {
				return;
			}
		}
		currentSize += length;
		writer.print(msg);
		writer.flush();
	}

	/**
	 * Needs an open writer; calling it while writer is null throws NullPointerException.
	 */
	public synchronized void close() {
		// The footer is printed directly, so closing never starts a rotation, even in a file that
		// one large message has taken over its limit.
		writer.print(footer);
		writer.flush();
		writer.close();
		writer = null;
		currentSize = 0;
	}

	public String getCurrentFileName() {
		return currentFileName;
	}

	private void setCurrentIndex(int i) {
		SharedPreferences supliteSettings =
			context.getSharedPreferences("Suplite", 0);
		SharedPreferences.Editor prefEditor = supliteSettings.edit();
		prefEditor.putString("currentLogIndex", i+"");
		prefEditor.commit();
	}

	/**
	 * Closes the current file, so it needs an open writer. The index advances and wraps to 0 at
	 * numberOfFiles (with five files, 4 becomes 0), and the new index is stored. It does not open
	 * the file; callers call open next.
	 */
	public synchronized int fetchNextFile() {
		close();
		currentIndex = currentIndex + 1;
		Log.i("ODP","currentIndex=" + currentIndex + "numberOfFiles" + numberOfFiles );
		if (currentIndex >= numberOfFiles) {
			currentIndex = 0;
		}
		currentFileName = baseNameWithDirectory + currentIndex
				+ fileNameSuffix;

		setCurrentIndex(currentIndex);
		return currentIndex;
	}
	
	/**
	 * Only the index and its stored copy change. currentFileName stays as it was until
	 * fetchNextFile, which then moves to index 1.
	 */
	protected void resetCurrentIndex() {
		currentIndex = 0;
		setCurrentIndex(currentIndex);
	}
	
	/**
	 * Drops each code point outside the XML 1.0 character ranges; null or empty input gives "".
	 */
	private String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer(); 
		int current; 
		if (in == null || ("".equals(in))) return ""; 
		// Code points are read, so a supplementary character (a surrogate pair) is kept.
		for (int i = 0; i < in.length(); i += Character.charCount(current)) {
			current = in.codePointAt(i); 
			//NOTE: No IndexOutOfBoundsException caught here; it should not happen.
			if ((current == 0x9) ||
					(current == 0xA) ||
					(current == 0xD) ||
					((current >= 0x20) && (current <= 0xD7FF)) ||
					((current >= 0xE000) && (current <= 0xFFFD)) ||
					((current >= 0x10000) && (current <= 0x10FFFF)))
				out.appendCodePoint(current);
		}
		return out.toString();
	}

	/**
	 * Helper method.
	 * Collects additional information about the environment and adds it to the given header buffer.
	 * @param result
	 */
	private void getAdditionalHeaderInformation(StringBuffer result) {
		// Reads buildno.txt from that directory. Line one becomes BuildVersion. Line two's first
		// twelve characters are split into BuildDate and BuildTime, for example "ABCDEFGHIJKL"
		// gives "ABCD-EF-GH" and "IJ:KL:00". From line three, the 2nd, 4th and 6th whitespace
		// tokens become MI, SP and Patch.
		LogFormat lf = new LogFormat();
		try {
			String homeProp = "\\data\\log.xml";
			File home = new File(homeProp);

			BufferedReader br = new BufferedReader(new FileReader(new File(home, "buildno.txt")));
			lf.buildElement(result, "BuildVersion", br.readLine());

			String str = br.readLine();
			lf.buildElement(result, "BuildDate", str.substring(0, 4) + "-" + str.substring(4, 6) + "-"
					+ str.substring(6, 8));
			lf.buildElement(result, "BuildTime", str.substring(8, 10) + ":" + str.substring(10, 12) + ":00");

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

			// Only the first matching .log file is read, as UTF-16. After the marker line, each
			// line supplies the text after its last " is " (after "jre" for JRE), and the line
			// following DB is skipped.
			if (homeFiles.length > 0) {

				File buildLog = homeFiles[0];
				String line;

				br = new BufferedReader(new InputStreamReader(new FileInputStream(buildLog), "UTF-16"));

				line = "";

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
	
	/**
	 * Reduces the size by the same footer room as the constructor; the new limit is used from the
	 * next write's check.
	 */
	public void setFileSize(int i) {
		fileSize = i - (footer.length() + 1);
	}

}
