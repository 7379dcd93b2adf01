package com.caldarel.statics.access;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers used all over the app, mostly through static imports: null checks, view
 * visibility, keyboard, bitmaps, small string and number helpers.
 */
public class CommonAuxiliary {

	private static final String TAG = "CommonAuxiliary";

	private CommonAuxiliary() {
	}

	/* ****** */
	/* CHECKS */
	/* ****** */

	/**
	 * True when every argument is non-null, including empty strings. A null array (as in $(null))
	 * gives false.
	 */
	public static boolean $(Object... objects) {
		if (objects == null)
			return false;
		for (Object o : objects)
			if (o == null)
				return false;
		return true;
	}

	/**
	 * Assertion: throws IllegalStateException with the message when the condition does not hold.
	 */
	public static void check(String message, boolean condition) {
		if (!condition) {
			Log.e(TAG, "check failed: " + message);
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Assertion: every argument must be non-null, see {@link #$(Object...)}.
	 */
	public static void check$(String message, Object... objects) {
		check(message, $(objects));
	}

	/* ********** */
	/* VISIBILITY */
	/* ********** */

	public static void visible(View v) {
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * VISIBLE when show holds, GONE otherwise.
	 */
	public static void visible(View v, boolean show) {
		if (show)
			visible(v);
		else
			gone(v);
	}

	public static void gone(View v) {
		v.setVisibility(View.GONE);
	}

	public static void invisible(View v) {
		v.setVisibility(View.INVISIBLE);
	}

	/**
	 * A visible view becomes GONE; a GONE or INVISIBLE one becomes VISIBLE.
	 */
	public static void toggleVisibleGone(View v) {
		visible(v, !isVisible(v));
	}

	public static boolean isVisible(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/* ***************** */
	/* SCREEN AND LAYOUT */
	/* ***************** */

	public static void hideKeyboard(Activity activity) {
		View v = activity.getCurrentFocus();
		if (v == null)
			v = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showKeyboard(Activity activity, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * The status bar is drawn translucent over the content (KitKat and later).
	 */
	public static void setStatusBarTransparent(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	/**
	 * Posted, so it also works right after the content changed.
	 */
	public static void scrollToTop(final ScrollView scrollView) {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Runs the task once, on the first global layout of the view (when its dimensions are known),
	 * then unregisters itself.
	 */
	public static void afterDimensionsValid(final View tv, final Runnable run) {
		final ViewTreeObserver vto = tv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = tv.getViewTreeObserver();
				// The task runs before removal, so if it throws, the listener stays registered.
				run.run();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	/**
	 * Top of the view in the coordinates of one of its ancestors (the sum of getTop up to it). With
	 * an ancestor that is not one, this is the top in the root's coordinates.
	 */
	public static int getRelativeTop(View view, View ancestor) {
		int top = view.getTop();
		ViewParent parent = view.getParent();
		while (parent instanceof View && parent != ancestor) {
			top += ((View) parent).getTop();
			parent = parent.getParent();
		}
		return top;
	}

	public static int getRelativeLeft(View view, View ancestor) {
		int left = view.getLeft();
		ViewParent parent = view.getParent();
		while (parent instanceof View && parent != ancestor) {
			left += ((View) parent).getLeft();
			parent = parent.getParent();
		}
		return left;
	}

	/* ********* */
	/* RESOURCES */
	/* ********* */

	public static String string(Context context, int resId) {
		return context.getString(resId);
	}

	@SuppressWarnings("deprecation")
	public static int color(Context context, int resId) {
		return context.getResources().getColor(resId);
	}

	/**
	 * For example 5 dp on a 320 dpi screen gives 10 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	/* ******* */
	/* BITMAPS */
	/* ******* */

	/**
	 * Draws the view as it is now into a new bitmap of its size (at least 1x1).
	 */
	public static Bitmap getBitmapFromView(View v) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && $(((BitmapDrawable) drawable).getBitmap()))
			return ((BitmapDrawable) drawable).getBitmap();

		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Writes the bitmap as a JPEG to the path. Returns false (and logs) when writing fails.
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, String filePath) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Rotates the bitmap clockwise by angle degrees and writes it over the file at path.
	 */
	public static void rotateAndSaveBitmap(String path, int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		saveBitmapToFile(rotated, path);
	}

	/**
	 * The clockwise angle that shows the picture upright, read from its EXIF orientation. 0 when
	 * the file has none or cannot be read.
	 */
	public static int getAngleToRotatePicture(File file) {
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			return getAngleToRotate(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * EXIF orientation to clockwise degrees: 6 gives 90, 3 gives 180, 8 gives 270, anything else 0.
	 */
	public static int getAngleToRotate(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	/* ***************** */
	/* STRINGS & NUMBERS */
	/* ***************** */

	/**
	 * Makes a stored picture link loadable: a protocol-relative link ("//host/x") or one without a
	 * scheme ("host/x") gets "https:" / "https://". Null stays null.
	 */
	public static String fixProfilePicLink(String link) {
		if (!$(link))
			return null;
		String l = link.trim();
		if (l.startsWith("//"))
			return "https:" + l;
		if (l.length() > 0 && !l.contains("://"))
			return "https://" + l;
		return l;
	}

	/**
	 * The text after the last dot of the file name, without query or fragment: "a/b.pdf?x=1" gives
	 * "pdf". "" when there is none.
	 */
	public static String getExtension(String url) {
		if (!$(url))
			return "";
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0)
			path = path.substring(0, cut);
		cut = path.indexOf('#');
		if (cut >= 0)
			path = path.substring(0, cut);
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		return dot > slash ? path.substring(dot + 1) : "";
	}

	/**
	 * Cuts the text to at most maxLength characters, adding "..." after a cut when addDots holds.
	 */
	public static String trimString(String text, int maxLength, boolean addDots) {
		if (!$(text) || text.length() <= maxLength)
			return text;
		return text.substring(0, maxLength) + (addDots ? "..." : "");
	}

	/**
	 * For example 1536 gives "1.5 KiB" (si false) and 1500 gives "1.5 kB" (si true).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
	}

	/**
	 * True for a JSON object or array.
	 */
	public static boolean isJSONValid(String text) {
		if (!$(text))
			return false;
		try {
			new JSONObject(text);
		} catch (JSONException e) {
			try {
				new JSONArray(text);
			} catch (JSONException e2) {
				return false;
			}
		}
		return true;
	}

	public static int tryParseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * min <= value <= max.
	 */
	public static boolean isBetween(int min, int value, int max) {
		return value >= min && value <= max;
	}

	/**
	 * True when the text view's last line is cut with an ellipsis. Needs a laid out view.
	 */
	public static boolean isEllipsised(TextView textView) {
		Layout layout = textView.getLayout();
		if (!$(layout))
			return false;
		int lines = layout.getLineCount();
		return lines > 0 && layout.getEllipsisCount(lines - 1) > 0;
	}

	/**
	 * Distance in metres between two points (haversine on a 6371 km sphere), with the elevation
	 * difference el1 - el2 (metres) taken into account.
	 */
	public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
		final double R = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c;
		double height = el1 - el2;
		return Math.sqrt(d * d + height * height);
	}

	/* *** */
	/* GPS */
	/* *** */

	/**
	 * When GPS is off, asks the user to turn it on in the location settings. With finishOnCancel,
	 * refusing closes the activity.
	 */
	public static void displayPromptForEnablingGPS(final Activity activity, final boolean finishOnCancel) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if ($(lm) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return;
		new AlertDialog.Builder(activity)
				.setMessage("Enable GPS to find your current location.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (finishOnCancel)
							activity.finish();
					}
				})
				.create()
				.show();
	}
}
