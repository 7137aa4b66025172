/*
 * Holds the app user's profile and this device's registration state, and makes the server calls
 * that register the device, refresh its push token and load the sites the user can enter. Much of
 * the state (id, secret, device id, AES key and IV, membership values, site lists) is static, so
 * it is shared by every User instance and outlives replacing the current user. The usual order is
 * register, which restores or obtains an id and secret, then registerDevice, which stores the
 * returned key material and may call userSites; a new registration also runs registerFCM, which
 * ends in updateDevice. userSites turns the server reply into feature flags, the current and
 * on-site sites, promotions, site lists, profile and device lock, and may start a visit. clearUser
 * drops the local registration and runs register again on a new User.
 */
package com.zenlatia.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.layout.AccessFeatureItem;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.BeaconTracker;
import unnamed.BoolHolder;
import unnamed.CarouselEvent;
import unnamed.ConnectionException;
import org.greenrobot.eventbus.EventBus;
import unnamed.KeyValueEntry;
import unnamed.NoNetworkEvent;
import unnamed.NoNetworkException;
import unnamed.ProfileUpdatedEvent;
import unnamed.UserSiteParser;

public class User implements Serializable
{
	private static final long serialVersionUID = 0L;
	private String name;
	private String firstname;
	private String lastname;
	private String loginname;
	private String email;
	private String phone;
	private String roomnumber;
	private String avatar;
	/**
	 * Set only together with access_expires through setAccessToken; updateDevice sends the token
	 * under the "facebook" key when it is non-null.
	 */
	private String access_token;
	private Long access_expires;
	private String lang;
	private boolean fbVisibility;
	
	/**
	 * From here most fields are static: every User shares them, Java serialization does not write
	 * them, and the constructor resets none of them except appId.
	 */
	private static String mUserPass;
	private static String membershipId = "";
	private static String membershipUrl = "";
	private String lostPasswordUrl;
	private static String membershipToken = "";
	/**
	 * Cached by getAuth from id, secret and appId; setting it to null forces the next getAuth call
	 * to build it again from the current values.
	 */
	private static JSONObject auth;
	private static String id;
	private static int deviceId;
	private static String secret;
	private static String appId;
	/**
	 * iv and rawKey hold raw bytes; skeySpec is the AES key built from rawKey. register fills them
	 * from locally generated values, and registerDevice overwrites them with the server's
	 * hex-decoded values.
	 */
	private static byte[] iv;
	private static byte[] rawKey;
	private static String fcmId;
	public static SecretKeySpec skeySpec;
	private UserVisit visit;
	private DeviceLock deviceLock;
	private String version;
	/**
	 * sitesList and sitesVisited are the published lists; userSites fills the bg lists and then
	 * swaps fresh copies into these on the main looper.
	 */
	public static List<UserSite> sitesList = new ArrayList<UserSite>();
	public static List<UserSite> sitesVisited = new ArrayList<UserSite>();
	public static List<UserSite> bgSitesList = new ArrayList<UserSite>();
	public static List<UserSite> bgSitesVisited = new ArrayList<UserSite>();
	/**
	 * Whatever userSites found under login.search_tree; it is kept even when the searchTree
	 * feature entry is absent.
	 */
	public static Map<String, Object> searchTree;
	private boolean firstUse;
	/**
	 * Both are set to null by userSites when the reply has no such entry or one of another type.
	 */
	public static UserSite siteCurrent;
	public static UserSite siteOnSite;

	/**
	 * register sets this at once when a saved id exists, otherwise only after the server reply.
	 * registeredDevice keeps registerDevice from calling userSites again on the same User while
	 * auto_login is "true".
	 */
	private boolean registered;
	public boolean registeredDevice;
	public boolean hasLoggedOut;
	/**
	 * Keyed by feature name; userSites only toggles entries already in the map and never adds one,
	 * so a missing key leaves that feature untouched.
	 */
	public HashMap<String, AccessFeatureItem> accessFeatures;
	public List<HomePromotion> homePromotions;
	public static HashMap<String, KeyValueEntry> idMethods = new HashMap<String, KeyValueEntry>();

	/**
	 * Created and initialised lazily by getBeaconsManager.
	 */
	private static BeaconTracker mBeacons;

