package prinonor.marvelsuperheromashers_goo;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file download service, started by AlarmReceiverService while the file is missing.
 */
public class OwnDownloaderService extends DownloaderService
{
}
