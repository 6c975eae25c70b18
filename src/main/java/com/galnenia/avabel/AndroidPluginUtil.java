/*
 * Renders one line of text into an ARGB bitmap with white anti-aliased paint, then returns the
 * pixels as an int array or uploads them straight into a region of a GL texture. Font choice is
 * shared static state: LoadFont caches one typeface from the app's assets, SetMonoSpaceFont
 * switches to the system monospace face, and GetPaint applies whichever is active unless the
 * caller passes disableTF. Errors during drawing are swallowed, so callers get a transparent
 * bitmap or a zero-filled array instead of an exception.
 */
package com.galnenia.avabel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import com.unity3d.player.UnityPlayer;

public class AndroidPluginUtil {

	protected static Bitmap CreateTextBmp(int maxWidth, int maxHeight, int fontSize,
			String text, boolean disableTF)
	{
		Bitmap textBmp = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
		textBmp.eraseColor(0x00000000);

		try
		{
			Paint p = GetPaint(fontSize, disableTF);
			Paint.FontMetrics fm = p.getFontMetrics();
			Canvas canvas = new Canvas(textBmp);

			// The baseline is placed so the line box sits at the bottom of the bitmap: start from
			// the height left above one line, nudge down by fontSize*0.8/16, then add -top. For
			// example, with maxHeight 32, fontSize 20, top -20 and bottom 5: 32-25 = 7, plus 1,
			// plus 20, gives a baseline at 28.
			float y = maxHeight - (fm.bottom - fm.top);
			y = y + (fontSize * (0.8f)) / 16.0f;
			y += -fm.top;

			canvas.drawText(text, 0.0f, y, p);
		}
		catch (Throwable t)
		{
		}

		return textBmp;
	}

	public static int[] CreateTextRaster(
			int maxWidth,
			int maxHeight,
			int fontSize,
			String text,
			boolean disableTF)
	{
		int[] pixels = new int[maxWidth * maxHeight];

		try
		{
			Bitmap textBmp = CreateTextBmp(maxWidth, maxHeight, fontSize, text, disableTF);
			// The stride is maxWidth, which matches the bitmap width, so pixels is filled row by
			// row as ARGB ints.
			textBmp.getPixels(pixels, 0, maxWidth, 0, 0, maxWidth, maxHeight);
		}
		catch (Throwable t)
		{
		}

		return pixels;
	}

	public static void CreateTextRasterDirect(
			int target,
			int x, int y,
			int maxWidth,
			int maxHeight,
			int fontSize,
			String text,
			boolean disableTF)
	{
		try
		{
			Bitmap textBmp = CreateTextBmp(maxWidth, maxHeight, fontSize, text, disableTF);
			// Overwrites mip level 0 of the texture bound to target at offset (x, y), so this must
			// run on the thread that owns the current GL context.
			GLUtils.texSubImage2D(target, 0, x, y, textBmp);
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * True disableTF skips any custom typeface.
	 */
	private static Paint GetPaint(int fontSize, boolean disableTF)
	{
		Paint paint = new Paint();

		try
		{
			paint.setTextSize(fontSize);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
			paint.setAntiAlias(true);

			if (!disableTF)
			{
				if (m_isMonoSpaceFont)
				{
					paint.setTypeface(Typeface.MONOSPACE);
				}
				else if (m_typeface != null)
				{
					paint.setTypeface(m_typeface);
				}
			}
		}
		catch (Throwable t)
		{
		}

		return paint;
	}

	public static boolean IsLoadedFont()
	{
		return (m_typeface != null);
	}

	public static void LoadFont(String filename)
	{
		// A loaded typeface is kept until ReleaseFont is called, so later calls naming another
		// file are ignored.
		if (	m_typeface != null ||
				filename == null ||
				filename == "")
		{
			return;
		}

		try
		{
			m_typeface = Typeface.createFromAsset(UnityPlayer.currentActivity.getAssets(), filename);
		}
		catch (Exception e)
		{
		}
	}

	public static float MeasureText(String text, int fontSize, boolean disableTF)
	{
		if (text == null)
		{
			return 0.0f;
		}
		// If building the paint or measuring throws, this fallback of one fontSize per character
		// is returned.
		float width=text.length()*fontSize;
		try
		{
			Paint p = GetPaint(fontSize, disableTF);
			width = p.measureText(text);
		}
		catch (Throwable t)
		{
		}

		return width;
	}

	public static void ReleaseFont()
	{
		if (m_typeface != null)
			m_typeface = null;
	}

	public static boolean SetMonoSpaceFont(boolean flag)
	{
		m_isMonoSpaceFont = flag;
		try
		{
			if (m_isMonoSpaceFont)
			{
				Paint p = new Paint();
				p.setTextSize(16.0f);
				p.setStyle(Paint.Style.STROKE);
				p.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
				p.setAntiAlias(true);
				p.setTypeface(Typeface.MONOSPACE);
				// The monospace flag stays on only if a narrow glyph and a wide glyph measure the
				// same at 16 px; otherwise the return value is false and GetPaint uses the loaded
				// typeface or the default.
				m_isMonoSpaceFont =
					(p.measureText("i") == p.measureText("M"));
			}
		}
		catch (Throwable t)
		{
		}

		return m_isMonoSpaceFont;
	}

	/**
	 * Shared by all calls and read by GetPaint on every render and measure.
	 */
	static boolean m_isMonoSpaceFont = false;
	static Typeface m_typeface = null;
}
