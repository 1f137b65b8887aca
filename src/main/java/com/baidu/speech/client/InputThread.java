/*
 * Reads fixed 8-byte messages from a local socket on its own thread, turns wake-up messages into a
 * direction in degrees, and passes it as text to a MessageListener. The constructor picks the
 * source: the LocalSocket one fills dis and the other fills udsis, and run reads dis when it is
 * set and udsis otherwise. A message that arrives before setListener is called is read but not
 * delivered. setStart(false) ends the loop at its next check, after the current read returns.
 */
package com.baidu.speech.client;

import android.net.LocalSocket;
import android.util.Log;

import com.baidu.speech.utils.CFun;
import com.etsy.net.UnixDomainSocket;
import com.etsy.net.a;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class InputThread implements Runnable{

	private static final String TAG = "InputThread";
	private DataInputStream dis = null;
	private UnixDomainSocket.a udsis = null;
	private byte[] buffer;
	private String result;
	private final int DIR_WAKEUP_MSG_TYPE = 2;
	private final int DIR_SCAN_DATA_TYPE = 3;
	private final int DIR_ONESHOT_MODE_TYPE = 4;
	/**
	 * Volatile so a stop set from another thread is seen by the loop; it starts true, so run needs
	 * no separate start call.
	 */
	private volatile boolean isThreadStart = true;
	private MessageListener messageListener;
	
	public void setStart(boolean bool){
		this.isThreadStart = bool;
	}
	public InputThread(LocalSocket socket){
		try {
			dis = new DataInputStream(socket.getInputStream());

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		udsis = null;
		buffer = new byte[256];
	}

	public InputThread(a socket){
		udsis = socket.a();
		dis = null;
		buffer = new byte[256];
	}

	public void setListener(MessageListener messageListener){
		Log.w(TAG, "setMessageListener=" + messageListener);
		this.messageListener = messageListener;
	}


	@Override
	public void run() {
		byte readBuffer[] = new byte[8];
		int length = 0;
		while (isThreadStart) {
			try {
				Log.w(TAG, "read msg");
				if(dis != null){
					length = dis.read(readBuffer);
				}else {
					length = udsis.read(readBuffer, 0 ,  readBuffer.length);
				}
				// A zero count means nothing was read. The loop pauses 50 ms and retries until
				// setStart(false) is called. A negative count is the end of the stream and ends
				// the thread.
				if(length > 0) {

					int msg[] = CFun.byteToIntArray(readBuffer);
					// Only the wake-up type is handled; a message with any other first value is
					// read and ignored.
					if(msg[0] == DIR_WAKEUP_MSG_TYPE) {
						// normalize a negative wake-up angle
						int direction = msg[1];
						// Example: -90 becomes 270; -400 becomes -40, which the next check clamps
						// to 0.
						if (direction < 0) {
							direction += 360;
						}
						if(direction < 0){
							direction = 0;
						}

						result = String.valueOf(direction);

						Log.w(TAG, "received msg:" + result + " length:" + length);
						if (buffer.length != 0){
							if (messageListener!=null) {
								messageListener.Message(result);
							}
						}
					}
				}else {
					Log.w(TAG, "read ret <= 0 : ret = "+ length);
					if (isThreadStart && length == 0) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						Log.w(TAG, "run return");
						return;
					}
				}
			} catch (SocketTimeoutException e) {
				Log.w(TAG, "read catch SocketTimeoutException : " + e.getMessage());
			} catch (IOException e){
				String strmsg = e.getMessage();
				Log.w(TAG, "read catch IOException : " + e.getMessage());
				if(strmsg != null && strmsg.equals("Try again")){
				}else{
					break;
				}
			}
		}

		Log.w(TAG, "run out");
		return;
	}
}
