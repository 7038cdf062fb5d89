package org.torbezo.mixpanelwrapper;

import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.OnMixpanelTweaksUpdatedListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Static bridge for calls from Unity. Every method except Initialize and the two Tweak_ reads
 * throws NullPointerException until Initialize has run.
 */
public class MixpanelAPIWrapper
{
    /**
     * Null until Initialize runs; every later call overwrites it.
     */
    private static MixpanelAPI mixpanel;
    
    /**
     * Sets our unique identifier to the specified string. Calls to track() and other tracking methods will use the given identity for this user
     * \param identity a String that uniquely identifies a user. On mobile, identity does not need to be logged in.
     */
    public static void Identify(String identity)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        // Both the event identity and the People identity are set, so tracked events and profile
        // updates go to the same user.
        mixpanel.identify(identity);
        mixpanel.getPeople().identify(identity);
    }

    /**
     * Adds a numeric value to a user property on a people analytics user profile. MixpanelPeople properties recorded with increment() appear on user profiles as numbers that can be incremented each time an event occurs.
     * \param property Increments this property for the current user.
     * \param value The amount in which to increment the value.
     */
    public static void Increment(String property, int value)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        // The People update goes to whichever user the last Identify call set.
        mixpanel.getPeople().increment(property, value);
    }
    
    /**
     * Creates a Mixpanel instance using your project token.
     * \param projectToken Your Mixpanel project token. You can get your project token on the Mixpanel web app, in the settings dialog
     */
    public static void Initialize(String projectToken)
    {
        // UnityPlayer.currentActivity is the context, so this must be called after the Unity
        // activity exists.
        Log.d("MPAW", "Current activity: " + UnityPlayer.currentActivity);
        // Calling again replaces the stored instance with the one for the new token.
        mixpanel = MixpanelAPI.getInstance(UnityPlayer.currentActivity, projectToken);
    }

    /**
     * Request that any available experiments are loaded from the Mixpanel servers, and run through the available experiments (and actions) for the currently identified user. Once experiments and actions are available, they will trigger, and candidate experiments will be shown as appropriate. If no experiments are available for the current user, the callback will be run immediately.
     *
     * \warning For best results, call identify: before clling joinExperimentsIfAvailable.
     * \param gameObjectName The name of the game object in Unity to send a message to.
     * \param methodName The name of the method to call.
     */
    public static void JoinExperimentsWithCallback(final String gameObjectName, final String methodName)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        // The listener removes itself after its first update, so each call sends at most one Unity
        // message. Each call registers its own listener.
        mixpanel.getPeople().addOnMixpanelTweaksUpdatedListener(new OnMixpanelTweaksUpdatedListener() {
            @Override
            public void onMixpanelTweakUpdated() {
                Log.d("MPAW", "Sending message to - " + gameObjectName + "." + methodName);
                // The message carries an empty payload. The Unity method only learns that tweaks
                // were updated.
                UnityPlayer.UnitySendMessage(gameObjectName, methodName, "");
                final OnMixpanelTweaksUpdatedListener listener = this;
                // Removed on the UI thread: the library is still going through its listeners here,
                // and removing one in that loop throws on its thread.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mixpanel.getPeople().removeOnMixpanelTweaksUpdatedListener(listener);
                    }
                });
            }
        });

        Log.d("MPAW", "Joining experiments...");
        // The listener is registered before joining so that an update caused by the join is not
        // missed.
        mixpanel.getPeople().joinExperimentIfAvailable();
    }

    /**
     * Set properties on the current user in Mixpanel People. The properties will be set on the current user determined by getDistinctId() or the user set by a previous call to identify: and will overwrite any existing properties with the same name.
     * \param properties A JSONObject containing the collection of properties you wish to apply to the user.
     */
    public static void SetPeopleProperties(String propertiesJSON)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        // Malformed JSON is logged and dropped, and any exception from the set call is swallowed
        // too. Nothing is thrown back to Unity.
        try
		{
			JSONObject properties = new JSONObject(propertiesJSON);
            mixpanel.getPeople().set(properties);
		} 
		catch (Exception exc) 
		{
			Log.e("MixpanelAPIWrapper", "Unable to parse json string " + propertiesJSON);
		} 
    }

    /**
     * Set properties on the current user in Mixpanel People once. This will not overwrite a previous user property with the same name.
     * \param properties A JSONObject mapping String property names to property values.
     */
    public static void SetPeoplePropertiesOnce(String propertiesJSON)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        try
		{
			JSONObject properties = new JSONObject(propertiesJSON);
            // Keys that already exist on the profile keep their old values.
            mixpanel.getPeople().setOnce(properties);
		}
		catch (Exception exc)
		{
			Log.e("MixpanelAPIWrapper", "Unable to parse json string " + propertiesJSON);
		}
    }

    /**
     * Register properties that will be sent with every subsequent call to track() and other tracking methods. These super properties will not be sent to the Mixpanel servers unless marked as people properties. If persistent properties are registered while timeEvent: is in progress for an event, they will not be included in that event unless marked as people properties.
     * \param superProperties A JSONObject containing super properties to register
     */
    public static void SetSuperProperties(String propertiesJSON)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        try
		{
			JSONObject properties = new JSONObject(propertiesJSON);
            // These properties stay registered for every later Track call until they are changed.
            mixpanel.registerSuperProperties(properties);
		}
		catch (Exception exc)
		{
			Log.e("MixpanelAPIWrapper", "Unable to parse json string " + propertiesJSON);
		}
    }

    /**
     * Register properties that will be sent with every subsequent call to track() and other tracking methods like setSuperProperties, but if the property has already been registered, this will not overwrite the previous value.
     * \param superProperties A JSONObject mapping String property names to property values.
     */
    public static void SetSuperPropertiesOnce(String propertiesJSON)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        try
		{
			JSONObject properties = new JSONObject(propertiesJSON);
            // Keys that are already registered keep their previous values.
            mixpanel.registerSuperPropertiesOnce(properties);
		}
		catch (Exception exc)
		{
			Log.e("MixpanelAPIWrapper", "Unable to parse json string " + propertiesJSON);
		}
    }

    /**
     * Starts a timer that will be stopped and added as a property when a call to track is made with the same event name. For example, if a call to time is made for "Report Generated" and later a call to track is made for "Report Generated", the tracked event will be annotated with the time between the two calls, in seconds. To stop all timers without sending events to Mixpanel, use `clearTimedEvents()`.
     * \param event The event name to begin timing.
     */
    public static void TimeEvent(String eventName)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        // The timer ends when Track is called with exactly the same event name.
        mixpanel.timeEvent(eventName);
    }
    
    /**
     * Adds a transaction to the current user's people analytics record. This will appear on their people analytics profile as a "charge" and can viewed as a total on their profile or aggregated via segmentation queries in the Mixpanel events tab.
     * \param amount Amount of the transaction you wish to add to the user's transactions.
     */
    public static void TrackCharge(double amount)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        // No extra properties are attached to the charge.
        mixpanel.getPeople().trackCharge(amount, null);
    }

    /**
     * Causes a message to be sent to the Mixpanel A/B testing service and retrieves the current value associated with the Test Group tweak on the Mixpanel web app
     * \param defaultvalue the default value to return if the call to the A/B testing service fails - must exactly replicate how tweak is set in web app
     * \return new default value if tweak in that field
     */
    public static int Tweak_TestGroup(int defaultvalue)
    {
        // Reads a static tweak declaration, so it does not check Initialize. The name and type
        // must match the tweak defined in the web app.
        return MixpanelAPI.intTweak("Test Group", defaultvalue).get();
    }

    /**
     * Causes a message to be sent to the Mixpanel A/B testing service and retrieves the current value associated with the Test Name tweak on the Mixpanel web app
     * \param gameObjectName The name of the game object in Unity to send a message to.
     * \param methodName The name of the method to call.
     */
    public static void Tweak_TestName(String gameObjectName, String methodName)
    {
        // The value goes back through a Unity message, not a return value. The default is an empty
        // string.
        String result = MixpanelAPI.stringTweak("Test Name", "").get();
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, result);
    }

    /**
     * Track an event.
     * Every call to track eventually results in a data point sent to Mixpanel. These data points are what are measured, counted, and broken down to create your Mixpanel reports. Events have a string name, and an optional set of name/value pairs that describe the properties of that event.
     * \param eventName The name of the event to send
     * \param properties A JSONObject containing the key value pairs of the properties to include in this event.
     */
    public static void Track(String eventName, String properties)
    {
        if(mixpanel == null) {
            throw new NullPointerException("Mixpanel not initialized!");
        }

        try
        {
            // properties must be a JSON object string. Passing "{}" sends the event with no
            // properties.
            JSONObject props = new JSONObject(properties);
            mixpanel.track(eventName, props);
        }
        catch (Exception exc)
        {
            Log.e("MixpanelAPIWrapper", "Unable to parse json string " + properties);
        }
    }
}
