/*
 * Activity whose whole content is the engine's player view. It forwards pause and resume to that
 * player, and passes permission answers to MiscUtils.
 */
package prinonor.marvelsuperheromashers_goo;

import android.app.Activity;
import android.os.Bundle;

import com.obsazo.Utils.MiscUtils;
import com.unity3d.player.UnityPlayer;

/**
 * Shows the engine's player view and hands the lifecycle and permission answers to the engine side.
 */
public class UnityPlayerNativeActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		// Set as the content view, the player becomes child 0 of the content frame, which is where
		// ViewUtils looks for it.
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
	}
}
