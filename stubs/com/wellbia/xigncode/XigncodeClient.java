// Stand-in for the anti-cheat client: it starts, pauses, resumes and cleans up, and detects
// nothing. A detection reaches the game as a call of its Callback.OnHackDetected.
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
	private static final XigncodeClient instance = new XigncodeClient();

	public static XigncodeClient getInstance() {
		return instance;
	}

	public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
		return 0;
	}

	public void cleanup() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
