/*
 * Stand-in for the Bluetooth card "YDKEY" (a device, not rebuilt here): it greets the app, takes
 * the two authorise writes and the clear write.
 */
package com.garveza.stubs;

public class FakeCard extends FakeBleDevice {

	private int authoriseWrites;
	public boolean authorised;

	public FakeCard(String address) {
		super("YDKEY", address);
	}

	@Override
	protected byte[] greeting() {
		authoriseWrites = 0;
		return FakeLock.ok("conn");
	}

	@Override
	protected byte[] answer(byte[] c) {
		if (c[1] == 0x21) {
			authoriseWrites++;
			authorised = authoriseWrites == 2;
			return FakeLock.ok("empOk" + authoriseWrites);
		}
		if (c[1] == 0x14) {
			authorised = false;
			return FakeLock.ok("clrOk");
		}
		return null;
	}
}
