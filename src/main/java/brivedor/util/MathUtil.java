/*
 * Offers a point-in-triangle test and random number helpers built on one shared Random or on a
 * caller's RandomSequence.
 */
package brivedor.util;

import java.util.Random;

public class MathUtil
{
	private static Random randomGenerator_ = new Random();
	
	static public boolean isPointInTriangle(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y, float px, float py)
	{
		// check for point inside triangle
		// parity test on each side of the triangle (point inside ABC if the sign of cross products for all 3 sides are same)	
		float fAB = (py-p1y)*(p2x-p1x)-(px-p1x)*(p2y-p1y);
        float fCA = (py-p3y)*(p1x-p3x)-(px-p3x)*(p1y-p3y);
        float fBC = (py-p2y)*(p3x-p2x)-(px-p2x)*(p3y-p2y);
        // Requires all three cross products to share a sign, so a point exactly on an edge or
        // vertex gives zero and counts as outside.
        return (fAB * fBC > 0 && fBC * fCA > 0);
	}

	
	public static int getRandomInt(int min, int max)
	{
		return getRandomIntRandomObj(min, max, randomGenerator_);
	}
	
	public static int getRandomInt(int min, int max, RandomSequence randomSequence)
	{
		return getRandomIntRandomObj(min, max, randomSequence.getRandomObj());
	}
	
	/**
	 * The result runs from min inclusive to max exclusive, so (2,5) gives 2 to 4. When max is not
	 * above min it returns the integer midpoint, so (5,3) gives 4.
	 */
	private static int getRandomIntRandomObj(int min, int max, Random randomObj)
	{
		if (max <= min)
			return (min + max) / 2;
		else
			return randomObj.nextInt(max - min) + min;
	}

	public static int getRandomInt(int max)
	{
		if (max >= 0)
			return randomGenerator_.nextInt(max);
		else
			return max;
	}

	public static float getRandomFloat(float min, float max)
	{
		if (max <= min)
			return (min + max) / 2;
		else
			return randomGenerator_.nextFloat() * (max - min) + min;
	}
	public static float getRandomFloat(float max)
	{
		if (max < 0)
			return max;
		else
			return max * randomGenerator_.nextFloat();
	}

}
