package com.aldenor.blesdk.triggering;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.scan.ScanBeacon;
import com.aldenor.blesdk.model.scan.ScanTrigger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Here the triggering of objects will be managed according to the configuration of each trigger.
 *
 * mMappingBeaconTriggers holds, for each beacon id, the associated triggers.
 *
 * Each received RSSI is checked against the BeaconConfig of the triggers linked to the beacon.
 */
public class Triggering
{
	/**
	 * Hashmap with beacon id that are linked to several triggers with their configuration
	 */
	private HashMap<String, List<ScanTrigger>> mMappingBeaconTriggers =  new HashMap<String, List<ScanTrigger> >();

	/**
	 * Reference to android application context
	 */
	private WeakReference<Context> contextWeakReference;

	/**
	 * Triggers whose zone has been marked as triggered; they are not triggered in again
	 * until their zone is cleared.
	 */
	private List<ScanTrigger> triggersTriggered = new ArrayList<ScanTrigger>();

	/**
	 * FOR DEBUG ONLY !
	 * logs the message and broadcasts it as a debug message
	 */
	public void sendDebugMessage(String message)
	{
		// Logs and broadcasts the message; needs the context still alive, as the weak reference is
		// dereferenced without a check.
		Log.d("DEBUG", ""+message);

		Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
		intent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE, message);
		contextWeakReference.get().sendBroadcast(intent);
	}

	public Triggering(Context applicaitonContext, HashMap<String, List<ScanTrigger>> mMappingBeaconTriggers)
	{
		// Only the application context is kept, and weakly, so this object never holds an activity
		// alive.
		this.contextWeakReference = new WeakReference<Context>(applicaitonContext.getApplicationContext());
		// The map passed in is kept as is, not copied, so later changes to it by the caller are
		// seen here.
		this.mMappingBeaconTriggers = mMappingBeaconTriggers;
	}

	/**
	 * Receiving on update on a beacon.. we will check if an acion is required or not
	 * @param beaconID
	 * @param rssi rssi received for this beacon.
	 */
	public List<TriggerAction> processBeacon(String beaconID,  int rssi, String currentTour)
	{
		try
		{
			// Null when no trigger is mapped to this beacon id; the method then returns null
			// rather than an empty list.
			List<ScanTrigger> triggers =  mMappingBeaconTriggers.get(beaconID);

			List<TriggerAction> results = new ArrayList<TriggerAction>();
			//me might have several triggers associated to the same beacon
			if(triggers != null)
			{
				for (ScanTrigger trigger : triggers)
				{
					TriggerAction result = processTrigger(beaconID, trigger, rssi, currentTour);
					if(result != null)
						results.add(result);
				}
				// May be empty when no linked trigger needs an action; null only means an unknown
				// beacon or a thrown exception.
				return results;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Counts this RSSI against the trigger's beacon config, then returns an action when the
	 * trigger enters or leaves range, or null.
	 */
	private TriggerAction processTrigger(String beaconID, ScanTrigger trigger, int rssi, String currentTour)
	{
		//get equivalent ScanBeaon, so we can save the RSSI history for this one
		ScanBeacon foundBeacon = null;

		if(trigger.scanBeacons != null)
		{
			for (ScanBeacon beacon : trigger.scanBeacons)
			{
				// No break, so when several scan beacons share the id the last one wins.
				if(beacon.getId().equals(beaconID))
					foundBeacon = beacon;
			}
		}


		if(foundBeacon != null)
		{
			if(trigger.getConfigBeacons() == null || trigger.getConfigBeacons().size() == 0)
				return null;

			for (BeaconConfig beacon : trigger.getConfigBeacons())
			{
				if(beacon.getIdBeacon().equals(foundBeacon.getId()))
				{
					// RSSI at or above rssiIn counts as in, below rssiOut as out; values between
					// the two thresholds count as neither, which gives hysteresis. For example,
					// with in -70 and out -85, a reading of -78 changes no count.
					if(rssi >= beacon.getRssiIn())
						foundBeacon.addCountIn();
					else if(rssi < beacon.getRssiOut())
						foundBeacon.addCountOut();
				}
			}

			//trigger in?, but we shall not be only triggered if trigger has never triggered it in, or not filtered by tour
			if(trigger.isInRange() && !triggersTriggered.contains(trigger))
			{
				// Used only to make the debug message readable.
				String zoneName = "";
				if(trigger.getName() != null && trigger.getName().length()>0)
					zoneName = "("+trigger.getName()+")";
				sendDebugMessage("Trigger : "+trigger.getIdZone()+zoneName+" is in range");

				//check if filtered
				if(currentTour != null && trigger.getIdTours() != null && trigger.getIdTours().size() > 0)
				{
					// A trigger with tours set fires only when the current tour id equals one of
					// its ids, so tour "12" does not match id "1".
					boolean isTourFiltered = true;
					for (String tourId : trigger.getIdTours())
					{
						if(tourId != null && currentTour.equals(tourId))
							isTourFiltered = false;
					}

					if(isTourFiltered)
					{
						sendDebugMessage("Trigger filtered by current Tour. SKIP TRIGGERING");
						return null;
					}
				}

				// The in-action decides which area event is reported; any value other than
				// ENTERING or LEAVING yields no action.
				if(trigger.getTriggerInAction().equalsIgnoreCase("ENTERING"))
					return new TriggerAction(trigger.getIdZone(), BleScan.ACTION.ENTERING_AREA);
				else if(trigger.getTriggerInAction().equalsIgnoreCase("LEAVING"))
					return new TriggerAction(trigger.getIdZone(), BleScan.ACTION.LEAVING_AREA);
			}
			//trying to get out, only if it has been triggered IN, but not OUT
			else if(triggersTriggered.contains(trigger) && trigger.isOutOfRange())
			{
				// Out-actions are only checked for triggers already marked triggered, so a trigger
				// never reports out before it has been marked.
				if(trigger.getTriggerOutAction().equalsIgnoreCase("ENTERING"))
					return new TriggerAction(trigger.getIdZone(), BleScan.ACTION.ENTERING_AREA);
				else if(trigger.getTriggerOutAction().equalsIgnoreCase("LEAVING"))
					return new TriggerAction(trigger.getIdZone(), BleScan.ACTION.LEAVING_AREA);

			}
		}
		return null;
	}

	/**
	 * Marks every trigger of the zone, across all beacons, so none of them fires an in-action
	 * again until the zone is cleared. A trigger listed under several beacons is added once per
	 * listing.
	 */
	public void setTriggersTriggeredForZoneId(String zoneId)
	{
		sendDebugMessage("setTriggersTriggeredForZoneId for zone "+zoneId);

		Collection<List<ScanTrigger>> dictionnay = mMappingBeaconTriggers.values();
		for (List<ScanTrigger> scanTriggers : dictionnay)
		{
			for (ScanTrigger trigger : scanTriggers)
			{
				if(trigger.getIdZone().equals(zoneId))
					triggersTriggered.add(trigger);
			}
		}
	}

	/**
	 * Undoes setTriggersTriggeredForZoneId and resets the in/out counts of the zone's beacons, so
	 * the range checks start fresh.
	 */
	public void clearTriggersTriggeredForZoneId(String zoneId)
	{
		sendDebugMessage("clearTriggered for zone "+zoneId);

		//we baically have to remove all beacon for zoneId
		Collection<List<ScanTrigger>> dictionnay = mMappingBeaconTriggers.values();
		for (List<ScanTrigger> scanTriggers : dictionnay)
		{
			for (ScanTrigger trigger : scanTriggers)
			{
				if(trigger.getIdZone().equals(zoneId))
				{
					// remove drops one occurrence only; duplicates added when marking may stay in
					// the list.
					triggersTriggered.remove(trigger);
					for (ScanBeacon beacon : trigger.scanBeacons)
						beacon.clearCount();
				}
			}
		}
	}


	/**
	 * The zone id and the area event that processBeacon returns for one trigger.
	 */
	public class TriggerAction
	{
		public String zoneId;
		public BleScan.ACTION action;
		public TriggerAction(String zoneId, BleScan.ACTION action)
		{
			this.zoneId = zoneId;
			this.action = action;
		}
	}

}
