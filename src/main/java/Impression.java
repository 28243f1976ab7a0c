/**
 * The number of times an ad has been shown.
 */

public final class Impression {

	public int adId;

	public int count;

	/**
	 * One record per ad: count is how many times adId has been shown.
	 */
	public Impression(int adId, int count) {
		this.adId = adId;
		this.count = count;
	}

}
