/*
 * Runs as a thread that posts a form-encoded request carrying publisher, channel, user agent, user
 * id and the listener's serialized impressions, then reads the whole reply as text. After the
 * connection is closed, the reply is parsed line by line into listener calls that store the user
 * id, set the base link and add ads. A connection failure only sets a message on the listener;
 * whatever was read before it is still parsed.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AdFetcher extends Thread
{

	/**
	 * Only stores the arguments; the network work happens in run() once the thread is started.
	 */
	public AdFetcher (int p, int c, String a, String u, AdListener l)
	{
		publisherId = p;
		channelId = c;
		userAgent = a;
		userId = u;
		listener = l;
	}

	public final void run ()
	{
		// run() contains all network access

		HttpConnection conn = null;
		DataInputStream is = null;
		OutputStream os = null;

		
		// Stays empty on an early failure; split then yields one empty row, which has no "=" and
		// is skipped.
		String response = "";

		try
		{
			conn = (HttpConnection) Connector.open ("http://ad.getjar.com/export/");

			String data = "version=1.1&publisherID=" + publisherId + "&channelID=" + channelId + "&userAgent=" + userAgent + "&userID=" + userId + "&impressions=" + listener.serializeImpressions ();

			// Impressions are cleared right after serializing, before the POST is sent.
			listener.clearImpressions ();

			conn.setRequestMethod (HttpConnection.POST);
			conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty ("Content-Length", Integer.toString (data.length ()));

			os = conn.openOutputStream ();
			os.write (data.getBytes ());

			is = new DataInputStream (conn.openInputStream ());

			int ch;

			// Each byte becomes one char, with no multi-byte decoding.
			while ((ch = is.read ()) != -1)
			{
				response += (char) ch;
			}

		}
		catch (Exception e)
		{
			// Covers failures in open, write and read alike; parsing below still runs on the
			// partial response.
			listener.setNoAdMessage ("Connection error");
		}
		finally
		{
			try
			{
				if (conn != null)
				{
					conn.close ();
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				is.close ();
			}
			catch (Exception e)
			{
			}

			try
			{
				if (os != null)
				{
					os.close ();
				}
			}
			catch (Exception e)
			{
			}
		}

		processResponse (response);
	}

	private void processResponse (String r)
	{
		// Example: "userID=abc\nad=5__T__u" gives rows ["userID=abc", "ad=5__T__u"].
		String[] rows = split (r, "\n", 0);

		for (int i = 0; i < rows.length; i++)
		{
			// Rows after this one are never parsed.
			if (rows[i].equals ("no publisher"))
			{
				listener.setNoAdMessage ("Developer id " + publisherId + " is not registered");
				return;
			}

			// The limit of 2 keeps any further "=" inside the value.
			String[] pair = split (rows[i], "=", 2);

			if (pair.length < 2)
			{
				continue;
			}

			if (pair[0].equals ("userID"))
			{
				listener.storeRecord (pair[1]);
			}
			else if (pair[0].equals ("link"))
			{
				listener.baseUrl = pair[1];
			}
			else if (pair[0].equals ("ad"))
			{
				// Example: "5__T__u" becomes Ad(5, "T", "u"); the limit of 3 lets the last field
				// contain "__", and a non-numeric id becomes 0.
				String[] adFields = split (pair[1], "__", 3);
				if (adFields.length < 3)
				{
					continue;
				}
				listener.addAd (new Ad (parseIntSafe (adFields[0]), adFields[1], adFields[2]));
			}
		}
	}

	/**
	 * Splits at each separator occurrence; max 0 means no limit, otherwise at most max pieces,
	 * with the rest in the last. The result always has at least one element, so "" gives [""].
	 * Example: split("a=b=c", "=", 2) gives ["a", "b=c"].
	 */
	public static String[] split (String original, String separator, int max)
	{
		Vector nodes = new Vector ();

		int index = original.indexOf (separator);

		int counter = 0;
		while (index >= 0 && (max == 0 || counter < max - 1))
		{
			counter++;
			nodes.addElement (original.substring (0, index));
			original = original.substring (index + separator.length ());
			index = original.indexOf (separator);
		}

		nodes.addElement (original);

		String[] result = new String[nodes.size ()];

		if (nodes.size () > 0)
		{
			for (int loop = 0; loop < nodes.size (); loop++)
			{
				result[loop] = (String) nodes.elementAt (loop);
			}

		}

		return result;
	}

	/**
	 * Returns 0 instead of throwing when the text is not a valid int.
	 */
	public static int parseIntSafe (String val)
	{
		int result = 0;

		try
		{
			result = Integer.parseInt (val);
		}
		catch (NumberFormatException e)
		{
		}

		return result;
	}

	private int publisherId;
	private int channelId;

	private String userAgent;
	private String userId;

	private AdListener listener;
}
