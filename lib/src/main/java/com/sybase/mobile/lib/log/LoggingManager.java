/*
 * Keeps the process-wide logging settings in static fields and owns the single RotatingLogFile
 * that records are appended to. initInstance must run first. It stores the Android Context, fixes
 * the log directory, and loads the level, performance flag and file size from shared preferences.
 * The log file, the setters and the user, application and device getters all depend on that
 * Context. Each setter writes its change back to the same preferences so it survives a restart,
 * and refreshLogSettings feeds the setters from connection configuration values.
 */
package com.sybase.mobile.lib.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sybase.mobile.lib.client.ODPClientConnection;
import com.sybase.mobile.lib.client.ODPException;
import com.sybase.mobile.lib.client.SUPAndroidGlueUtil;
import com.sybase.mobile.lib.client.SUPServerRmiCalls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * static members are views (cached)
 * 
 * @see ODPClientConnection
 */
public final class LoggingManager {

	/**
	 * ODPLogger compares this with 5, 4 and 3 for its d, i and w calls. Error calls ignore it, so
	 * at the default of 1 only errors are recorded.
	 */
	public static int logLevel = 1;
	private static RotatingLogFile logFile;

	public static boolean performance = false;

	public static final String LOG_FILE_PATTERN = "log_%g.xml";
	private static Context context = null;

	/**
	 * Empty until initInstance sets it to the app-private directory.
	 */
	public static String LOG_DIRECTORY = "";
	public static String LOG_ROOT_DIRECTORY = "log";
	public static final int LOG_FILE_NUMBER = 5;
	/**
	 * initInstance replaces this with the stored size, or 50000 when none is stored.
	 */
	public static int LOG_FILE_SIZE = 1024 * 512; // 512K

	private static LoggingManager instance = null;

	private LoggingManager() {
	}

	/**
	 * Only the first call creates the file; later calls ignore their arguments. It needs the
	 * Context from initInstance.
	 */
	public static synchronized void openLogFile(String pattern, int fileSize,
			int fileNumber) {
		if (logFile == null) {
			logFile = new RotatingLogFile(context, pattern, fileSize,
					fileNumber);
		}
	}

	/**
	 * Needs logFile to exist. fetchNextFile closes the current file with its footer and moves to
	 * the next slot. open(false) then empties that slot and writes a new header, so the directory
	 * listing taken afterwards also includes this header-only file. A file is sent when its name
	 * contains the pattern's text before %g.
	 */
	public void sendLogFilesForServer() {
		logFile.fetchNextFile();
		int patternIndx = LOG_FILE_PATTERN.indexOf("%g");
		File dir = new File(LOG_DIRECTORY);
		File[] files = dir.listFiles();

		logFile.open(false);
		SUPServerRmiCalls mclserverRmiCalls = new SUPServerRmiCalls(
				new SUPAndroidGlueUtil().generateGUID(8));
		for (final File file : files) {
			if (file.getName().indexOf(
					LOG_FILE_PATTERN.substring(0, patternIndx)) >= 0) {
				byte[] buffer = new byte[(int) file.length()];
				InputStream ios = null;
				try {
					ios = new FileInputStream(file);
					// The whole file is read into one buffer sized from its length. If reading
					// fails, the error is logged and the file is not sent.
					ios.read(buffer);
				} catch (Exception e) {
					Log.e("ODP", "Exception", e);
					continue;
				} finally {
					try {
						if (ios != null)
							ios.close();
					} catch (IOException e) {
						Log.e("ODP", "Exception", e);
					}
				}

				mclserverRmiCalls.sendLog((file.getName()), buffer);

			}
		}

	}

	/**
	 * The file is created lazily on the first message, using the default pattern, the current
	 * LOG_FILE_SIZE and five files.
	 */
	public static void writeLogMessage(String msg) {
		if (logFile == null) {
			openLogFile(LOG_FILE_PATTERN, LOG_FILE_SIZE, LOG_FILE_NUMBER);
		}
		logFile.write(msg);

	}

	public static void initInstance(Context con) {
		context = con;

		LOG_DIRECTORY = context.getDir(LOG_ROOT_DIRECTORY,
				Context.MODE_PRIVATE).getPath();
		// new Integer throws NumberFormatException if the stored text is not a number.
		logLevel = new Integer(context.getSharedPreferences("Suplite", 0).getString(
				"logLevel", "1"));
		performance = new Boolean(context.getSharedPreferences(
				"Suplite", 0).getString("logPerformance", "false"));

		LOG_FILE_SIZE = new Integer(context.getSharedPreferences("Suplite", 0).getString(
				"logFileSize", "50000"));
	}

	public static synchronized LoggingManager getInstance() {
		if (instance == null) {
			instance = new LoggingManager();
		}
		return instance;
	}

	protected boolean logToAndroid() {
		return true;
	}

	protected String getLogDirectory() {
		return LOG_DIRECTORY;
	}

	/**
	 * The new limit applies from the next write's size check. It is stored as text because
	 * initInstance reads it back as a string.
	 */
	public void setFileSize(int val) {
		if (logFile == null) {
			openLogFile(LOG_FILE_PATTERN, LOG_FILE_SIZE, LOG_FILE_NUMBER);
		}
		logFile.setFileSize(val);
		SharedPreferences supliteSettings =
			context.getSharedPreferences("Suplite", 0);
		SharedPreferences.Editor prefEditor = supliteSettings.edit();
		prefEditor.putString("logFileSize", val + "");
		prefEditor.commit();
	}

	public void setTraceLevel(int val) {
		SharedPreferences supliteSettings = context.getSharedPreferences("Suplite",
				0);
		SharedPreferences.Editor prefEditor = supliteSettings.edit();
		prefEditor.putString("logLevel", val + "");
		prefEditor.commit();
		logLevel = val;
	}

	public void setLogPerformance(boolean val) {

		SharedPreferences supliteSettings = context.getSharedPreferences("Suplite",
				0);
		SharedPreferences.Editor prefEditor = supliteSettings.edit();
		prefEditor.putString("logPerformance", val + "");
		prefEditor.commit();
		performance = val;
	}

	/**
	 * The setters run in order, so an ODPException on a later property leaves the earlier ones
	 * applied. Property 1303 is multiplied by 1024; for example, 64 gives 65536.
	 */
	public void refreshLogSettings() {
		try {
			// config property 1303: log file size in KB
			setFileSize(((Integer) ODPClientConnection.getInstance()
					.getConfigProperty(1303))
					.intValue() * 1024);
			// config property 1302: trace level
			setTraceLevel(((Integer) ODPClientConnection.getInstance()
					.getConfigProperty(1302))
					.intValue());

			// config property 2300: performance logging flag
			String val = (ODPClientConnection.getInstance()
					.getConfigProperty(2300))
					.toString();
			if (val != null) {
				setLogPerformance(new Boolean(val));

			}
		} catch (ODPException ode) {
			Log.e("ODP", "Exception while refreshing log settings", ode);
		}
	}

	/**
	 * Returns null when nothing has been stored.
	 */
	protected String getUserName() {
		return context.getSharedPreferences("Suplite", 0).getString("username",null);
	}

	protected String getApplicationId() {
		return context.getSharedPreferences("Suplite", 0).getString("applicationId",null);
	}

	protected Context getApplicationContext() {
		return context;
	}

	protected String getDeviceID() {
		return context.getSharedPreferences("Suplite", 0).getString("deviceID",null);
	}

}
