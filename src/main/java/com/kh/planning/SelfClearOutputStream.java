/*
 * Appends text to a file in the external storage root and empties it once it reaches a size limit.
 * The file opens lazily: the constructor and each write try again while no stream exists, and
 * writes are dropped until one opens. Right after opening, and before each write, the file's
 * length is compared with the threshold, and the file is truncated to zero once it is reached.
 */
package com.kh.planning;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SelfClearOutputStream {
	private FileOutputStream FileStream;
	private BufferedOutputStream BufferedStream;
	private File TheFile;
	private String FileName;
	private long FileSizeThreshold;
	
	public SelfClearOutputStream(String name, long sizeThreshold) {
		FileName = name;
		FileSizeThreshold = sizeThreshold;
		
		tryToInitLogFile();
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			BufferedStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		super.finalize();
	}

	/**
	 * Null until the file has been opened.
	 */
	public FileOutputStream getLogStream() {
		return FileStream;
	}
	
	public void write(String text) {
		tryToInitLogFile();
		// no log file could be opened (e.g. external storage not mounted)
		if (BufferedStream == null) {
			return;
		}
		tryToClearLogFile();
		
		try {
			BufferedStream.write(text.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		if (BufferedStream == null) {
			return;
		}
		try {
			BufferedStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void tryToInitLogFile() {
		if (BufferedStream == null) {
			String state = Environment.getExternalStorageState();
			
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				TheFile = new File(Environment.getExternalStorageDirectory(), FileName);
				
				if (!TheFile.exists()) {
					try {
						TheFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						
						return;
					}
                    TheFile.setWritable(true);
				}

				try {
					FileStream = new FileOutputStream(TheFile, true);
					BufferedStream = new BufferedOutputStream(FileStream, 4096); 
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					
					return;
				}
				
				tryToClearLogFile();
			}				
		}
	}
	
	private void tryToClearLogFile() {
		// File.length counts only flushed bytes, so up to the 4096-byte buffer can be written past
		// the threshold before the file is cleared.
		if (TheFile.length() >= FileSizeThreshold) {
			try {
				// The stream is in append mode, so after truncation later writes land at the new
				// end, which is the start of the file.
				FileStream.getChannel().truncate(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
