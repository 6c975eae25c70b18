// Stand-in for the anti-cheat client's callback type.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
	public interface Callback {
		int SendPacket(byte[] stream);

		void OnLog(String message);

		void OnHackDetected(int code, String message);
	}
}
