/*
 * Relays each received broadcast to the expansion-file downloader library, which starts
 * OwnDownloaderService only if a download is still required.
 */
package prinonor.marvelsuperheromashers_goo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiverService extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, OwnDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A package lookup failure is only logged, and the broadcast is dropped.
			e.printStackTrace();
		}
	}
}
