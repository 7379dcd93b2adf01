/*
 * Opens a local file in another app by building an ACTION_VIEW intent whose MIME type comes from
 * the file's extension. The PackageManager is asked whether any activity can handle that intent.
 * If one can, the intent is either started directly or handed to an optional callback. If none
 * can, a toast naming the extension is shown instead.
 */
package com.caldarel.statics.file;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.caldarel.statics.access.CallbackSimple;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileOpen {

	private static final String TAG = "FileOpen";

	public static void openFile(Context context, String path) throws IOException {
	  openFile(context, path, null);  
	}
	
	public static void openFile(Context context, String path,
								CallbackSimple openIntentCallback) throws IOException {
		// Takes the text after the last dot, so "/x/report.pdf" gives "pdf", which becomes ".pdf"
		// below. A path with no dot makes lastIndexOf return -1, so the whole path becomes the
		// extension.
		String ext = path.substring(path.lastIndexOf(".") + 1);
		Uri uri = Uri.fromFile(new File(path));
		
		// substring never returns null, so this branch is always taken.
		if (ext != null) {
			ext = "." + ext;
			Log.v(TAG, "path=" + path + "; ext=" + ext);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Extensions are compared case-sensitively, so ".PDF" falls through to the wildcard
			// type.
			if (ext.equals(".doc") || ext.equals(".docx")) {
				// Word document
				intent.setDataAndType(uri, "application/msword");
			} else if(ext.equals(".pdf")) {
				// PDF file
				intent.setDataAndType(uri, "application/pdf");
			} else if(ext.equals(".ppt") || ext.equals(".pptx")) {
				// Powerpoint file
				intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
			} else if(ext.equals(".xls") || ext.equals(".xlsx")) {
				// Excel file
				intent.setDataAndType(uri, "application/vnd.ms-excel");
			} else if(ext.equals(".zip") || ext.equals(".rar")) {
				// ZIP or RAR archive
				intent.setDataAndType(uri, ext.equals(".zip") ? "application/zip" : "application/x-rar-compressed");
			} else if(ext.equals(".rtf")) {
				// RTF file
				intent.setDataAndType(uri, "application/rtf");
			} else if(ext.equals(".wav") || ext.equals(".mp3")) {
				// WAV audio file
				intent.setDataAndType(uri, "audio/x-wav");
			} else if(ext.equals(".gif")) {
				// GIF file
				intent.setDataAndType(uri, "image/gif");
			} else if(ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".png")) {
				// JPG or PNG file
				intent.setDataAndType(uri, "image/jpeg");
			} else if(ext.equals(".txt")) {
				// Text file
				intent.setDataAndType(uri, "text/plain");
			} else if(ext.equals(".3gp") || ext.equals(".mpg") ||
					ext.equals(".mpeg") || ext.equals(".mpe") || ext.equals(".mp4") || ext.equals(".avi")) {
				// Video files
				intent.setDataAndType(uri, "video/*");
			} else {
				intent.setDataAndType(uri, "*/*");
			}
			
			PackageManager pm = context.getPackageManager();
			// Flag 0 lists every activity able to view this data and type; an empty list means no
			// installed app can open it.
			List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
			
			if (infos.size() > 0) {
				// NEW_TASK lets the activity start from a Context that is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With a callback the intent is not started here; the callback receives it with
				// NEW_TASK already set.
				if(openIntentCallback == null)
					context.startActivity(intent);
				else
					openIntentCallback.onSuccess(intent);
			}
			else {
				Toast.makeText(context, "You don't have any app to open this file type: " + ext,
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