	public User()
	{
		this.avatar = null;
		this.name = null;
		this.firstname = null;
		this.lastname = null;
		this.loginname = null;
		this.email = null;
		this.lostPasswordUrl = "";
		this.registered = false;
		this.registeredDevice = false;
		this.phone = null;
		this.roomnumber = null;
		this.fbVisibility = false;
		this.version = "";
		this.firstUse = true;
		this.hasLoggedOut = false;

		this.accessFeatures = new HashMap<String, AccessFeatureItem>();
		this.homePromotions = new ArrayList<HomePromotion>();

		// appId is static, so each new User, including the one clearUser installs, sets it again
		// from the tablet check.
		appId = AppUtils.isTablet() ? "YOUR_TABLET_APP_ID" : "YOUR_PHONE_APP_ID";
	}
	
	public static String getId()
	{
		return id;
	}
	
	public static String getSecret()
	{
		return secret;
	}
	
	public static String getAppId()
	{
		return appId;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getFirstName()
	{
		return firstname;
	}
	
	public String getLastName()
	{
		return lastname;
	}
	
	public String getLoginName()
	{
		return loginname;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public String getRoomNumber()
	{
		return roomnumber;
	}
	
	public String getLang()
	{
		return lang;
	}
	
	public boolean getFbVisibility()
	{
		return fbVisibility;
	}
	
	public String getAvatar()
	{
		return avatar;
	}
	
	public String getAccessToken()
	{
		return access_token;
	}
	
	public Long getAccessExpires()
	{
		return access_expires;
	}
	
	public String getUserPass()
	{
		return mUserPass;
	}
	
	/**
	 * While id is null this returns null and caches nothing, so a later call tries again. Once
	 * built, the cached object is returned even after setId or setSecret change the values, until
	 * auth is set to null as register's reply handler does.
	 */
	public static JSONObject getAuth()
	{
		if (auth == null)
		{
			try
			{
				if (getId() != null)
				{
					auth = new JSONObject();
					auth.put("id", getId());
					auth.put("secret", getSecret());
					auth.put("appid", getAppId());
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return auth;
	}
	
	public UserVisit getVisit()
	{
		return this.visit;
	}
	
	public int getDeviceId()
	{
		return deviceId;
	}

	public byte[] getIv() {
		return iv;
	}

	public byte[] getRawKey() {
		return rawKey;
	}

	public SecretKeySpec getSecretKey() {
		return skeySpec;
	}

	public String getVersion()
	{
		return this.version;
	}
	
	public String getMembershipId()
	{
		return membershipId;
	}
	
	public String getMembershipUrl()
	{
		return membershipUrl;
	}

	public String getLostPasswordUrl()
	{
		return this.lostPasswordUrl;
	}
	
	public String getMembershipToken()
	{
		return membershipToken;
	}
	
	public DeviceLock getDeviceLock()
	{
		return this.deviceLock;
	}
	
	public Boolean isFirstUse()
	{
		return this.firstUse;
	}
	
	public Boolean isRegistered()
	{
		return this.registered;
	}

	/**
	 * These instance setters write static fields, so calling them on any User changes the value
	 * seen by all of them.
	 */
	public void setId(String id1)
	{
		id = id1;
	}

	public void setDeviceId(int value)
	{
		deviceId = value;
	}
	
	public void setSecret(String secret1)
	{
		secret = secret1;
	}
	
	public void setAvatar(String avatar1)
	{
		this.avatar = avatar1;	
	}

	public void setName(String name1)
	{
		this.name = name1;
	}
	
	public void setFirstName(String firstname1)
	{
		this.firstname = firstname1;
	}
	
	public void setLastName(String lastname1)
	{
		this.lastname = lastname1;
	}
	
	public void setLoginName(String loginname1)
	{
		this.loginname = loginname1;
	}
	
	public void setEmail(String email1)
	{
		this.email = email1;
	}
	
	public void setPhone(String phone1)
	{
		this.phone = phone1;
	}
	
	public void setRoomNumber(String roomnumber1)
	{
		this.roomnumber = roomnumber1;
	}
	
	public void setMembershipId(String membershipId)
	{
		User.membershipId = membershipId;
	}
	
	public void setMembershipUrl(String membershipUrl)
	{
		User.membershipUrl = membershipUrl;
	}

	public void setLostPasswordUrl(String lostPasswordUrl)
	{
		this.lostPasswordUrl = lostPasswordUrl;
	}
	
	public void setMembershipToken(String membershipToken)
	{
		User.membershipToken = membershipToken;
	}
	
	public void setLang(String lang1)
	{
		this.lang = lang1;
	}
	
	public void setFbVisibility(boolean fbVisibility1)
	{
		this.fbVisibility = fbVisibility1;
	}
	
	public static void setUserPass(String userPass1)
	{
		mUserPass = userPass1;
	}

	public void setAccessToken(String token, Long expires)
	{
		this.access_token = token;
		this.access_expires = expires;
	}

	public void setFirstUse(Boolean value)
	{
		this.firstUse = value;
	}

	public void setIv(byte[] value)
	{
		iv = value;
	}

	public void setRawKey(byte[] value)
	{
		rawKey = value;
	}

	public void setSecretKey(SecretKeySpec value)
	{
		skeySpec = value;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public void setDeviceLock(DeviceLock deviceLock)
	{
		this.deviceLock = deviceLock;
	}
	
	/**
	 * Each overload replaces any held visit with a new UserVisit and clears firstUse, which makes
	 * a later registerDevice take the non-carousel path.
	 */
	public void startVisit(String site, String uid)
	{
		this.visit = new UserVisit();
		this.visit.siteLogin(site, uid, null);
		setFirstUse(false);
	}
	
	public void startVisit(String site, String uid, JSONObject extras)
	{
		this.visit = new UserVisit();
		this.visit.siteLogin(site, uid, extras);
		setFirstUse(false);
	}
	
	public void startVisit(String site, String uid, String offerId)
	{
		this.visit = new UserVisit();
		this.visit.siteLogin(site, uid, null, offerId);
		setFirstUse(false);
	}
	
	/**
	 * Passes an empty site and the uid "current", with the extras as the fifth argument of
	 * siteLogin.
	 */
	public void startVisit(JSONObject extras)
	{
		this.visit = new UserVisit();
		this.visit.siteLogin("", "current", null, null, extras);
		setFirstUse(false);
	}
	
	/**
	 * Needs an active visit: with visit null the getVisit result is dereferenced at once. The
	 * expiration timer is cancelled before the activity finishes and the reference is dropped.
	 */
	public void endVisit(Activity activity)
	{
		UserVisit visit = this.getVisit();
		visit.cancelExpirationTimer();
		
		activity.finish();
		
		this.visit = null;
	}

	/**
	 * The lock covers only building the request and subscribing; the reply consumer runs later on
	 * its own thread, outside the lock.
	 */
	public synchronized void registerDevice() {

		JSONObject data = new JSONObject();
		try {
			MainApp.getCurrentUser();
			data.put("auth", User.getAuth());

			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());

			// Both schedulers are new threads, so the consumer below runs off the main thread and
			// reaches the UI only through EventBus posts.
			MainApp.luApi.registerDevice(body)
					.subscribeOn(Schedulers.newThread())
					.observeOn(Schedulers.newThread())
					.doOnError(new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							throwable.printStackTrace();
						}
					})
					.subscribe(new Consumer<Map>() {
						@Override
						public void accept(Map map) throws Exception {
							// rawKey and iv arrive as hex strings and are decoded by
							// AppUtils.hexToBytes; id arrives as a string and is parsed as an int.
							setRawKey(AppUtils.hexToBytes(((String) (map.get("rawKey"))).toCharArray()));
							setIv(AppUtils.hexToBytes(((String)map.get("iv")).toCharArray()));
							setDeviceId(Integer.parseInt(((String) map.get("id"))));

							// SecretKeySpec rejects an empty key, so an empty rawKey keeps the
							// earlier skeySpec instead of throwing.
							if(getRawKey().length > 0)
							{
								setSecretKey(new SecretKeySpec(getRawKey(), "AES"));
							}

							if(!(boolean) (map.get("anonymous"))) {
								MainApp.getCurrentUser().setName((String) map.get("username"));
								EventBus.getDefault().post(new ProfileUpdatedEvent());
							}

							// The carousel is shown only on first use, with an activity present
							// and display_carrousel set to "true". Otherwise, with auto_login
							// "true", userSites runs only the first time for this User; with
							// auto_login "false" it runs on every reply.
							if(isFirstUse() && MainActivity.currentActivity != null && MainApp.getInstance().getString(R.string.display_carrousel).equals("true"))
								EventBus.getDefault().post(new CarouselEvent());
							else
							{
								try
								{
									if(!User.this.registeredDevice || MainApp.getInstance().getString(R.string.auto_login).equals("false"))
									{
										// Set before userSites is called, so a reply arriving
										// during that call does not start a second load.
										User.this.registeredDevice = true;
										User.this.userSites(false);
									}
								}
								catch (ConnectionException e)
								{
									e.printStackTrace();
								}
							}
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							throwable.printStackTrace();
						}
					});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void register(final int maxScreenDimension, final int minScreenDimension)
	{
        String savedId = AppUtils.readInternalFile("id");
		// An absent file, an empty string and "0" all count as no saved id. For example, a file
		// holding "0" leads to a new registration.
		boolean idSaved = !(savedId == null || savedId.equals("") || savedId.equals("0"));

		if (idSaved)
		{
			MainApp.getCurrentUser().setFirstUse(false);
			MainApp.getCurrentUser().setId(savedId);
			MainApp.getCurrentUser().setSecret(AppUtils.readInternalFile("secret"));
			// The restored id and secret are used at once without a server check; registerFCM is
			// not called on this branch.
			MainApp.getCurrentUser().registerDevice();
			this.registered = true;

		}
		else
		{
			try
			{
				// Throws NoNetworkException when there is no connection, which skips the request
				// and posts NoNetworkEvent below.
				AppUtils.checkConnectivity();
				// The AES key and IV are made on the device and sent in hex with the device
				// details, so the server receives the same values stored here.
				KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
				keyGenerator.init(new SecureRandom());
				setRawKey(keyGenerator.generateKey().getEncoded());
				setSecretKey(new SecretKeySpec(getRawKey(), "AES"));
				setIv(AppUtils.generateSalt());
				// The data to make the registering post request with
				JSONObject data = new JSONObject();
				data.put("appid", MainApp.getInstance().getString(R.string.app_id))
						.put("systemName", MainApp.getInstance().getString(R.string.systemName))
						.put("systemVersion", android.os.Build.VERSION.SDK_INT)
						.put("screenWidth", maxScreenDimension)
						.put("screenHeight", minScreenDimension)
						.put("app", MainApp.getInstance().getString(R.string.app_code))
						.put("model", android.os.Build.MODEL)
						.put("locale", Locale.getDefault().getLanguage())
						.put("iv", AppUtils.bytesToHex(getIv()))
						.put("rawKey", AppUtils.bytesToHex(getRawKey()))
						.put("build", MainApp.getInstance().getString(R.string.build_version));
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());
				MainApp.luApi.register(body)
						.subscribeOn(Schedulers.newThread())
						.observeOn(Schedulers.newThread())
						.doOnError(new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								Log.e("rxJava", "Error: " + throwable.getMessage());
								throwable.printStackTrace();
							}
						})
						.subscribe(device -> {
							// The id, secret and cleared auth must be in place before
							// registerDevice, because its getAuth builds the request from them.
							MainApp.getCurrentUser().setId(device.getId());
							MainApp.getCurrentUser().setSecret(device.getSecret());
							auth = null; // the one cached for the id before a reset

							registered = true;
							registerDevice();
							registerFCM();

							// The saved id and secret are what the next register call restores on
							// its first branch.
							AppUtils.writeInternalFile("id", device.getId());
							AppUtils.writeInternalFile("secret", device.getSecret());

						}, throwable -> throwable.printStackTrace());
			}
			catch (NoNetworkException e)
			{
				EventBus.getDefault().post(new NoNetworkEvent());
			}
			catch (JSONException e)
			{
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static String getFcmId()
	{
		return fcmId;
	}
	
	public static void setFcmId(String id)
	{
		fcmId = id;
	}
	
	/**
	 * Fetches the token only while fcmId is null; a token held already (after a reset) is sent as it
	 * is. On IOException fcmId becomes "", so later calls do not retry. getToken blocks on the
	 * network; here it is reached from the register callback, which runs on a background thread.
	 */
	public synchronized void registerFCM()
	{
		if (User.getFcmId() == null)
		{
			try
			{
				FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
				String id = instanceID.getToken("YOUR_SENDER_ID", "FCM");
				setFcmId(id);
				instanceID.getToken();

				// Sends the token just stored as c2dmid along with the auth.
				this.updateDevice();
				Log.d("update fcm", "ok"+id);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setFcmId("");
			}
		}
		else
		{
			this.updateDevice();
			Log.d("update fcm", "ok"+fcmId);
		}
	}
	
	public void updateDevice()
	{
		Log.d("updateDevice", "ok");
		// Does nothing while no current user exists. Each optional field is sent only when
		// non-null, so after a failed token fetch, fcmId "", c2dmid is still sent as an empty
		// string.
		if (MainApp.getCurrentUser() != null)
		{
			JSONObject data = new JSONObject();
			
			try
			{
				data.put("auth", getAuth());
				
				if (getAccessToken() != null)
				{
					data.put("facebook", getAccessToken());
				}
				
				if (getFcmId() != null)
				{
					data.put("c2dmid", getFcmId());	
				}
				
				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());
				// The request body holds credentials, so it is not logged
				Log.d("updateDevice", "send request");


				// Fire-and-forget: the reply is only logged and failures only print.
				MainApp.luApi.deviceUpdate(body)
						.subscribeOn(Schedulers.newThread())
						.observeOn(Schedulers.newThread())
						.subscribe(s -> {
							Log.d("ok", "devices updated"+s.toString());
						}, throwable -> throwable.printStackTrace());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the confirm button does anything; cancel just closes the dialog. The local reset runs
	 * after the server call completes.
	 */
	public void clearUser(final Activity act)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(act, R.style.Theme_AlertDialog);
		alertDialog.setTitle(R.string.logout_title);
		alertDialog.setMessage(R.string.logout_text);
		alertDialog.setPositiveButton(R.string.logout_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JSONObject data = new JSONObject();
				try {
					MainApp.getCurrentUser();
					data.put("auth", User.getAuth());

					RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());


					MainApp.luApi.clearUser(body)
							.subscribeOn(Schedulers.newThread())
							.observeOn(Schedulers.newThread())
							.subscribe(() -> {
								// Removed now, not by the file writer's background task, so that register below
								// no longer reads the old id back.
								new java.io.File(android.os.Environment.getDataDirectory() + "/data/" + com.zenlatia.Api.customBaseUrl + "/files/id").delete();
								// Removes the file AppUtils keeps under the name "key".
								AppUtils.deleteInternalFile("key");

								AppUtils.deleteCachedPdfs();
								AppUtils.clearCookies();

								// The new User must be in place before register runs, because
								// register works through MainApp.getCurrentUser(). Constructing it also
								// sets appId again.
								MainApp.setUser(new User());
								membershipToken = "";
								membershipUrl = "";

								// With the id file gone, register takes its new-registration
								// branch; the static id and secret keep their old values until the
								// server reply replaces them.
								MainApp.getCurrentUser().register(
										AppUtils.getMaxScreenSize(act),
										AppUtils.getMinScreenSize(act)
								);
							}, throwable -> throwable.printStackTrace());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		alertDialog.setNegativeButton(R.string.logout_cancel, null);
		alertDialog.create().show();

	}
	
	public void userSites(Boolean autoLogin) throws ConnectionException
	{
		// Delegates with loginOnSite false, so the BoolHolder event below carries false.
		this.userSites(autoLogin, false);
	}
	
	public void userSites(Boolean autoLogin, Boolean loginOnSite) throws ConnectionException
	{
        JSONObject data = new JSONObject();
		try
		{
			// Without an id no auth exists, so a ConnectionException is thrown before the
			// connectivity check and no request is made.
			if (getAuth() == null) {
				throw new ConnectionException();
			}

			AppUtils.checkConnectivity();

			data.put("auth", getAuth());

			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());

			MainApp.luApi.userSites(body)
					.subscribeOn(Schedulers.newThread())
					.observeOn(AndroidSchedulers.mainThread())
					.doOnError(new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							Log.e("rxJava", "Error: " + throwable.getMessage());
							throwable.printStackTrace();
						}
					})
					.subscribe(new Consumer<Map<String, Object>>() {
						@Override
						public void accept(final Map<String, Object> object) throws Exception {
							// Gson maps JSON objects to LinkedTreeMap; the flags read from it are
							// cast to boolean, so each must be a JSON boolean.
							LinkedTreeMap loginTree = (LinkedTreeMap) object.get("login");
							// Features whose visibility is "always" keep their state; the rest
							// follow the server's login flags. The lost-password URL is stored
							// only alongside the loginPassword flag.
							if (accessFeatures.get("loginKey") != null
									&& !accessFeatures.get("loginKey").getVisible().equals("always")) {
								accessFeatures.get("loginKey").setActive((boolean) loginTree.get("key"));
							}

							if (accessFeatures.get("loginPassword") != null
									&& !accessFeatures.get("loginPassword").getVisible().equals("always")) {
								accessFeatures.get("loginPassword").setActive((boolean) loginTree.get("password"));
								MainApp.getCurrentUser().setLostPasswordUrl((String) loginTree.get("lost_password_url"));
							}

							if (accessFeatures.get("searchGeo") != null) {
								accessFeatures.get("searchGeo").setActive((boolean) loginTree.get("search_geo"));
							}

							if (accessFeatures.get("searchText") != null) {
								accessFeatures.get("searchText").setActive((boolean) loginTree.get("search_text"));
							}

							try
							{
								// Only a search_tree of another type throws here and deactivates
								// the searchTree feature.
								searchTree = (Map<String, Object>) loginTree.get("search_tree");
								if(accessFeatures.get("searchTree") != null)
									accessFeatures.get("searchTree").setActive(true);
							} catch (ClassCastException e) {
								if(accessFeatures.get("searchTree") != null)
									accessFeatures.get("searchTree").setActive(false);
							}

							UserSiteParser parser = new UserSiteParser();


							try {
								LinkedTreeMap current = (LinkedTreeMap) object.get("current");
								if(current != null)
								{
									String pass = (String) current.get("pass");
									siteCurrent = parser.parseUserSite(current, MainApp.brandProvider);
									// The pass is stored only when non-empty, so an empty or
									// missing pass keeps the one saved earlier.
									if(pass != null)
									{
										if (pass.length() > 0) {
											setUserPass(pass);
										}
									}
									// With autoLogin a visit starts at once on the current site,
									// keyed by that site's key with uid "current".
									if(autoLogin)
										MainApp.getCurrentUser().startVisit(siteCurrent.getKey(), "current");
								}
								else {
									siteCurrent = null;
								}
							} catch (ClassCastException e) {
								siteCurrent = null;
							}

							try {
								LinkedTreeMap onsite = (LinkedTreeMap) object.get("onsite");
								siteOnSite = onsite != null ? parser.parseUserSite(onsite, MainApp.brandProvider) : null;
							} catch (ClassCastException e) {
								siteOnSite = null;
							}

							// Cleared before parsing, so a failed cast leaves the promotions
							// parsed so far. Each promotion id arrives as a string and is turned
							// into an Integer.
							User.this.homePromotions.clear();
							try {
								List<LinkedTreeMap> promotions = (ArrayList<LinkedTreeMap>) object.get("promotions");
								if(promotions != null)
								{
									for (int i = 0; i < promotions.size(); i++) {
										LinkedTreeMap item = promotions.get(i);
										HomePromotion promotion = new HomePromotion(Integer.valueOf((String) item.get("id")),
												(String) item.get("image"),
												(String) item.get("link"));
										User.this.homePromotions.add(promotion);
									}
								}
							} catch (ClassCastException e) {
								e.printStackTrace();
							}

							// The background lists are rebuilt from scratch on every reply; the
							// published lists change only when the copy posted below runs.
							User.bgSitesVisited.clear();
							User.bgSitesList.clear();
							try {
								if (loginTree.get("visited") instanceof ArrayList) {
									List<LinkedTreeMap> visited = (ArrayList<LinkedTreeMap>)loginTree.get("visited");

									for (int i = 0; i < visited.size(); i++) {
										bgSitesVisited.add(parser.parseUserSite(visited.get(i), MainApp.brandProvider));

										// poststay is activated inside the loop, so an empty
										// visited list leaves it as it was, while a missing or
										// non-list value deactivates it. visited+key is read for
										// each item and adds the extras when true.
										if (accessFeatures.get("poststay") != null) {
											accessFeatures.get("poststay").setActive(true);
											if ((boolean) loginTree.get("visited+key") == true) {
												Bundle extras = new Bundle();
												extras.putBoolean("visited+key", true);
												accessFeatures.get("poststay").setExtras(extras);
											}
										}
									}
								} else {
									if (accessFeatures.get("poststay") != null) {
										accessFeatures.get("poststay").setActive(false);
									}
								}
							} catch (ClassCastException e) {
								e.printStackTrace();
							}

							try {
								if (loginTree.get("list") instanceof ArrayList) {
									List<LinkedTreeMap> list = (ArrayList<LinkedTreeMap>)loginTree.get("list");

									for (int i = 0; i < list.size(); i++) {
										bgSitesList.add(parser.parseUserSite(list.get(i), MainApp.brandProvider));
									}
								} else {
									// A missing or non-list "list" only deactivates sitesList; the
									// lists stay empty.
									if (accessFeatures.get("sitesList") != null) {
										accessFeatures.get("sitesList").setActive(false);
									}
								}
							} catch (ClassCastException exception) {

							}

							// Posted to the main looper, so the swap runs after this consumer
							// returns. Copies are taken so the next reply's clearing of the bg
							// lists does not alter the published ones.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									sitesList = new ArrayList<>(bgSitesList);
									sitesVisited = new ArrayList<>(bgSitesVisited);
								}
							});

							Boolean bw = false;
							if (loginTree.containsKey("bw"))
							{
								bw = Boolean.TRUE.equals(loginTree.get("bw"));
							}


							// Decided from bgSitesList, already filled above. For example, one
							// site with auto_login "true" starts a visit on that site; two sites
							// post a BoolHolder carrying loginOnSite instead.
							if (bgSitesList.size() == 1 && MainApp.getInstance().getString(R.string.auto_login).equals("true"))
							{
								MainApp.getCurrentUser().startVisit(bgSitesList.get(0).getKey(), "current");
							}
							else
							{
								BoolHolder logged = new BoolHolder();
								logged.setValue(loginOnSite);
								EventBus.getDefault().post(logged);
							}

							try
							{
								LinkedTreeMap user = (LinkedTreeMap) object.get("user");
								// Name and avatar are stored only for a non-anonymous user and
								// saved to internal files; the avatar is prefetched into Picasso's
								// cache. ProfileUpdatedEvent is posted even when user is missing
								// or anonymous.
								if(user != null && !(boolean)user.get("anonymous"))
								{
									MainApp.getCurrentUser().setAvatar((String) user.get("avatar"));
									AppUtils.writeInternalFile("avatar", MainApp.getCurrentUser().getAvatar());

									Picasso.with(MainApp.getInstance())
											.load(MainApp.getCurrentUser().getAvatar())
											.fetch();

									MainApp.getCurrentUser().setName((String) user.get("name"));
									AppUtils.writeInternalFile("name", MainApp.getCurrentUser().getName());
								}

								EventBus.getDefault().post(new ProfileUpdatedEvent());
							}
							catch(ClassCastException e)
							{
								e.printStackTrace();
							}

							try
							{
								LinkedTreeMap lock = (LinkedTreeMap) object.get("device_lock");

								// Any device_lock entry, locked or not, is stored on the current
								// user and starts a visit with an empty site and uid "current".
								if (lock != null)
								{
									DeviceLock deviceLock = new DeviceLock();
									deviceLock.setLocked((boolean) lock.get("locked"));
									deviceLock.setMode((String) lock.get("mode"));

									MainApp.getCurrentUser().setDeviceLock(deviceLock);

									if (!deviceLock.getLocked())
									{
										Log.d("deviceLock", "ok" + deviceLock);
										deviceLock.getMode().equals("delete");
									}
									MainApp.getCurrentUser().startVisit("", "current");
								}
							}
							catch(ClassCastException e)
							{
								e.printStackTrace();
							}
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							throwable.printStackTrace();
						}
					});
		}
		catch (NoNetworkException e)
		{
			EventBus.getDefault().post(new NoNetworkEvent());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates and initialises the tracker on the first call and returns the same instance
	 * afterwards.
	 */
	public static BeaconTracker getBeaconsManager()
	{
		if(isBeaconsManagerNull())
		{
			mBeacons = new BeaconTracker();
			mBeacons.initBeaconManager();
		}
			
		return mBeacons;
	}
	
	public static boolean isBeaconsManagerNull()
	{
		return mBeacons == null;
	}
}
