/*
 * Stores and loads data in the app's private internal files through the Android Context, reads
 * text from assets or streams, and turns XML DOM nodes into strings. String and stream writes all
 * go through _write, which copies an InputStream into a file opened in private (replacing) or
 * append mode and returns the file's absolute path. The save, append and clean methods only pick
 * the mode and wrap strings as byte streams. Text reads go through read(InputStream), which
 * decodes UTF-8 and joins the lines. Serializable objects use Java object streams instead, and
 * getOutputStream/getInputStream hand raw streams to callers, who must close them.
 */
package com.caldarel.statics.access;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class Persistence {

	/**
	 * Names the places a resource may be kept, each tied to its label in XML; toString returns
	 * that label and parse maps a label back to its constant.
	 */
	public enum PERSISTENCE_METHOD {

		   AT_RESOURCES("resources"),
		   AT_ASSETS("assets"),
		   PRIVATE_FILE("privateFile");

		private String labelOnXml = null;
		private PERSISTENCE_METHOD(String str) {
			this.labelOnXml = str;
		}

		@Override public String toString() {
			return this.labelOnXml;
		}

		// returns method, if t is valid as identifier-in-xml
		static public PERSISTENCE_METHOD parse(String t) {
			// Matching is case-sensitive, so parse("assets") gives AT_ASSETS, while "Assets", an
			// unknown label or null all give null.
			for (PERSISTENCE_METHOD v : PERSISTENCE_METHOD.values())
				if (v.labelOnXml.equals(t))
					return v;
			return(null);
		}

	}
	
	/**
	 * Copies the whole stream into the named private file in chunks of at most 100 bytes, so a
	 * 250-byte stream is written as 100, 100 and 50 bytes. MODE_PRIVATE replaces existing content
	 * and MODE_APPEND adds to it. The output file is closed even when copying fails, but the input
	 * stream stays open for the caller to close.
	 */
	static private String _write(Context context, String destFileName, final InputStream is, final int mode)
			throws FileNotFoundException, IOException {
		FileOutputStream outputStream = null;
		try {
			outputStream = context.openFileOutput(destFileName, mode);
			byte[] bytes = new byte[100];
			int read = -1;
			while ((read=is.read(bytes)) != -1)
				outputStream.write(bytes, 0, read);
		}
		finally {
			if ($(outputStream))
				try {
					outputStream.close();
				} catch (Exception e) {
					// ignore
				}
		}
		
		// Resolves the name inside the app's files directory, so the returned path is the file
		// openFileOutput just wrote.
		return context.getFileStreamPath(destFileName).getAbsolutePath();
	}
	
	/**
	 * The boolean result of deleteFile is discarded, so a missing file is not reported.
	 */
	public static void delete(Context context, String fileName) {
		context.deleteFile(fileName);
	}
	
	private static final String TAG = "Persistence";
	
	public static String save(Context context, String destFileName, final InputStream is) throws FileNotFoundException, IOException {
		Log.i(TAG, "save");
		return _write(context, destFileName, is, Context.MODE_PRIVATE);
	}
	
	public static void save(Context context, String destFileName, final String toWirite) throws FileNotFoundException, IOException {
		// The string is encoded with the platform default charset, and the path returned by the
		// stream overload is dropped.
		save(context, destFileName, new ByteArrayInputStream(toWirite.getBytes()));
	}
	
	/**
	 * Replaces the file with the Java serialized form of the object; every object reachable from
	 * it must also be serializable, or writeObject throws.
	 */
	public static void save(Context context, String destFileName, Serializable serializable) throws IOException {
	    FileOutputStream f_out = context.openFileOutput(destFileName,
	                    Context.MODE_PRIVATE);


	    // Write the object to the file
	    try {
	        ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
	        obj_out.writeObject(serializable);
	        // Closing the object stream flushes its buffered bytes to the file before the finally
	        // block closes the file stream.
	        obj_out.close();
	    } finally {
	        try { f_out.close(); } catch (IOException e) {}
	    }
	}
	
	/**
	 * Counterpart of save(Context, String, Serializable); the caller casts the result, and
	 * ClassNotFoundException arises when the stored class cannot be loaded.
	 */
	public static Object loadSerializableObject(Context context, String destFileName) throws StreamCorruptedException, IOException, ClassNotFoundException {
	    FileInputStream f_in = context.openFileInput(destFileName);

	    // Read the object from the file
	    try {
	        ObjectInputStream obj_in = new ObjectInputStream(f_in);
	        Object obj = obj_in.readObject();
	        obj_in.close();
	        return obj;
	    } finally {
	        try { f_in.close(); } catch (IOException e) {}
	    }
	}
	
	public static void append(Context context, String destFileName, String str) throws FileNotFoundException, IOException {
		append(context, destFileName, new ByteArrayInputStream(str.getBytes()));
	}
	
	/**
	 * MODE_APPEND puts the bytes after any existing content and creates the file if it is missing.
	 */
	public static void append(Context context, String destFileName, final InputStream is) throws FileNotFoundException, IOException {
		Log.i(TAG, "append");
		_write(context, destFileName, is, Context.MODE_APPEND);
	}
	
	public static void clean(Context context, String destFileName) throws FileNotFoundException, IOException {
		Log.i(TAG, "clean");
		// Saving an empty string in private mode truncates the file to zero bytes but keeps it in
		// place.
		save(context, destFileName, "");
	}
	
	/**
	 * A missing private file raises FileNotFoundException here rather than producing an empty
	 * string.
	 */
	public static String read(Context context, String fileName) throws IOException {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			return read(fis);
		} finally {
			if ($(fis))
				try {
					fis.close();
				} catch (Exception e) {
					
				}
		}
	}
	
	public static String readFromAssets(AssetManager asset, String fileName) throws IllegalArgumentException, IOException {
		Log.i(TAG, "readFromAssets: " + fileName);
		// The null check runs before any stream is opened, so nothing needs closing on this path.
		if (asset == null)
			throw new IllegalArgumentException("Assets argument can't be null");
		
		InputStream open = null;
		try {
			open = asset.open(fileName);
			return read(open);
		} finally {
			if ($(open)) try { open.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Returns "" for a null stream. Lines are joined with no separator, so "a\nb\n" reads back as
	 * "ab" and line breaks are lost. Closing the reader also closes the stream that was passed in.
	 */
	public static String read(InputStream is) throws IOException {
		if (is == null) 
			return "";
		InputStreamReader inputStreamReader = null;
		BufferedReader in = null;
		try {
			inputStreamReader = new InputStreamReader(is, "UTF-8");
			in = new BufferedReader(inputStreamReader);
			String str = "";
			String line = null;
			while ((line = in.readLine()) != null)
				str += line;
			
			return str;
		} finally {
			if ($(inputStreamReader)) try { inputStreamReader.close(); } catch (Exception e) {}
			if ($(in)) try { in.close(); } catch (Exception e) {}
		}
		
	}
	
	/**
	 * Serializes the node and its subtree with an identity Transformer; removeXmlHeader drops the
	 * XML declaration and insertLineBreakes turns on indentation. A TransformerException returns
	 * an empty string instead of an error.
	 */
	public static String nodeToString(Node node, boolean removeXmlHeader, boolean insertLineBreakes) {
	    StringWriter sw = new StringWriter();
	    String s = "";
	    try {
	        Transformer t = TransformerFactory.newInstance().newTransformer();
	        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, removeXmlHeader ? "yes" : "no");
	        t.setOutputProperty(OutputKeys.INDENT, insertLineBreakes ? "yes" : "no");
	        t.transform(new DOMSource(node), new StreamResult(sw));
	        return sw.toString();
	    } catch (TransformerException te) {
	    }
	    return s;
	}
	
	public static String nodeToString(Node node) {
		return nodeToString(node, false, false);
	}
	
	/**
	 * Reports true only when at least two bytes can be read, so a missing file, an unreadable one
	 * or a one-byte file all give false.
	 */
	public static boolean fileExistsNotEmpty(Context context, String fname) {
		Log.i(TAG, "fileExists");
		boolean exists = false;

		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fname);
			Log.v(TAG, "FileInputStream");
			boolean empty = true;
			try {
				// Short-circuit evaluation skips the second read once the first finds the end of
				// the file.
				if (fis.read() != -1 && fis.read() != -1) {
					empty = false;
					Log.d(TAG, "not empty!");
				}
			} catch (IOException e) {
				Log.e(TAG, "ex#1");
			}
			try { fis.close(); } catch (IOException e) {
				Log.e(TAG, "ex#2"); 
				e.printStackTrace(); 
			}
			exists = !empty; 
		} catch (FileNotFoundException e1) {
			Log.e(TAG, "ex#3 (FileNotFound)");
			if (fis != null) 
				try { fis.close(); } 
				catch (IOException e) { 
					e.printStackTrace(); 
				}
		}
		return exists;
	}



