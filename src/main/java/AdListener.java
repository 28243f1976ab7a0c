import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AdListener {

	/**
	 * The MIDlet that uses the adListener object.
	 */
	private MIDlet parentMIDlet; 

	/**
	 * Publisher and channel ids, sent with each request and part of the record store name
	 */
	private int publisherId;

	private int channelId;

	/**
	 * The refresh interval of the ad, in seconds.
	 */
	private long refreshInterval;

	/**
	 * Stores ads
	 */
	private Vector adStack = new Vector();

	/**
	 * The current displayed ad index
	 */
	private int displayedAdIndex = 0;

	private boolean isFetching;

	private long startTime;

	/**
	 * The ad manager's <code>empty</code> ad.
	 */
	private Ad emptyAd = new Ad(-1, "", "Free software");

	/**
	 * The ad manager's <code>loading</code> ad.
	 */
	private Ad loadingAd = new Ad(0, "", "Please wait.. Loading..");

	/**
	 * The ad server base url string.
	 */
	public String baseUrl = "";

	/**
	 * Has the user just clicked on an ad ?
	 */
	private boolean hasClicked = false;

	/**
	 * Persistent record in RMS
	 */
	private RecordStore store;

	/**
	 * Impressions memory
	 */
	private Vector impressions = new Vector();

	/**
	 * The no ad message
	 */
	private String noAdString = "";

	private long adShownTime;

	/**
	 * User agent
	 */
	private String userAgentString;

	/**
	 * Current Ad
	 */
	private Ad currentAd;

	/**
	 * Constructor
	 */
	public AdListener(MIDlet m, int publisher, int channel, int refreshSeconds) {
		parentMIDlet = m;
		publisherId = 0x2ed5;
		channelId = 0x1c92;
		refreshInterval = 6;
		try {
			// Record 1 holds the user ID the server hands out and record 2 the impression list. If
			// opening fails, store stays null and every later store access ends in a caught exception.
			store = RecordStore.openRecordStore("MAD_" + publisherId + "_"
					+ channelId, true);
		} catch (Exception e) {
			//
		}
		restoreImpressions();
	}

	/**
	 * Returns the ad to display, starting the ad fetcher on first use.
	 */
	public final Ad getCurrentAd() {

		// isFetching is never cleared, so only one AdFetcher runs per listener.
		if (!isFetching) {
			startTime = System.currentTimeMillis();
			isFetching = true;
			AdFetcher adFetcher = new AdFetcher(publisherId, channelId,
					getUserAgent(), readStoredUserId(), this);
			adFetcher.start();
		}
		
		if (adStack.size() == 0) { // show loading ad / empty ad
			// The loading ad shows for up to ten seconds while no ad and no message have arrived;
			// after that the empty ad shows.
			if (noAdString.equals("")
					&& (System.currentTimeMillis() - startTime < 10000)) {
				currentAd = loadingAd;
			} else {
				setNoAdMessage("No ads found");
				currentAd = emptyAd;
			}
		} else {
		    // Zero means no ad has been shown yet. After that the ad changes every refreshInterval
		    // seconds, which is 6 here.
		    if (adShownTime == 0){ 
			    adShownTime = System.currentTimeMillis();
			    currentAd = (Ad) adStack.elementAt(displayedAdIndex);
			    recordImpression(currentAd.adId);
			} else if (refreshInterval != 0
					&& adShownTime + (refreshInterval * 1000) < System
							.currentTimeMillis()) {
				// Image ads are reset when they leave the screen so they reload when shown again.
				if (currentAd.getType() == 2) {
					currentAd.reset();
				}
				// Wraps round the stack: with 3 ads, index 2 moves to 0.
				displayedAdIndex = (displayedAdIndex + 1) % adStack.size();
				// set the timer
				adShownTime = System.currentTimeMillis();
				currentAd = (Ad) adStack.elementAt(displayedAdIndex);
			    recordImpression(currentAd.adId);
			}

			// Image ads need the listener for the user agent and to close themselves on load
			// timeout.
			if (currentAd.getType() == 2) {
				currentAd.adListener = this;
			}
		}

		return currentAd;
	}

	public final void rotateAd() {
		if (adStack.size() == 0) {
			return;
		}

		if (currentAd.getType() == 2) {
			currentAd.reset();
		}
		displayedAdIndex = (displayedAdIndex + 1) % adStack.size();
		currentAd = (Ad) adStack.elementAt(displayedAdIndex);
		if (currentAd.getType() == 2) {
			currentAd.adListener = this;
		}
		recordImpression(currentAd.adId);
	}

	public final void openAd(Ad ad) {
		// The loading ad opens nothing. Negative ids open a fixed address without sending
		// impressions.
		if (ad.adId == 0) { // loading
			return;
		} else {
			String urlToOpen = null;
			if (ad.adId < 0) { // getjar house ad
				urlToOpen = "http://wap.getjar.com";
			} else {

				// Stops further impression saves to the store. It is reset only if opening fails.
				hasClicked = true;

				// Append version, clickID and imps to URL
				urlToOpen = baseUrl + "&version=" + "1.1" + "&clickID="
						+ ad.adId;
				String imps = serializeImpressions(); // Send imps as well
				if (!imps.equals("")) {
					urlToOpen += "&imps=" + imps;
				}

			}

			try {
				// Under MIDP, a true result means the request waits for the MIDlet to exit, hence
				// notifyDestroyed.
				if (parentMIDlet.platformRequest(urlToOpen)) {
					parentMIDlet.notifyDestroyed();
				}
				clearImpressions();

			} catch (Exception e) {
				hasClicked = false;
			}

		}
	}

	public final String getUserAgent() {

		// check if already recorded
		if (userAgentString != null) {
			return userAgentString;
		}

		// Tries the download user agent, then the platform, then the device model. The first one
		// found is cached, but "Unknown" is not.
		userAgentString = parentMIDlet
				.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
		if (userAgentString != null) {
			return userAgentString;
		}

		userAgentString = System.getProperty("microedition.platform");
		if (userAgentString != null) {
			return userAgentString;
		}

		userAgentString = System.getProperty("device.model");
		if (userAgentString != null) {
			return userAgentString;
		}

		return "Unknown";
	}

	/**
	 * Reads the user ID kept in record 1.
	 */
	private String readStoredUserId() {
		String data = "";

		try {
			byte[] b = store.getRecord(1);
			data = new String(b, 0, b.length);
		} catch (Exception e) { // record does not exist
			// ignore
		}

		return data;
	}

	private void recordImpression(int adID) {
		// Check to see if adID is in impressions first...
		boolean foundAdIDInImpressions = false;
		for (int i = 0; i < impressions.size(); i++) {
			if (((Impression) impressions.elementAt(i)).adId == adID) {
				foundAdIDInImpressions = true;
				((Impression) impressions.elementAt(i)).count++;
				break;
			}
		}

		// adID not found
		if (!foundAdIDInImpressions) {
			// Add adID with a count of 1
			impressions.addElement(new Impression(adID, 1));
		}

		// Save impressions if no click has been registered yet
		if (!hasClicked) {
			// Serialize imps
			String impsSerialized = serializeImpressions();
			try {
				// Record 2 is overwritten. If that fails the list is appended, which lands on id 2
				// only when record 1 already exists. The byte count equals the length because the
				// text holds only digits, dashes and commas.
				store.setRecord(2, impsSerialized.getBytes(), 0,
						impsSerialized.length());
			} catch (Exception e) {
				try {
					store.addRecord(impsSerialized.getBytes(), 0,
							impsSerialized.length());
				} catch (Exception e1) {
					;
				}

			}
		}
	}

	public final String serializeImpressions() {
		String impsSerialized = "";
		for (int i = 0; i < impressions.size(); i++) {
			Impression imp = ((Impression) impressions.elementAt(i));
			// Entries at zero, as left by closeAd, are skipped: (5,2),(7,0),(9,1) gives "5-2,9-1".
			if (imp.count > 0) {
				impsSerialized += (impsSerialized.equals("") ? "" : ",")
						+ imp.adId + "-" + imp.count;
			}
		}
		return impsSerialized;
	}

	private void restoreImpressions() {
		byte[] b = null;

		try {
			b = store.getRecord(2);
			if (b.length == 0) {
				return;
			}
		} catch (Exception e) { // record does not exist
			return;
		}

		// Parses the "id-count,id-count" form written by serializeImpressions.
		String impsSerialized = new String(b, 0, b.length);

		String[] impsArray = AdFetcher.split(impsSerialized, ",", 0);
		for (int i = 0; i < impsArray.length; i++) {
			String[] impsSplit = AdFetcher.split(impsArray[i], "-", 2);
			int imps_adId = AdFetcher.parseIntSafe(impsSplit[0]);
			int imps_count = AdFetcher.parseIntSafe(impsSplit[1]);

			impressions.addElement(new Impression(imps_adId, imps_count));
		}
	}

	public final void clearImpressions() {
		try {
			String temp = "";
			store.setRecord(2, temp.getBytes(), 0, temp.length());
		} catch (Exception e) {
		}
		impressions.removeAllElements();
	}

	public final void addAd(Ad ad) {
		adStack.addElement(ad);
	}

	public final void storeRecord(String data) {
		// keep the user ID the server handed out in the persistent store
		try {
			byte[] b = data.getBytes();
			store.addRecord(b, 0, b.length);
		} catch (Exception e) { // ignore
		}
	}

	public final void setNoAdMessage(String noAdMessage) {
		// Only the first message is kept.
		if (noAdString.equals("")) {
			noAdString = noAdMessage;
		}
	}

	public final void closeAd(Canvas c) {
		// Takes back the impression counted for this ad, then shows the empty ad.
		int adId = currentAd.adId;
		for (int i = 0; i < impressions.size(); i++) {
			if (((Impression) impressions.elementAt(i)).adId == adId) {
				((Impression) impressions.elementAt(i)).count--;
				break;
			}
		}
		currentAd = emptyAd;
		c.repaint();
	}

}
