/*
 * Scales ARGB colours by the global colour multiplier read from the options config, optionally
 * also dimming alpha by a shared fade brightness, and picks a particle thickness from the same
 * multiplier. The two shorter overloads read the multiplier and delegate to the float overload.
 */
package brivedor.util;

import android.graphics.Color;

import brivedor.heli_one.Config;

public class ColorScheme
{
	public static float gameFadeInOutBrightness_ = 1.0f;

	public static int getBrightnessAdjustedColor(int color, boolean includeFadeInOut)
	{
		float brightnessMulForColor = Config.getSingleton().getOptionsItemFloat("color_global_mul");
		
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		
		return getBrightnessAdjustedColor(a, r, g, b, brightnessMulForColor, includeFadeInOut);
	}
	
	public static int getBrightnessAdjustedColor(int a, int r, int g, int b, boolean includeFadeInOut)
	{
		float brightnessMulForColor = Config.getSingleton().getOptionsItemFloat("color_global_mul");
		return getBrightnessAdjustedColor(a, r, g, b, brightnessMulForColor, includeFadeInOut);
	}

	
	public static int getBrightnessAdjustedColor(int a, int r, int g, int b, float brightnessMulForColor, boolean includeFadeInOut)
	{
		// Only alpha gets the fade factor. Channels are truncated to int and capped at 255; for
		// example, r 200 at multiplier 1.5 gives 255, and alpha 255 with fade 0.5 gives 191.
		a = (int)(a * brightnessMulForColor * (includeFadeInOut ? gameFadeInOutBrightness_ : 1.0f));
		r *= brightnessMulForColor;
		g *= brightnessMulForColor;
		b *= brightnessMulForColor;
		
		a = a > 255 ? 255 : a;
		r = r > 255 ? 255 : r;
		g = g > 255 ? 255 : g;
		b = b > 255 ? 255 : b;
		
		return Color.argb( (int)a, (int)r, (int)g, (int)b);
	}

	
	
	
	public static float getBrightnessAdjustedParticleThickness()
	{
		if (Config.getSingleton().getOptionsItemFloat("color_global_mul") > 1.76f)
			return 1.5f;
		else
		if (Config.getSingleton().getOptionsItemFloat("color_global_mul") > 1.4000001f)
			return 1.0f;
		else
			return 0.8f;
	}
}