/**
 * Please, when using this method, do remember to call it usually inside a
 * try/finally and close the OutputStream, i.e:
 * 
 * try {
 * outputS = Persistence.getOutputStream();
 * ...
 * } finally {
 * 		try {
 * 			outputS.close();
 * 		} catch {
 * 			...
 *		}
 * }
 * 
 * Also beware that this method may return null and you should 
 * treat this possibility
 * 
 * @param context
 * @param fpath
 */
	public static OutputStream getOutputStream(Context context, String fpath) {
		// Logs and returns null when the file cannot be opened; an opened stream replaces existing
		// content, because the mode is private.
		OutputStream output = null;
		try {
			output = context.openFileOutput(fpath, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();	
		}
		if (!$(output))
			Log.wtf(TAG, "output stream is null");
		
		return output;
	}

	/**
	 * Please, when using this method, do remember to call it usually inside a
	 * try/finally and close the InputStream, i.e:
	 * 
	 * try {
	 * output = Persistence.getInputStream();
	 * ...
	 * } finally {
	 * 		try {
	 * 			output.close();
	 * 		} catch {
	 * 			...
	 *		}
	 * }
	 * 
	 * Also beware that this method may return null and you should 
	 * treat this possibility
	 * 
	 * @param context
	 * @param fpath
	 * @see #getOutputStream
	 */
	public static InputStream getInputStream(Context context, String fpath) {
		// Returns null when the file does not exist; the caller owns and must close any stream
		// that is returned.
		InputStream inputS = null;
		try {
			inputS = context.openFileInput(fpath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();	
		}
		if (!$(inputS))
			Log.wtf(TAG, "output stream is null");
		
		return inputS;
	}
}
