/*
 * Replacement back end written for this project (stubs/server): the app's own server can't be had,
 * so this small program stands in for it on this machine. Not the product's server code.
 *
 * The images the server hands out that nobody uploaded: the pictures the data file names (drawn
 * from their colour and label), static map images drawn from the query (centre, zoom, size,
 * markers), and thumbnails of stored pictures.
 */
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class Pictures {

	private Pictures() {
	}

	static byte[] placeholder(int width, int height, String color, String label) {
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(parseColor(color, new Color(0x9E9E9E)));
		g.fillRect(0, 0, width, height);
		if (label != null && !label.isEmpty()) {
			try {
				g.setColor(Color.WHITE);
				int size = Math.max(10, Math.min(height / 3, width / Math.max(2, label.length())));
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
				FontMetrics fm = g.getFontMetrics();
				g.drawString(label, (width - fm.stringWidth(label)) / 2, (height - fm.getHeight()) / 2 + fm.getAscent());
			} catch (Throwable noFonts) {
				// a machine without fonts still gets the coloured picture
			}
		}
		g.dispose();
		return png(im);
	}

	/** A scaled copy (longest side 200 px) of a stored picture, or the picture itself when it can't be read. */
	static byte[] thumbnail(byte[] picture) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(picture));
			if (src == null) return picture;
			int max = 200;
			double f = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			return png(dst);
		} catch (Exception e) {
			return picture;
		}
	}

	private static final class Marker {
		double lat, lng;
		Color color;
	}

	/**
	 * A static map like maps.googleapis.com/maps/api/staticmap: size=WxH, center=lat,lng, zoom=N and any
	 * number of markers=color:C|lat,lng|lat,lng. Without a centre the markers' middle is used; without a
	 * zoom the markers are fitted in.
	 */
	static byte[] staticMap(String rawQuery) {
		int width = 600, height = 300;
		Double cLat = null, cLng = null;
		Integer zoom = null;
		List<Marker> markers = new ArrayList<>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) continue;
				String k = Req.decode(pair.substring(0, eq));
				String v = Req.decode(pair.substring(eq + 1));
				try {
					switch (k) {
						case "size": {
							String[] wh = v.toLowerCase(Locale.ROOT).split("x");
							width = Math.max(1, Math.min(2048, Integer.parseInt(wh[0].trim())));
							height = Math.max(1, Math.min(2048, Integer.parseInt(wh[1].trim())));
							break;
						}
						case "center": {
							String[] ll = v.split(",");
							cLat = Double.parseDouble(ll[0].trim());
							cLng = Double.parseDouble(ll[1].trim());
							break;
						}
						case "zoom":
							zoom = Integer.parseInt(v.trim());
							break;
						case "markers": {
							Color color = new Color(0xE53935);
							// Only "color:" and "lat,lng" pieces are read here, so marker labels,
							// sizes and addresses given as place names are left out, where the
							// public map service draws labels, sizes and geocoded places.
							for (String piece : v.split("\\|")) {
								if (piece.startsWith("color:")) {
									color = parseColor(piece.substring(6), color);
								} else if (piece.contains(",")) {
									String[] ll = piece.split(",");
									Marker m = new Marker();
									m.lat = Double.parseDouble(ll[0].trim());
									m.lng = Double.parseDouble(ll[1].trim());
									m.color = color;
									markers.add(m);
								}
							}
							break;
						}
						default:
							break;
					}
				} catch (RuntimeException ignored) {
					// a part that doesn't read is left out, as a map service would ignore it
				}
			}
		if (cLat == null) {
			double sLat = 0, sLng = 0;
			for (Marker m : markers) {
				sLat += m.lat;
				sLng += m.lng;
			}
			cLat = markers.isEmpty() ? 0 : sLat / markers.size();
			cLng = markers.isEmpty() ? 0 : sLng / markers.size();
		}
		if (zoom == null) {
			zoom = 13;
			while (zoom > 1 && !fits(markers, cLat, cLng, zoom, width, height)) zoom--;
		}
		double scale = 256 * Math.pow(2, zoom);
		double cx = x(cLng, scale), cy = y(cLat, scale);

		// Only a flat background and a 64-pixel grid that moves with the centre are drawn here,
		// with no roads, places or other map imagery as the public service renders.
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xECEFF1));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xCFD8DC));
		g.setStroke(new BasicStroke(1f));
		for (int gx = (int) (-(cx - width / 2.0) % 64 + 64) % 64; gx < width; gx += 64) g.drawLine(gx, 0, gx, height);
		for (int gy = (int) (-(cy - height / 2.0) % 64 + 64) % 64; gy < height; gy += 64) g.drawLine(0, gy, width, gy);
		for (Marker m : markers) {
			int px = (int) Math.round(x(m.lng, scale) - cx + width / 2.0);
			int py = (int) Math.round(y(m.lat, scale) - cy + height / 2.0);
			g.setColor(m.color);
			g.fillOval(px - 8, py - 22, 16, 16);
			// Each pin is a circle over a triangle with its tip on the point, always the same size
			// and never lettered.
			g.fillPolygon(new int[]{px - 6, px + 6, px}, new int[]{py - 11, py - 11, py}, 3);
			g.setColor(Color.WHITE);
			g.fillOval(px - 3, py - 17, 6, 6);
		}
		g.dispose();
		return png(im);
	}

	private static boolean fits(List<Marker> markers, double cLat, double cLng, int zoom, int w, int h) {
		double scale = 256 * Math.pow(2, zoom);
		for (Marker m : markers) {
			double dx = Math.abs(x(m.lng, scale) - x(cLng, scale)), dy = Math.abs(y(m.lat, scale) - y(cLat, scale));
			if (dx > w / 2.0 - 20 || dy > h / 2.0 - 25) return false;
		}
		return true;
	}

	private static double x(double lng, double scale) {
		return (lng + 180) / 360 * scale;
	}

	private static double y(double lat, double scale) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
	}

	static Color parseColor(String c, Color def) {
		if (c == null) return def;
		String s = c.trim().toLowerCase(Locale.ROOT);
		try {
			if (s.startsWith("#")) return new Color(Integer.parseInt(s.substring(1), 16));
			// An eight-digit 0xRRGGBBAA value reads only its first six digits here, so a colour
			// given with transparency comes out opaque.
			if (s.startsWith("0x")) return new Color(Integer.parseInt(s.substring(2, Math.min(8, s.length())), 16));
		} catch (NumberFormatException e) {
			return def;
		}
		switch (s) {
			case "red": return new Color(0xE53935);
			case "blue": return new Color(0x1E88E5);
			case "green": return new Color(0x43A047);
			case "yellow": return new Color(0xFDD835);
			case "orange": return new Color(0xFB8C00);
			case "purple": return new Color(0x8E24AA);
			case "black": return Color.BLACK;
			case "white": return Color.WHITE;
			case "gray": case "grey": return Color.GRAY;
			// "brown", a marker colour the public map service accepts, is not listed here and
			// gives def.
			default: return def;
		}
	}

	/** The EXIF orientation of a JPEG (1 = upright, also when there is none). */
	static int exifOrientation(byte[] b) {
		try {
			if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) return 1;
			int i = 2;
			while (i + 4 <= b.length && (b[i] & 0xFF) == 0xFF) {
				int marker = b[i + 1] & 0xFF;
				int len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
				if (marker == 0xE1 && i + 10 <= b.length && b[i + 4] == 'E' && b[i + 5] == 'x' && b[i + 6] == 'i' && b[i + 7] == 'f') {
					int tiff = i + 10;
					boolean le = b[tiff] == 'I';
					int ifd = tiff + u32(b, tiff + 4, le);
					int entries = u16(b, ifd, le);
					for (int e = 0; e < entries; e++) {
						int at = ifd + 2 + e * 12;
						if (u16(b, at, le) == 0x0112) {
							int o = u16(b, at + 8, le);
							return o >= 1 && o <= 8 ? o : 1;
						}
					}
					return 1;
				}
				if (marker == 0xDA) break; // image data: no EXIF before it
				i += 2 + len;
			}
		} catch (RuntimeException truncated) {
			// a broken header counts as upright
		}
		return 1;
	}

	private static int u16(byte[] b, int at, boolean le) {
		return le ? (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) : ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
	}

	private static int u32(byte[] b, int at, boolean le) {
		return le ? u16(b, at, true) | (u16(b, at + 2, true) << 16) : (u16(b, at, false) << 16) | u16(b, at + 2, false);
	}

	static String sniffType(byte[] b, String filename) {
		if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "image/jpeg";
		if (b.length > 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') return "application/pdf";
		String f = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
		if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
		if (f.endsWith(".png")) return "image/png";
		if (f.endsWith(".pdf")) return "application/pdf";
		if (f.endsWith(".txt")) return "text/plain";
		return "application/octet-stream";
	}

	static String extension(String contentType, String filename) {
		switch (contentType) {
			case "image/jpeg": return "jpg";
			case "image/png": return "png";
			case "image/gif": return "gif";
			case "application/pdf": return "pdf";
			case "text/plain": return "txt";
			default:
				if (filename != null) {
					int dot = filename.lastIndexOf('.');
					if (dot >= 0 && dot < filename.length() - 1) {
						String e = filename.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
						if (!e.isEmpty()) return e.toLowerCase(Locale.ROOT);
					}
				}
				return "bin";
		}
	}

	private static byte[] png(BufferedImage im) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(im, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
