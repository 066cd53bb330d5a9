/*
 * A plain View whose constructor hands only the context to View; the size and ad unit id are not
 * stored.
 */
package brivedor.util.FakeAdMod;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
	public enum AdSize
	{
		BANNER
	}
	
	public void loadAd(AdRequest adRequest)
	{
	}

	public AdView(Context context, AdSize banner, String adUnitId)
	{
		super(context);
	}
}
