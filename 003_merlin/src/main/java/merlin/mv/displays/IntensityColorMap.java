/*
 * Maps an intensity to a blue-green-red ramp. Values are clamped to 0..1; from 0 to 0.5 blue fades
 * into green, and above 0.5 green fades into red.
 */
package merlin.mv.displays;

import java.awt.Color;

/** A simple intensity based color map */
public class IntensityColorMap {
	
	private static float clampIntensity(float intensity) {
		if (intensity > 1.0f) {
			intensity = 1.0f;
		} else if (intensity < 0.0f) {
			intensity = 0.0f;
		}
		return intensity;
	}
	
	// intensity from 0.0 (cool) to 1.0 (hot)
	public static Color color(float intensity, float alpha) {

		intensity = clampIntensity(intensity);
		float temp = 2.0f * intensity;

		float r,g,b;
		
		// At 0.25, temp is 0.5, which gives r 0, g 0.5 and b 0.5. At 0.75, temp is 1.5, which
		// gives r 0.5, g 0.5 and b 0.
		if (intensity <= 0.5f) {
			r = 0.0f;
			g = temp;
			b = 1.0f - temp;
		} else {
			r = temp - 1.0f;
			g = 2.0f - temp;
			b = 0.0f;
		}
		
		return new Color(r,g,b,alpha);
		
	}
	
	public static Color color(double intensity, float alpha) {
		return color((float) intensity, alpha);
	}
	
	/**
	 * red, green and blue each return the same channel value that color computes, one channel at a
	 * time.
	 */
	public static float red(float intensity) {
		intensity = clampIntensity(intensity);
		
		if (intensity <= 0.5f) {
			return 0.0f;
		} else {
			return -1.0f + 2.0f * intensity;
		}
		
	}

	public static float green(float intensity) {
		intensity = clampIntensity(intensity);
		
		if (intensity <= 0.5f) {
			return 2.0f * intensity;
		} else {
			return 2.0f - 2.0f * intensity;
		}
		
	}
	
	public static float blue(float intensity) {
		intensity = clampIntensity(intensity);
		
		if (intensity <= 0.5f) {
			return 1.0f - 2.0f * intensity;
		} else {
			return 0.0f;
		}
		
	}
	
}
