/*
 * Runs as a thread named after the device id, with connection options taken from the launching
 * intent and the app's shared preferences. start() calls loadSettings() before the thread begins,
 * so run code in subclasses sees settings and mode already set. negotiateMode() lowers mode one
 * step at a time: from 3 (same-LAN check), to 2 (known NAT address), to below that. It writes the
 * chosen address, port and pull-mode flag into settings and sends a local
 * "action-rend-mode-changed" broadcast with the mode it settled on.
 */
package com.melraro.va.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melraro.channel.BCC;
import com.melraro.va.ConnectionSettings;

public class ConnectThread
		extends Thread {

	protected final SharedPreferences prefs;
	protected final Context context;
	private final String prefsName;
	private final String fixedAddress;
	private final boolean forbidHwOnVideo;
	private final String natIp;
	private final int natPort;

	public ConnectThread(Context context, String deviceDid, String prefsName, Intent intent) {
		super(deviceDid);
		this.context = context;
		this.prefsName = prefsName;

		this.fixedAddress = intent.getStringExtra("key-fixed-address");
		this.forbidHwOnVideo = intent.getBooleanExtra("forbid-hw-on-video", false);

		this.natIp = intent.getStringExtra("key-nat-ip");
		this.natPort = intent.getIntExtra("key-nat-port", 0);

		this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	protected ConnectionSettings settings;

	protected int mode = 3;
	protected int lastMode;

	protected void loadSettings() {
		// A fresh ConnectionSettings is built on each call, so values from an earlier negotiation
		// do not carry over.
		settings = new ConnectionSettings();
		settings.putString("fixed-address", this.fixedAddress);
		settings.putBoolean("forbid-hw-on-video", this.forbidHwOnVideo);

		long expireTime = this.prefs.getLong("expire-time", 0L);
		// An expire time of 0 (never stored) or one in the past forces mode 3. Only the
		// never-stored case also saves dtc-flag 3, and commit() writes it synchronously.
		if (expireTime < System.currentTimeMillis()) {
			if (expireTime == 0L) {
				this.prefs.edit().putInt("dtc-flag", 3).commit();
			}
			this.mode = 3;
		} else {
			this.mode = this.prefs.getInt("dtc-flag", 3);
		}
	}

	/**
	 * Any address but the wildcard 0.0.0.0 can be connected to.
	 */
	private static boolean isUsableAddress(String address) {
		return !"0.0.0.0".equals(address);
	}

	protected void negotiateMode() {
		boolean same_lan = false;
		// One-element arrays are passed to BCC.checkSameLan and then read back, but only when a
		// mode succeeds.
		String[] fixedAddress = new String[1];
		int[] fixedPort = new int[1];

		// When stream-type is not 0, neither check runs and same_lan stays false, so the fallback
		// below applies with the mode unchanged.
		if (settings.getIntOrDefault("stream-type", 0) == 0) {
			// 0. 判断是不是在同一网络下
			// 可以在 mode 是 3 的时候做检测
			if (mode == 3) {
				same_lan = BCC.checkSameLan(prefsName, fixedAddress, fixedPort);
				if (!same_lan) {
					mode -= 1;
				} else {
					final Intent intent = new Intent("action-rend-mode-changed");
					intent.putExtra("extra-mode", mode);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					settings.putLong("dtc-connect-timeout", 1000L);
				}
			}

			// 1. 在已知 natIp 的情况下, 可以试图连接
			if (mode == 2) {
				fixedAddress[0] = natIp;
				fixedPort[0] = natPort;
				if (TextUtils.isEmpty(fixedAddress[0]) || !isUsableAddress(fixedAddress[0]) || fixedPort[0] == 0) {
					same_lan = false;
				} else {
					same_lan = true;
				}

				if (same_lan) {
					final Intent intent = new Intent("action-rend-mode-changed");
					intent.putExtra("extra-mode", mode);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					settings.putLong("dtc-connect-timeout", 4000L);
				} else {
					mode -= 1;
				}
			}
		}

		// The fallback broadcasts the lowered mode: 3 failing the LAN check and then 2 failing the
		// NAT check ends at mode 1. A successful mode was already broadcast above, so it is not
		// sent twice.
		if (!same_lan) {
			settings.putString("fixed-address", this.fixedAddress);
			settings.putInt("fixed-port", 0);

			final Intent intent = new Intent("action-rend-mode-changed");
			intent.putExtra("extra-mode", mode);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} else {
			settings.putString("fixed-address", fixedAddress[0]);
			settings.putInt("fixed-port", fixedPort[0]);
		}

		settings.putBoolean("start-stream-pull-mode", same_lan);
	}

	@Override
	public synchronized void start() {
		// Settings must be loaded before super.start(), because negotiateMode() dereferences
		// settings and reads mode.
		loadSettings();
		super.start();
	}
}
