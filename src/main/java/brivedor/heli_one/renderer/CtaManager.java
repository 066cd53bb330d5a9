/*
 * Shows the buy-reinforcement call to action at most once per CtaManager. It appears the first
 * time the button is reported visible. It hides when the button is no longer visible, when the
 * button is touched, or after 2000 ms of accumulated frame time. State only moves from NEVER_SHOWN
 * to SHOWING to SHOWN_ONCE, so updates after that have no effect. onFrameUpdate must run every
 * frame to advance the timer.
 */
package brivedor.heli_one.renderer;

import brivedor.util.ElapsedFrameTimes;

//
// This class manages the Call to Action (CTA) shown to the player,
// currently the one for buying reinforcements.
//
public class CtaManager {
	
	public enum CTA_STATE
	{
		NEVER_SHOWN,
		SHOWING,
		SHOWN_ONCE
	}
	
	public enum ElapsedTimes
	{
		CTA_BUY_REINFORCEMENT
	}
	
	//
	// Private data members
	//
	private GameViewWidgetWrapper gameViewWidgetWrapper_;
	private ElapsedFrameTimes elapsedFrameTimes_;
	private CTA_STATE ctaBuyReinforcementState_;
	private static int SHOW_TIME_CTA_BUY_REINFORCEMENT = 2000;
	
	//
	// Public functions
	//
	public CtaManager(GameViewWidgetWrapper gameViewWidgetWrapper)
	{
		gameViewWidgetWrapper_ = gameViewWidgetWrapper;
	    // One timer slot per ElapsedTimes constant, indexed by ordinal.
	    elapsedFrameTimes_ = new ElapsedFrameTimes(ElapsedTimes.values().length);
		
	    ctaBuyReinforcementState_ = CTA_STATE.NEVER_SHOWN;
	}
	
	public void onBuyReinforcementButtonUpdate(boolean buyReinforcementButtonVisible)
	{
		if (!buyReinforcementButtonVisible &&
			ctaBuyReinforcementState_ == CTA_STATE.SHOWING)
		{
			gameViewWidgetWrapper_.showBuyReinforcementCta(false);
			ctaBuyReinforcementState_ = CTA_STATE.SHOWN_ONCE;
		}
		else if (buyReinforcementButtonVisible &&
				 ctaBuyReinforcementState_ == CTA_STATE.NEVER_SHOWN)
		{
			gameViewWidgetWrapper_.showBuyReinforcementCta(true);
			ctaBuyReinforcementState_ = CTA_STATE.SHOWING;
			// The timer restarts here, so the 2000 ms is counted from the moment the CTA appears.
			elapsedFrameTimes_.resetElapsedTime(ElapsedTimes.CTA_BUY_REINFORCEMENT.ordinal());
		}
	}
	
	public void onBuyReinforceButtonTouch()
	{
		// A touch is handled like the button disappearing, so it acts only while the CTA is
		// SHOWING.
		onBuyReinforcementButtonUpdate(false);
	}
	
	public void onFrameUpdate(int lastFrameLengthMsec)
	{
        // Time is advanced before the check, so the frame that crosses 2000 ms hides the CTA in
        // the same call.
        elapsedFrameTimes_.onFrameUpdate(lastFrameLengthMsec);
		if (ctaBuyReinforcementState_ == CTA_STATE.SHOWING &&
			elapsedFrameTimes_.didTimeElapseMsec(ElapsedTimes.CTA_BUY_REINFORCEMENT.ordinal(), SHOW_TIME_CTA_BUY_REINFORCEMENT))
		{
			gameViewWidgetWrapper_.showBuyReinforcementCta(false);
			ctaBuyReinforcementState_ = CTA_STATE.SHOWN_ONCE;
		}
	}
}
