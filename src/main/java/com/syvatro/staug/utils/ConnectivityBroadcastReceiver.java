/*
 * Receives broadcasts and passes the currently active network, as reported by ConnectivityManager,
 * on to NetworkUtils.
 */
package com.syvatro.staug.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvatro.staug.MainApplication;

import javax.inject.Inject;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{
	@Inject NetworkUtils _networkUtils;

	/**
	 * The system creates the receiver outside the graph, so the field is filled from the
	 * application graph at the start of each onReceive, before it is used.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

		_networkUtils.updateNetworkInfo(activeNetwork);
	}
}
