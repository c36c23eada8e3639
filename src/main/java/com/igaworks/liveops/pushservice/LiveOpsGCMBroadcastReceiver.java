/*
 * Routes incoming GCM pushes meant for this SDK to GCMIntentService and hides them from other
 * receivers, lets every other push pass on, and stores registration IDs that differ from the one
 * kept for this SDK. A RECEIVE intent is claimed when its signature extra parses as true or,
 * failing that, when its "from" extra equals the fixed sender ID. A claimed push starts the
 * service under a wake lock, sets RESULT_CANCELED and aborts the ordered broadcast. Any other push
 * gets RESULT_OK and is not aborted.
 */
package com.igaworks.liveops.pushservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.igaworks.core.IgawLogger;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.utils.LiveOpsLogger;

public class LiveOpsGCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		// Fixed sender ID compared with the "from" extra, so a push from this sender is claimed
		// even without the signature extra.
		String igawSenderID = "910677924034";
		try
		{
			String action = intent.getAction();
			IgawLogger.Logging(context, "LiveOps", "LiveOpsGCMBroadcastReceiver onReceive() >> action : " + action, 3);
			
			// An intent with no action makes equals throw, and only the outer catch logs it.
			if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {

				// GCM message is received.
				
				try
				{
					// extra that marks LiveOps messages, used to tell them from 3rd party messages
					
					String igawSignatureStr = intent.getExtras().getString("com.igaworks.liveops.sender.id");
					boolean igawSignature = false;
					
					// parseBoolean is true only for "true" in any case; a missing extra or other
					// text leaves false, so the sender check decides.
					if(igawSignatureStr != null)
						igawSignature = Boolean.parseBoolean(igawSignatureStr);
					
					LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver >> onReceive() igawSignature = "+igawSignature, 2);

					
					if(igawSignature)
					{
                       
						// Pointing the same intent at this app's GCMIntentService hands all its
						// extras to that service.
						ComponentName comp = new ComponentName(context.getPackageName(),
								GCMIntentService.class.getName());

						
						startWakefulService(context, (intent.setComponent(comp)));
						LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver: Process GCM broadcast message", 2, false);
						// A cancelled result plus abortBroadcast keeps lower-priority receivers of
						// the ordered broadcast from seeing the push.
						setResultCode(Activity.RESULT_CANCELED);
						abortBroadcast();  //Stop broadcast
						
					}else
					{
						String senderID = intent.getExtras().getString("from");
						if(senderID != null){
							LiveOpsLogger.logging(context, "LiveOps", "GCM Sender ID: "+senderID, 2);
						}
						
						if(senderID != null && senderID.equals(igawSenderID)){
							ComponentName comp = new ComponentName(context.getPackageName(),
									GCMIntentService.class.getName());

							startWakefulService(context, (intent.setComponent(comp)));
							LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver: Stop forwarding GCM broadcast message", 2);
							setResultCode(Activity.RESULT_CANCELED);
							abortBroadcast();  //Stop broadcast
						}else{
							// No abort here, so the push continues to the other receivers.
							setResultCode(Activity.RESULT_OK);
							LiveOpsLogger.logging(context, "LiveOps", "GCMBroadcastReceiver: Forward GCM message", 2, false);
						}
						
					}
				}catch(Exception e)
				{
					Log.e("LiveOps", "At LiveOpsGCMBroadcastReceiver: "+ e.getMessage());
				}
				
			
			}else if(action.equals("com.google.android.c2dm.intent.REGISTRATION"))
			{
				try
				{
					String latestRegID = intent.getStringExtra("registration_id");
					LiveOpsLogger.logging(context, "LiveOps","LiveOpsGCMBroadcastReceiver onReceive() >> registrationID : " + latestRegID, 3);
					String liveopsRegID = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(context);

					// Only a non-null ID that differs from this SDK's stored ID is saved, as
					// another GCM client's ID; a match or a null changes nothing.
					if(latestRegID != null && !latestRegID.equals(liveopsRegID))
					{
						LiveOpsCommonDAO.getInstance().set3rdGCMRegistrationId(context, latestRegID);
					}
				}catch(Exception e)
				{
					Log.e("LiveOps", "At LiveOpsGCMBroadcastReceiver: "+ e.getMessage());
				}
				
			}
		}catch(Exception e)
		{
			Log.e("LiveOps", "LiveOpsGCMBroadcastReceiver error: "+ e.getMessage());
		}catch(OutOfMemoryError Err){
			Log.w("IGAW_QA", "LiveOpsGCMBroadcastReceiver OOM Error: "+ Err.getMessage());
		}

	}

	
}
