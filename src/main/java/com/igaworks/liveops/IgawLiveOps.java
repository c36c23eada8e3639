/*
 * Static facade for LiveOps push, targeting and popup features. Most setters capture their
 * arguments in a Runnable handed to IgawCommon.igawPubQueue, so persisting to LiveOpsCommonDAO or
 * LiveOpsUser happens off the caller's thread. Network-dependent calls check
 * LiveOpsUtils.isNetworkConnected first; when offline they only log. Popup control reads and
 * clears the shared static state held in PopUpHandler and LiveDialogContentsCreator. Each public
 * method wraps its body in a catch of Exception that prints the stack trace, so exceptions thrown
 * on the calling thread never reach the caller.
 */
package com.igaworks.liveops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.impl.InternalAction;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.livepopup.LiveDialogContentsCreator;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.pushservice.LiveOpsGCMPushEnableEventListener;
import com.igaworks.liveops.pushservice.LiveOpsNotificationCallback;
import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.pushservice.RegistrationIdEventListener;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.bolts_task.Continuation;
import com.igaworks.util.bolts_task.Task;

import java.math.BigDecimal;

public class IgawLiveOps {

	public static final String LIVEOPS_DEEPLINK_JSON_KEY = "com.igaworks.liveops.deepLink";
	public static final String LIVEOPS_DEEPLINK_URL_KEY = "com.igaworks.liveops.deepLinkUrl";
	public static final String TAG = "LiveOps";
	/**
	 * Replaced on each showPopUp retry with a handler on the opener activity's main looper, so the
	 * delayed retry runs on the UI thread.
	 */
	static Handler mHandler;
    /**
     * Set only by the single-argument initialize, on the igawPubQueue thread, after the first
     * LiveOpsPushService.initialize returns.
     */
    static boolean isInitialized = false;

