package com.baidu.speech.client;

import android.net.LocalSocket;
import android.util.Log;

import com.etsy.net.a;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes one pending message at a time. isThreadStart starts false, so run returns at once unless
 * setStart(true) is called first.
 */
public class OutputThread implements Runnable{

	private static final String TAG = "OutputThread";
	private DataOutputStream dos = null;
	private OutputStream udsdos = null;
	private volatile boolean isThreadStart =  false;
	private volatile byte[] msg;
	
	/**
	 * Stopping notifies the waiting thread so it wakes, sees the cleared flag and returns.
	 */
	public void setStart(boolean bool){
		this.isThreadStart = bool;
		if (!this.isThreadStart) {
			synchronized (this) {
				this.notify();
			}
		}
	}
	public boolean isThreadStart(){
		return this.isThreadStart;
	}
	public OutputThread(LocalSocket socket){
		try {
			dos = new DataOutputStream(socket.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
		udsdos = null;
	}

	public OutputThread(a socket){
		udsdos = socket.b();
		dos = null;
	}

	/**
	 * Null is ignored. There is a single slot, so a message set before the previous one is taken
	 * for writing replaces it.
	 */
	public void setMsg(byte[] msg){
		if(msg == null){
			return;
		}
		Log.w(TAG, "OutputThread setMsg length:" + msg.length);
        synchronized (this) {
            this.msg = msg;
            this.notify();
        }
	}
	
	@Override
	public void run() {
		while (isThreadStart) {
			while (this.msg == null) {
				if (isThreadStart) {
					synchronized (this) {
						try {
							// Checked again under the lock, so a message or stop set since the
							// check above is not missed.
							if (this.msg == null && isThreadStart) {
								this.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.w(TAG, "run return");
					return;
				}
			}
			
			byte[] sending = this.msg;
			if(sending != null){
				Log.w(TAG, "WakeUpControl send msg length:" + sending.length);

				Log.w(TAG, "WakeUpControl send msg :" + new String(sending));
				try {
					if(dos != null){
						dos.write (sending);
						dos.flush();
					}else {
						udsdos.write (sending, 0, sending.length);
						udsdos.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The slot is cleared even when the write failed, so a failed message is not
				// retried. A message set during the write stays for the next pass.
				synchronized (this) {
					if (this.msg == sending) {
						this.msg = null;
					}
				}
			}
		}

		Log.w(TAG, "run out");
		return;
	}

}
