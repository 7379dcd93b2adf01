/*
 * Appends text to a fixed log file path and deletes that file, doing the file work on a newly
 * started thread instead of the caller's thread, so both methods return at once. Exceptions inside
 * those threads are only printed, never passed back to the caller.
 */
package com.caldarel.access;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileLogger {
	
	private static final String TAG = "FileLogger";
	
	public static void save(final String text) {
		/* writing to the log file is switched off */
		if (false) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes());
					
					// The true flag opens the file in append mode, so each saved text is added
					// after earlier entries instead of replacing them.
					OutputStream output = new FileOutputStream("/sdcard/log.txt", true);
					
						byte buffer[] = new byte[1024];

						int tamanho = 0;
						
						// Copies the bytes in chunks of up to 1024; read returns -1 once the text
						// is used up, which ends the loop.
						while ((tamanho = is.read(buffer)) > 0) {
							output.write(buffer, 0, tamanho);
						}
						
						output.flush();
						
						output.close();
						
						is.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		}
	}
	
	public static void delete() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					File f = new File("/sdcard/log.txt");
					// delete returns false when the file is absent or cannot be removed; the
					// result is only logged.
					boolean result = f.delete();
					Log.w(TAG,"log file deleted?"+result);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
	}

}
