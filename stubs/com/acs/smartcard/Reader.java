/*
 * Stand-in for ACS's reader library (not served by any registry): a USB reader of the ACR122U kind,
 * emulated with at most one MIFARE Classic 1K card on it (64 blocks of 16 bytes, key A and key B in
 * each sector trailer). The pseudo-APDUs sent through control() with code 3500 are carried out on the
 * card: FF 82 load key, FF 86 authenticate, FF B0 read, FF D6 write, FF D7 value block store (00),
 * increment (01) and decrement (02), FF B1 read value, FF CA UID. Each answers data + 90 00, or 63 00.
 * The card is the stand-in's input: setCard places a card image on the reader (null takes it off),
 * and the open reader's listener hears it on the reader's own thread.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Reader {
	public static final int CARD_ABSENT = 1;
	public static final int CARD_PRESENT = 2;
	private static final int VENDOR_ACS = 0x072F;
	private static final int CONTROL_CODE_ESCAPE = 3500;
	private static final byte[] SUCCESS = { (byte) 0x90, 0x00 };
	private static final byte[] FAILURE = { 0x63, 0x00 };

	private static byte[] card;
	private static Reader attached;

	private UsbDevice device;
	private OnStateChangeListener listener;
	private final byte[][] keys = new byte[2][];
	private int authenticatedSector = -1;

	public interface OnStateChangeListener {
		void onStateChange(int slotNum, int prevState, int currState);
	}

	public Reader(UsbManager manager) {
	}

	// places a card image of 1024 bytes on the reader, or takes the card off with null
	public static void setCard(byte[] image) {
		int prevState = card != null ? CARD_PRESENT : CARD_ABSENT;
		card = image;
		Reader reader = attached;
		if (reader != null) {
			reader.authenticatedSector = -1;
			reader.stateChange(prevState, image != null ? CARD_PRESENT : CARD_ABSENT);
		}
	}

	public boolean isSupported(UsbDevice device) {
		return device.getVendorId() == VENDOR_ACS;
	}

	public void open(UsbDevice device) {
		if (!isSupported(device)) {
			throw new IllegalArgumentException("Not an ACS reader: " + device.getDeviceName());
		}
		this.device = device;
		attached = this;
		if (card != null) {
			stateChange(CARD_ABSENT, CARD_PRESENT);
		}
	}

	public void close() {
		device = null;
		if (attached == this) {
			attached = null;
		}
	}

	public boolean isOpened() {
		return device != null;
	}

	public UsbDevice getDevice() {
		return device;
	}

	public String getReaderName() {
		return device.getProductName();
	}

	public int getNumSlots() {
		return 1;
	}

	public int getState(int slotNum) {
		return isOpened() && card != null ? CARD_PRESENT : CARD_ABSENT;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
	}

	public byte[] power(int slotNum, int action) throws ReaderException {
		checkOpened();
		return card != null ? Arrays.copyOf(card, 4) : null;
	}

	public int transmit(int slotNum, byte[] command, int commandLength, byte[] response,
			int responseBufferSize) throws ReaderException {
		return control(slotNum, CONTROL_CODE_ESCAPE, command, commandLength, response,
				responseBufferSize);
	}

	public int control(int slotNum, int controlCode, byte[] command, int commandLength,
			byte[] response, int responseBufferSize) throws ReaderException {
		checkOpened();
		if (controlCode != CONTROL_CODE_ESCAPE) {
			throw new ReaderException("Unknown control code: " + controlCode);
		}
		byte[] answer = execute(Arrays.copyOf(command, commandLength));
		System.arraycopy(answer, 0, response, 0, answer.length);
		return answer.length;
	}

	private void checkOpened() throws ReaderException {
		if (!isOpened()) {
			throw new ReaderException("Reader is not opened");
		}
	}

	// the real reader calls its listener from its own thread
	private void stateChange(final int prevState, final int currState) {
		if (listener == null) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onStateChange(0, prevState, currState);
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized byte[] execute(byte[] apdu) {
		byte[] image = card;
		if (image == null || apdu.length < 5 || apdu[0] != (byte) 0xFF) {
			return FAILURE;
		}
		int block = apdu[3] & 0xFF;
		switch (apdu[1] & 0xFF) {
		case 0x82: // FF 82 00 keyNumber 06 key
			if (block >= keys.length || apdu.length < 11) {
				return FAILURE;
			}
			keys[block] = Arrays.copyOfRange(apdu, 5, 11);
			return SUCCESS;
		case 0x86: // FF 86 00 00 05 01 00 block keyType keyNumber
			authenticatedSector = -1;
			if (apdu.length < 10 || (apdu[7] & 0xFF) >= 64 || apdu[9] < 0 || apdu[9] >= keys.length
					|| keys[apdu[9]] == null || (apdu[8] != 0x60 && apdu[8] != 0x61)) {
				return FAILURE;
			}
			int sector = (apdu[7] & 0xFF) / 4;
			int key = (sector * 4 + 3) * 16 + (apdu[8] == 0x60 ? 0 : 10);
			if (!Arrays.equals(keys[apdu[9]], Arrays.copyOfRange(image, key, key + 6))) {
				return FAILURE;
			}
			authenticatedSector = sector;
			return SUCCESS;
		case 0xB0: // FF B0 00 block length
			if (!authenticated(block) || (apdu[4] & 0xFF) > 16) {
				return FAILURE;
			}
			return answer(Arrays.copyOfRange(image, block * 16, block * 16 + (apdu[4] & 0xFF)));
		case 0xD6: // FF D6 00 block 10 data
			if (!authenticated(block) || apdu.length < 21) {
				return FAILURE;
			}
			System.arraycopy(apdu, 5, image, block * 16, 16);
			return SUCCESS;
		case 0xB1: // FF B1 00 block 04
			if (!authenticated(block) || !isValueBlock(image, block)) {
				return FAILURE;
			}
			return answer(ByteBuffer.allocate(4).putInt(value(image, block)).array());
		case 0xD7: // FF D7 00 block 05 operation value (MSB first)
			if (!authenticated(block) || apdu.length < 10) {
				return FAILURE;
			}
			int operand = ByteBuffer.wrap(apdu, 6, 4).getInt();
			if (apdu[5] == 0x00) {
				storeValue(image, block, operand);
			} else if (!isValueBlock(image, block) || (apdu[5] != 0x01 && apdu[5] != 0x02)) {
				return FAILURE;
			} else {
				storeValue(image, block, value(image, block) + (apdu[5] == 0x01 ? operand : -operand));
			}
			return SUCCESS;
		case 0xCA: // FF CA 00 00 length
			return answer(Arrays.copyOf(image, 4));
		default:
			return FAILURE;
		}
	}

	private boolean authenticated(int block) {
		return block < 64 && block / 4 == authenticatedSector;
	}

	private static byte[] answer(byte[] data) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		System.arraycopy(SUCCESS, 0, answer, data.length, 2);
		return answer;
	}

	private static ByteBuffer valueBlock(byte[] image, int block) {
		return ByteBuffer.wrap(image, block * 16, 16).slice().order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int value(byte[] image, int block) {
		return valueBlock(image, block).getInt(0);
	}

	// value, its inverse and the value again (little-endian), then the address, its inverse, twice
	private static void storeValue(byte[] image, int block, int value) {
		byte address = (byte) block;
		valueBlock(image, block).putInt(value).putInt(~value).putInt(value)
				.put(address).put((byte) ~address).put(address).put((byte) ~address);
	}

	private static boolean isValueBlock(byte[] image, int block) {
		ByteBuffer buffer = valueBlock(image, block);
		int value = buffer.getInt(0);
		return buffer.getInt(4) == ~value && buffer.getInt(8) == value
				&& buffer.get(12) == buffer.get(14) && buffer.get(13) == buffer.get(15)
				&& buffer.get(12) == (byte) ~buffer.get(13);
	}
}
