package com.melvenia.ftpclientlibrary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One process-wide log stream; appends go to a new timestamp-named file opened for each run.
 */
public final class LogFile {

  private static OutputStream logFile;
  
  private LogFile() {
  	// hide constructor
  	}
  	
  static public void append(String data) {
  	// Trim whitespace from the data and write to file
  	
  	try {
  		// Writes with the platform default charset; I/O errors are ignored so logging never
  		// interrupts the caller.
  		logFile.write(data.trim().getBytes());
  		// Append a line feed
  		logFile.write("\n".getBytes());
    	// flush the output buffer
  		logFile.flush();
  		}
  	catch (IOException e) {
  		// nothing can be done
  		}
  	}
  	
  static public void close() {
  	if (logFile == null) {
  		return;
  		}
  	try {
  		logFile.close();
  		}
  	catch (IOException e) {
  		// nothing can be done
  		}
  	// Cleared even if close() failed, so isOpen() reports false afterwards.
  	logFile = null;
  	}
  	
  static public boolean isOpen() {
    return logFile != null;
  	}
  	
  static public void open() {
    // Get a File instance for the logs directory
  	String logDirPath = AppUtils.getLogDirectory();
    File dir = new File(logDirPath);

    // Create the logs directory, if needed
    dir.mkdirs();
    
    // Get a file for this run
    String runFilename = AppUtils.getTimestampName();
    String runFilePath = AppUtils.joinPath(logDirPath, runFilename);

		// Initialize the log file and output stream
    try {
			// If the file cannot be created, logFile is left as it was, so after a failure from
			// the closed state isOpen() stays false.
			logFile = new BufferedOutputStream(new FileOutputStream(runFilePath));
      }
    catch (FileNotFoundException e) {
      // leave the log file closed
      }
  	}

	}
