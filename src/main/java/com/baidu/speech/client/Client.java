/*
 * Opens a client connection of one of two kinds and runs a paired reader and writer for it on
 * background executors. start either connects a filesystem-namespace LocalSocket to a fixed path
 * (TCP type) or builds an `a` from per-package paths (any other type). It then hands the socket to
 * a ClientThread that launches an InputThread and an OutputThread on their own single-thread
 * executors. getClientInputThread, getClientOutputThread and close read the ClientThread that
 * start creates, so start must run first.
 */
package com.baidu.speech.client;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.etsy.net.a;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Client {
	private static final String TAG = "client";

	/**
	 * Socket path used only by the TCP type; the other type builds its paths from the package name
	 * in start.
	 */
	private static final String SERVER_NAME = "/data/local/ipc/bf_dir";

	private a clientSocketUDP;
	private LocalSocket clientSocketTCP;

	/**
	 * Set by start and read again by close to choose which socket to shut, so close follows the
	 * type of the last start.
	 */
	private int mSocketType = Client.TYPE_DomainUDP;
	public static final int TYPE_DomainTCP = 0;
	public static final int TYPE_DomainUDP = 1;
	public static final int TYPE_SINGLE_COMMAND = 2;
	private String udpSocketDir = "";
	private String udpSocketFile = "";

	private ClientThread clientThread;

	private ExecutorService mClientThreadExecutor = Executors
			.newSingleThreadExecutor();

	/**
	 * Builds one reader and one writer on the same socket and gives each its own single-thread
	 * executor, so reading and writing run independently.
	 */
	private static class ClientThread implements Runnable {
		private InputThread in;
		private OutputThread out;
		private ExecutorService mInputThreadExecutor = Executors
				.newSingleThreadExecutor();
		private ExecutorService mOutputThreadExecutor = Executors
				.newSingleThreadExecutor();

		public ExecutorService getInputThreadExecutor() {
			return mInputThreadExecutor;
		}

		public ExecutorService getOutputThreadExecutor() {
			return mOutputThreadExecutor;
		}

		public ClientThread(LocalSocket clientSocketTCP) {
			in = new InputThread(clientSocketTCP);
			out = new OutputThread(clientSocketTCP);
		}

		public ClientThread(a clientSocket) {
			in = new InputThread(clientSocket);
			out = new OutputThread(clientSocket);
		}

		/**
		 * Both flags are set before the tasks are queued, so they are already true when either
		 * executor begins its task.
		 */
		@Override
		public void run() {
			in.setStart(true);
			out.setStart(true);
			mOutputThreadExecutor.execute(out);
			mInputThreadExecutor.execute(in);
		}

		public InputThread getIn() {
			return in;
		}

		public OutputThread getOut() {
			return out;
		}
	}

	boolean hasStart = false;

	public boolean isStart() {
		return hasStart;
	}

	/**
	 * Returns true unless an IOException is thrown; on that path a partly opened TCP socket is
	 * closed. clientSocketTCP is reset first so the catch block only closes a socket from this
	 * call.
	 */
	public boolean start(int socketType, final String packageName) {
		try {
			mSocketType = socketType;
			clientSocketTCP = null;
			if (mSocketType == TYPE_DomainTCP) {
				clientSocketTCP = new LocalSocket();
				LocalSocketAddress address = new LocalSocketAddress(
						SERVER_NAME, LocalSocketAddress.Namespace.FILESYSTEM);
				Log.w(TAG, "client socket connect");
				clientSocketTCP.connect(address);
				Log.w(TAG, "client socket connected");
				if (clientSocketTCP.isConnected()) {
					clientThread = new ClientThread(clientSocketTCP);
					mClientThreadExecutor.execute(clientThread);
				} else {
					hasStart = false;
				}
				
			} else {
				// With packageName "com.example.app" the directory is
				// "/data/data/com.example.app/ipc" and the file is that directory plus
				// "/bf_dir_sdk".
				udpSocketDir = "/data/data/" + packageName + "/ipc";
				udpSocketFile = udpSocketDir + "/bf_dir_sdk";
				clientSocketUDP = new a(udpSocketDir, udpSocketFile, 0);
				Log.w(TAG, "client socket connect");
				clientThread = new ClientThread(clientSocketUDP);
				mClientThreadExecutor.execute(clientThread);
			}
		} catch (IOException e) {
			Log.w(TAG, "exception" + e.getMessage());
			e.printStackTrace();
			if (clientSocketTCP != null) {
				try {
					clientSocketTCP.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
			hasStart = false;
			return false;
		}
		hasStart = true;
		return true;
	}

	public InputThread getClientInputThread() {
		return clientThread.getIn();
	}

	public OutputThread getClientOutputThread() {
		return clientThread.getOut();
	}

	/**
	 * Clears both start flags before shutting the socket. The finally block detaches the listener,
	 * shuts both executors and drops the references even when shutting throws, and a later start
	 * builds fresh ones.
	 */
	public void close() {
		if (!hasStart) {
			return;
		}
		clientThread.getIn().setStart(false);
		clientThread.getOut().setStart(false);
		try {
			if (mSocketType == TYPE_DomainTCP) {
				if (clientSocketTCP != null && clientSocketTCP.isConnected()) {
					clientSocketTCP.shutdownInput();
					clientSocketTCP.shutdownOutput();
					clientSocketTCP.close();
				}
			} else {
				if (clientSocketUDP != null) {
					clientSocketUDP.c();
					clientSocketUDP.d();
				}
			}
			hasStart = false;
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, e.getMessage());
		} finally {
			clientThread.getIn().setListener(null);
			// The loops end with their sockets, so their executors are let go with them.
			clientThread.getInputThreadExecutor().shutdown();
			clientThread.getOutputThreadExecutor().shutdown();
			if (mSocketType == TYPE_DomainTCP) {
				clientSocketTCP = null;
			} else {
				clientSocketUDP = null;
			}
			clientThread = null;
			hasStart = false;
		}
	}
}