	/**
	 * Push service initialization runs on igawPubQueue; the first call initializes at once, and
	 * later calls initialize again after a delay on a new thread.
	 */
	public static void initialize(final Context context)
	{
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
                    try{
                        // On the first call, the flag is set only after initialize returns without
                        // throwing. A throw is caught below and leaves the flag false, so the next
                        // call tries again immediately.
                        if(!isInitialized) {
                            LiveOpsPushService.initialize(context);
                            isInitialized = true;
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        Log.i(TAG, "LiveOps intialized already");
                                        // The repeat initialize waits 15 seconds on its own
                                        // thread, so the sleep does not block igawPubQueue.
                                        Thread.sleep(15 * 1000);
                                        LiveOpsPushService.initialize(context);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sender-ID variant; all of its work is done by SenderIdInitRunnable on igawPubQueue, and it
	 * does not touch isInitialized.
	 */
	public static void initialize(Context context, String customer_senderIDs){
		try {
			IgawCommon.igawPubQueue.execute(
				new SenderIdInitRunnable(customer_senderIDs, context));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void resume(final Context pContext) {
		try {
			if (LiveOpsUtils.isNetworkConnected(pContext)){
				// Only when online: a Task waits 3 seconds, then ResumeContinuation runs on the
				// background executor. When offline, resume does nothing.
				Task.delay(3 * 1000).continueWith(new ResumeContinuation(pContext), Task.BACKGROUND_EXECUTOR);
			}
            boolean usePauseAPI = false;
            if(usePauseAPI){
                if(PopUpHandler.popupDialog != null && PopUpHandler.currentPopupCpList != null){
                    PopUpHandler.restorePopupForUnity();
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Package-private upload step shared by flush. Online, LiveOpsUser.saveTargetData runs on
	 * InternalAction.NETWORK_EXECUTOR; offline, nothing is sent and only a debug line is logged.
	 */
	static void saveTargetData(final Context context){
        try{
            if (LiveOpsUtils.isNetworkConnected(context)){
                InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        LiveOpsUser.saveTargetData(context);
                    }
                });
            }else{
                Log.d(TAG, "saveTargetData >> You are offline");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * Passes through two executors: igawPubQueue runs the network check, and the upload itself
	 * runs on NETWORK_EXECUTOR.
	 */
	public static void flush(final Context context) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
                    try{
                        IgawLiveOps.saveTargetData(context);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each setTargetingData overload first persists the pair through setTargetData2SP. It then
	 * mirrors the pair into the in-memory LiveOpsUser map, but only when that user object exists.
	 */
	public static void setTargetingData(final Context context, final String key, final String value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						// A null or empty key is ignored silently. This String overload also
						// ignores a null value, so no stored key is ever set to null.
						if (key != null && !key.equals("") && value != null){
							LiveOpsUser.setTargetData2SP(context, key, value);
							// The SharedPreferences write above happens even when there is no
							// in-memory user yet, so the value is still saved.
							if (LiveOpsUser.getLiveOpsUser() != null)
								LiveOpsUser.getLiveOpsUser().put(key, value);
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The int, long and boolean overloads follow the same steps as the String one and check only
	 * the key.
	 */
	public static void setTargetingData(final Context context, final String key, final int value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						if (key != null && !key.equals("")){
							LiveOpsUser.setTargetData2SP(context, key, value);
							if (LiveOpsUser.getLiveOpsUser() != null)
								LiveOpsUser.getLiveOpsUser().put(key, value);
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setTargetingData(final Context context, final String key, final long value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						if (key != null && !key.equals("")){
							LiveOpsUser.setTargetData2SP(context, key, value);
							if (LiveOpsUser.getLiveOpsUser() != null)
								LiveOpsUser.getLiveOpsUser().put(key, value);
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setTargetingData(final Context context, final String key, final float value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						if (key != null && !key.equals("")){
							LiveOpsUser.setTargetData2SP(context, key, value);
							// The float is widened through its decimal string so the in-memory
							// value keeps the digits the caller wrote. For example, 0.1f passed
							// straight to double gives 0.10000000149011612, but
							// BigDecimal("0.1").doubleValue() gives 0.1.
							BigDecimal data = new BigDecimal(String.valueOf(value));
							if (LiveOpsUser.getLiveOpsUser() != null)
								LiveOpsUser.getLiveOpsUser().put(key, data.doubleValue());
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setTargetingData(final Context context, final String key, final boolean value) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
					try{
						if (key != null && !key.equals("")){
							LiveOpsUser.setTargetData2SP(context, key, value);
							if (LiveOpsUser.getLiveOpsUser() != null)
								LiveOpsUser.getLiveOpsUser().put(key, value);
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the push-enable choice locally, then, when online, sends it to the server after 3
	 * seconds through the three-argument overload. A pending temporary flag records any value not
	 * yet confirmed.
	 */
	public static void enableService(final Context context, final boolean enable){
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				public void run() {
                    try{
                        boolean currentValue = LiveOpsCommonDAO.getInstance().getLocalPushEnable(context);
                        // Both conditions must hold to skip: a stored value must exist and it must
                        // equal the request. A first call with nothing stored therefore always
                        // writes and sends.
                        if (currentValue == enable && LiveOpsCommonDAO.getInstance().hasLocalPushEnable(context)){
                            Log.i(TAG, "Current value is " + enable);
                        } else{
                            LiveOpsCommonDAO.getInstance().setLocalPushEnable(context, enable);
                            // The temporary copy stays set until a successful send clears it, so a
                            // failed or offline update remains recorded for a later retry.
                            LiveOpsCommonDAO.getInstance().setTemporaryGcmPushEnable(context , enable);
                            if(LiveOpsUtils.isNetworkConnected(context)){
                                // The 3-second delay runs on Task.BACKGROUND_EXECUTOR. The
                                // three-argument enableService then queues the send back onto
                                // igawPubQueue.
                                Task.delay(3 * 1000).continueWith(new Continuation<Void, Void>() { // 3s wait
                                    public Void then(Task<Void> task) throws Exception { // when delay is completed
                                        enableService(context, enable, new LiveOpsGCMPushEnableEventListener() {
                                            @Override
                                            public void onEnableService(boolean isSuccess) {
                                                // Only success clears the temporary value. On
                                                // failure it is kept, and only a debug line is
                                                // logged.
                                                if (isSuccess)
                                                    LiveOpsCommonDAO.getInstance().clearTemportyGcmPushEnable(context);
                                                else
                                                    Log.d(TAG, "Fail to update value. SDK will retry to send enableService later");
                                            }
                                        });
                                        return null;
                                    }
                                }, Task.BACKGROUND_EXECUTOR);
                            } else{
                                // Offline, the local value and the temporary flag are already
                                // written above; no send is attempted here.
                                Log.i(TAG, "Can not update enableService = " + enable + "when you are offline. SDK will retry later");
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hands the request, listener and flag to DeprecatedEnableRunnable on igawPubQueue. The
	 * two-argument enableService also sends through this overload.
	 */
	@Deprecated
	public static void enableService(final Context context, final boolean enable, final LiveOpsGCMPushEnableEventListener listener){
		try {
			IgawCommon.igawPubQueue.execute(new DeprecatedEnableRunnable(listener, enable , context));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Runs LiveOpsPushService.cancelClientPushEvent on the calling thread rather than on
     * igawPubQueue; the eventId is passed through unchanged.
     */
    public static void cancelClientPushEvent(Context ctx, int eventId) {
        try {
            LiveOpsPushService.cancelClientPushEvent(ctx, eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a normal client push notification.
     *
     * @param Context ctx
     * @param long second
     * @param String contentText
     * @param int eventId
     * @param boolean alwaysIsShown
     * @return void
     * */
    public static void setNormalClientPushEvent(Context ctx, long second,
                                                String contentText, int eventId, boolean alwaysIsShown)
	{
        // Unlike the setters above, this runs directly on the calling thread, and so do the other
        // client push schedulers.
        try {
		    LiveOpsPushService.setNormalClientPushEvent(ctx, second, contentText,
                    eventId, alwaysIsShown);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}


	/**
     * Schedules a client push notification with big text style.
     *
     * @param Context ctx
     * @param long second
     * @param String contentText
     * @param String summaryText
     * @param int eventId
     * @return void
     * */
	public static void setBigTextClientPushEvent(Context ctx, long second, String contentText,
													String bigContentTitle, String bigText, String summaryText,
													int eventId, boolean alwaysIsShown)
	{
        try {
		    LiveOpsPushService.setBigTextClientPushEvent(ctx, second, contentText, bigContentTitle,
                    bigText, summaryText, eventId, alwaysIsShown);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
     * Schedules a client push notification with a Big Picture.
     *
     * @param Context ctx
     * @param long second
     * @param String bigPictureUrl
     * @param int eventId
     *
     * @return void
     * */
	public static void setBigPictureClientPushEvent(Context ctx, long second,
													String contentText, String bigContentTitle, String summaryText,
													String bigPictureUrl, int eventId, boolean alwaysIsShown)
	{
        try {
		    LiveOpsPushService.setBigPictureClientPushEvent(ctx, second, contentText,
                    bigContentTitle, summaryText, bigPictureUrl, eventId, alwaysIsShown);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
     * Register a LiveOpsNotificationCallback.
     *
     * @param cb - LiveOpsNotificationCallback
     * @return void
     */
	@Deprecated
	public static void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb) {
        try {
		    // Stores the callback through LiveOpsPushService immediately, on the calling thread.
		    LiveOpsPushService.setLiveOpsNotificationCallback(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}


	public static void onNewIntent(Context ctx, Intent intent) {
        try {
		    // Passes the intent straight to LiveOpsPushService on the calling thread.
		    LiveOpsPushService.onNewIntent(ctx, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Deprecated
	public static void setNotificationIconName(final Context context, final String smallIconName) {
        try {
            IgawCommon.igawPubQueue.execute(new Runnable() {

                @Override
                public void run() {
                    // The name is stored as given, including null or empty; the check below only
                    // picks which message to log.
                    LiveOpsCommonDAO.getInstance().setNotificationIconName(context, smallIconName);
                    if (smallIconName == null || smallIconName.equals("")) {
                        LiveOpsLogger.logging(context, TAG, "Notification icon image is set to empty. Use default icon",
                                2, true);
                    } else {
                        LiveOpsLogger.logging(context, TAG, "Notification icon image is set to /res/drawable/" + smallIconName,
                                2, true);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
	}


	/**
	 * Stores small and large icon names plus a background color on igawPubQueue, first turning
	 * null names into empty strings.
	 */
	public static void setNotificationIconStyle(final Context context, final String _smallIcon, final String _largeIcon, final int iconbackground_argb) {
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				@Override
				public void run() {
                    try{
                        String smallIcon = _smallIcon;
                        String largeIcon = _largeIcon;
                        // Normalizing here means the DAO never receives null names, and the equals
                        // checks below cannot throw on null.
                        if (_smallIcon == null) {
                            smallIcon = "";
                        }
                        if (_largeIcon == null) {
                            largeIcon = "";
                        }
                        LiveOpsCommonDAO.getInstance().setNotificationIconStyle(context, smallIcon, largeIcon, iconbackground_argb);
                        if (smallIcon.equals("")){
                            LiveOpsLogger.logging(context, TAG, "Notification icon image is set to empty. Use default icon",
                                    2, true);
                        }else{
                            LiveOpsLogger.logging(context, TAG, "Notification icon image is set to /res/drawable/" + smallIcon,
                                    2, true);
                        }
                        // The value -1 gets its own message. Any other value is logged as hex, for
                        // example 0xFF00FF00 logs as ff00ff00.
                        if(iconbackground_argb != -1){
                            LiveOpsLogger.logging(context, TAG, "Notification icon background color code is set to " + Integer.toHexString(iconbackground_argb),2, true);
                        } else{
                            LiveOpsLogger.logging(context, TAG, "Notification icon background color code is set to -1.",2, true);
                        }
                        if (largeIcon.equals("")) {
                            LiveOpsLogger.logging(context, TAG, "Large notification icon image is set to empty. Not use large icon" + largeIcon,
                                    2, true);
                        } else {
                            LiveOpsLogger.logging(context, TAG, "Large notification icon image is set to igaworks/liveops/res/" + largeIcon,
                                    2, true);
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
     * Display a pop-up campaign available at the moment.
     *
     * @param openerActivity - The host activity.
	 * @param spaceKey - The space key of the popup campaign.
     * @return void
     */
	public static void showPopUp(final Activity openerActivity, final String spaceKey, final LiveOpsDeepLinkEventListener listener) {
		try {
			// Offline, the request is dropped with a debug log; no retry is scheduled.
			if (LiveOpsUtils.isNetworkConnected(openerActivity)){
				// Campaign lookup needs a LiveOpsUser. Without one, showPopUp retries after 400 ms
				// through PopUpRetryRunnable on the activity's main looper.
				if (LiveOpsUser.getLiveOpsUser() != null) {
					PopUpHandler.checkAvailableCampaign(openerActivity, spaceKey, listener);
				} else {
					Log.d(TAG, "LiveOpsUser is null. Waiting LiveOpsUser login >> Back-off");
					// Each retry path creates a new Handler, and the static field keeps only the
					// latest one.
					mHandler = new Handler(openerActivity.getMainLooper());
					mHandler.postDelayed(new PopUpRetryRunnable(openerActivity, spaceKey, listener), 400L);
				}
			} else {
				Log.d(TAG, "showPopUp >> You are offline");
			}
		} catch (Exception e) {
			Log.e(TAG,"Error: "+e.getMessage());
			e.printStackTrace();
		}
	}
    /**
     * Asks LiveOpsUser for popup data, which is delivered to the listener; offline it only logs.
     */
    public static void requestPopupResource(final Context context, final LiveOpsPopupResourceEventListener listener) {
        try {
            if (LiveOpsUtils.isNetworkConnected(context)){
                LiveOpsUser.getPopUps(context, listener);
            } else {
                Log.d(TAG, "requestPopupResource >> You are offline");
            }
        } catch (Exception e) {
            Log.e(TAG,"Error: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Closes the current popup, then shows the next queued campaign if there is one. Otherwise it
     * clears all popup state and dismisses the dialog.
     */
    public static void destroyPopup() {
        try {
            PopUpHandler.closePopup();
            LiveDialogContentsCreator.popup_webview = null;
            // The queue is consumed from the head. For example, with campaigns [B, C] queued, the
            // first call shows B and leaves [C]; the second shows C and leaves []; the third
            // clears the state.
            if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
                LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
                // The head is removed before showPopup runs, so showing it again cannot pick up
                // the same campaign.
                PopUpHandler.currentPopupCpList.remove(0);
                // The next popup reuses the opener, placement type, space id and callback stored
                // from the earlier show.
                PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);
            } else {
                // Only reached when the queue is null or empty. The opener is dropped, and the
                // dialog is dismissed only if it is still showing, then set to null.
                PopUpHandler.currentPopupCp = null;
                PopUpHandler.dialogOpenner = null;
                PopUpHandler.currentPopupCpList = null;
                if (PopUpHandler.popupDialog != null && PopUpHandler.popupDialog.isShowing()) {
                    PopUpHandler.popupDialog.dismiss();
                }
                PopUpHandler.popupDialog = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same teardown as the empty-queue branch of destroyPopup, but any queued campaigns are
     * discarded instead of shown.
     */
    public static void destroyAllPopups() {

        try {
            PopUpHandler.closePopup();
            LiveDialogContentsCreator.popup_webview = null;

            PopUpHandler.currentPopupCp = null;
            PopUpHandler.dialogOpenner = null;
            PopUpHandler.currentPopupCpList = null;
            if (PopUpHandler.popupDialog != null && PopUpHandler.popupDialog.isShowing()) {
                PopUpHandler.popupDialog.dismiss();
            }
            PopUpHandler.popupDialog = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the custom-notification flag on igawPubQueue and logs which side builds notifications
     * for the chosen value.
     */
    public static void setCustomNotificationFlag(final Context context, final boolean isCustomNotification) {
        try {
            IgawCommon.igawPubQueue.execute(new Runnable() {

                @Override
                public void run() {
                    LiveOpsCommonDAO.getInstance().setUseCustomNotificationFlag(context,
                            isCustomNotification);
                    if(isCustomNotification){
                        Log.i(TAG, "You set custom Notification Flag to true. LiveOps SDK will not generate notification. You have to do it yourself.");
                    }else {
                        Log.i(TAG, "You set custom Notification Flag to false. LiveOps SDK will generate notification for you.");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Passes the listener to LiveOpsPushService directly, not through the queue.
	 */
	public static void setRegistrationIdEventListener(RegistrationIdEventListener listener){
        try {
		    LiveOpsPushService.setRegistrationIdEventListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    public static void setLiveOpsPopupEventListener(LiveOpsPopupEventListener listener) {
        try {
            // Writes the shared static listener field of PopUpHandler directly.
            PopUpHandler.mLiveOpsPopupEventListener = listener;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Validates priority and visibility on igawPubQueue, each separately; an out-of-range value is
	 * logged as an error and its stored value is left unchanged.
	 */
	public static void setNotificationOption(final Context context, final int priority, final int visibility){
		try {
			IgawCommon.igawPubQueue.execute(new Runnable() {
				@Override
				public void run() {
                    // priority must be in [-2, 2]
                    if (priority < -2 || priority > 2){
                        Log.e(TAG, "Invalid PRIORITY CODE. Value must be in range [-2, 2]. " +
                                        "Pls see: http://developer.android.com/reference/android/support/v4/app/NotificationCompat.html#PRIORITY_DEFAULT"
                                );
                    }else{
                        // For example, priority 3 with visibility 0 stores only the visibility;
                        // priority 0 with visibility 2 stores only the priority.
                        LiveOpsLogger.logging(context, TAG, "setNotificationOption priority = " + priority, 3, true);
                        LiveOpsCommonDAO.getInstance().setPriorityNotiOption(context, priority);
                    }

                    // visibility must be in [-1, 1]
                    if(visibility < -1 || visibility > 1 ){
                        Log.e(TAG, "Invalid VISIBILITY CODE. Value must be in range  [-1, 1]. " +
                                        "Pls see: http://developer.android.com/reference/android/support/v4/app/NotificationCompat.html#VISIBILITY_PUBLIC "
                        );
                    }else{
                        LiveOpsLogger.logging(context, TAG, "setNotificationOption visibility = " + visibility, 3, true);
                        LiveOpsCommonDAO.getInstance().setVisibilityNotiOption(context, visibility);
                    }
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static int mRetry = 0;


    /**
     * Saves the stacking options as given on igawPubQueue, after logging them.
     */
    public static void setStackingNotificationOption(final Context context,
                                             final boolean useStacking,
                                             final boolean useTitleForStacking,
                                             final String ContentTitle,
                                             final String ContentText,
                                             final String bigContentTitle,
                                             final String bigContentSummaryText) {

        try {
            IgawCommon.igawPubQueue.execute(new Runnable() {
                @Override
                public void run() {

                    // Null strings appear as empty text only in this log line.
                    LiveOpsLogger.logging(context, TAG, String.format(
                                    "setStackingNotificationOption >> useStacking: %b, useTitleForStacking: %b, ContentTitle: %s, ContentText: %s, bigContentTitle: %s, bigContentSummaryText: %s",
                                    useStacking, useTitleForStacking, (ContentTitle == null ? "" : ContentTitle), (ContentText == null ? "" : ContentText), (bigContentTitle == null ? "" : bigContentTitle), (bigContentSummaryText == null ? "" : bigContentSummaryText)
                            ),
                            3, true);

                    // The original arguments, nulls included, are passed unchanged to the DAO.
                    LiveOpsCommonDAO.getInstance().setStackingNotificationOption(context, useStacking, useTitleForStacking, ContentTitle, ContentText, bigContentTitle, bigContentSummaryText);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
