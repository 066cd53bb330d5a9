/*
 * Holds no fields or methods; here it is only the parameter type of AdView.loadAd.
 */
package brivedor.util.FakeAdMod;

public class AdRequest
{
}
