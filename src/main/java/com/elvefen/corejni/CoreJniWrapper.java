/*
 * Bridges Java and the native core-api library: initializeWrapper loads and sets it up, after
 * which the native methods drive authentication, module login and PIN change, the KIPS tunnel and
 * policy queries. Events come back through the private native* methods, each of which posts a
 * Runnable to one Handler so the listener runs on that Handler's thread. Three volatile listener
 * fields are the state shared between those methods and the setters; a listener that is null when
 * the event arrives, or again when the Runnable runs, gets nothing. finalizeWrapper hands teardown
 * to jniFinalize.
 */
package com.elvefen.corejni;

import android.os.Handler;

public class CoreJniWrapper {
	/**
	 * Volatile so that a listener set or cleared on one thread is seen by whichever thread runs a
	 * callback or a posted Runnable.
	 */
	private volatile OnAuthenticationListener mAuthCallback = null;
	private volatile OnJniLogMessageListener mLogCallback = null;
	private volatile OnDialogRequestListener mDialogRequestCallback = null;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * wrapper, so that thread must have a Looper, and every listener call below is delivered on
	 * it.
	 */
	private final Handler mHandler = new Handler();

	// Module IDs recognized by the Core API
	public static final int MODULE_USF4 = 4;
	public static final int MODULE_USF5 = 5;
	public static final int MODULE_PFX  = 6;

	// Authentication methods declared in the Core API
	public static final int PSK_AUTHENTICATION = 0x01; // Pre-shared key
	/**
	 * Each method constant is a distinct bit, from 0x01 to 0x10, so a set of methods fits in one
	 * int; PAS together with OTP is 0x02 | 0x04 = 0x06.
	 */
	public static final int PAS_AUTHENTICATION = 0x02; // Password
	public static final int OTP_AUTHENTICATION = 0x04; // One-time password
	public static final int PSH_AUTHENTICATION = 0x08; // Push
	public static final int PKI_AUTHENTICATION = 0x10; // PKI certificate

	/* initializeWrapper: load Java CoreJNI wrapper instance */
	public boolean initializeWrapper(int version_major, int version_minor, int version_revision, 
			int version_build, String log_file, int log_size) {

		// If the library cannot be loaded, the UnsatisfiedLinkError is turned into a false result
		// and no native method is called; on success the version info is passed before
		// jniInitialize, whose result is returned.
		try {
			System.loadLibrary("core-api");
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
		/* Set version */
		jniSetVersionInfo(version_major, version_minor, version_revision, version_build);
		/* Initialize Java wrapper */
		return (jniInitialize(log_file, log_size));
	}

	/* finalizeWrapper: clean up Java wrapper */
	public void finalizeWrapper() {
		// Only forwards to the native side; listeners stay registered, so clear them separately if
		// callbacks must stop.
		jniFinalize();
	}

	// Listeners registration
	public void setOnJniMessageListener(OnJniLogMessageListener l) {
		mLogCallback = l;
	}

	/**
	 * Passing null stops later authentication callbacks from being posted, and drops those already
	 * posted; events that arrive with no listener are dropped, not queued.
	 */
	public void setOnAuthenticationListener(OnAuthenticationListener l) { mAuthCallback = l; }

	public void setOnDialogRequestListener(OnDialogRequestListener l) {
		mDialogRequestCallback = l;
	}

	// Calls that are implemented in jni library
	private native void jniSetVersionInfo(int version_major, int version_minor, int version_revision, 
			int version_build);

	private native boolean jniInitialize(String log_file, int log_size);

	private native void jniFinalize();

	// Authentication parts

	public native int authenticationInit(int auths_to_attempt, String mac, long pc_id);
	
	public native int authenticationStart(String magic, long server_id, long user_id);
	
	public native void authenticationStop();

	public native void setOtpValue(String otp_value);

	public native void setAuthenticationMethod(int auth_method);
	
	public native void authenticationCleanup();

	// Callbacks through which the native library reaches the Java side
	private void nativeLogMessageCallback(final int loglevel, final String message) {
		// The listener is checked when the native call arrives and again when the handler runs,
		// as it may be cleared in between. The arguments are final so the posted Runnable can
		// capture them until the handler runs it.
		if (mLogCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mLogCallback != null) {
						mLogCallback.onJniLogMessage(loglevel, message);
					}
				}
			});
        }
	}

	/**
	 * The retry flag reaches the listener as its autoreconnected argument.
	 */
	private void nativeServerDisconnectCallback(final String server, final boolean retry) {
		if (mAuthCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAuthCallback != null) {
						mAuthCallback.onServerDisconnected(server, retry);
					}
				}
			});
		}
	}
	
	/**
	 * enabled_methods is handed on unchanged; the authentication constants above are single bits,
	 * so the value can carry several of them.
	 */
	private void nativeSelectMfaCallback(final int enabled_methods) {
		if (mAuthCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAuthCallback != null) {
						mAuthCallback.onShowMfaLoginMethod(enabled_methods);
					}
				}
			});
		}
	}
	
	private void nativeAuthenticationSucceededCallback(final String server, final long user_id) {
		if (mAuthCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAuthCallback != null) {
						mAuthCallback.onAuthenticationSucceeded(server, user_id);
					}
				}
			});
		}
	}
	
	private void nativeAuthenticationFailedCallback(final String server, final long login_errno) {
		if (mAuthCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAuthCallback != null) {
						mAuthCallback.onAuthenticationFailed(server, login_errno);
					}
				}
			});
		}
	}

	private void nativeAuthenticationStoppedCallback() {
		if (mAuthCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAuthCallback != null) {
						mAuthCallback.onAuthenticationStopped();
					}
				}
			});
		}
	}

	/**
	 * All three values are captured as finals, since the listener only sees them once the Handler
	 * runs the Runnable.
	 */
	private void nativeSendOtpCallback(final String message, final String phone_number, final int seconds_for_new_sms) {
		if (mAuthCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAuthCallback != null) {
						mAuthCallback.onOtpDialogRequest(message, phone_number, seconds_for_new_sms);
					}
				}
			});
		}
	}

	private void nativeSendPushCallback() {
		if (mAuthCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAuthCallback != null) {
						mAuthCallback.onPushDialogRequest();
					}
				}
			});
		}
	}

	private void nativeSendQrCode(final String registration_code) {
		if (mAuthCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAuthCallback != null) {
						mAuthCallback.onQrCodeRegister(registration_code);
					}
				}
			});
		}
	}

	/**
	 * Unlike the authentication events, this one goes to the separate dialog listener, so it is
	 * dropped when only an authentication listener is set.
	 */
	private void nativeDialogGetStringCallback(final String message, final String submit, final int maxchars) {
		if (mDialogRequestCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mDialogRequestCallback != null) {
						mDialogRequestCallback.onDialogGetString(message, submit, maxchars);
					}
				}
			});
		}
	}

    public native int moduleInitialize(int module_id, byte[] module_params);

    public native byte[] moduleChangePin(byte[] old_pin, byte[] new_pin);

    public native int moduleLogin(byte[] login_data);

    public native void moduleLogout();
    
    public native int kipsInit(String tunnel_control_addr, int tunneling_port);

    public native void kipsFinish();

    public native long kipsGetLocalIp();

    /**
     * The byte array and long array match the two arrays a KipsPolicies object carries.
     */
    public native int kipsAddSimplePolicies(long channel_id, byte[] kipsAddPoliciesParsed, long[] pat_address);

    public native int kipsStart(int tun_fd);

    public native int kipsChangeServer(String new_server_magic);

    public native ClientPolicies getClientPolicies();

    public native ClientUpdateInfo getUpdateInfo();

    public native KipsPolicies getKipsPolicies();

    public native ServerNeighborPolicies getServerNeighborPolicies();

    public native int kipsGetSocket();

    public native void setDialogGetStringResult(String result);


    // Listener definitions held by JNI wrapper
    public interface OnJniLogMessageListener {
    	public void onJniLogMessage(int loglevel, String message);
    }

    public interface OnAuthenticationListener {
		public void onAuthenticationSucceeded(String server, long user_id);
		public void onAuthenticationFailed(String server, long login_errno);
		public void onServerDisconnected(String server, boolean autoreconnected);
		public void onAuthenticationStopped();
		public void onShowMfaLoginMethod(int enabled_methods);
		public void onOtpDialogRequest(String message, String phone_number, int seconds_for_new_sms);
		public void onPushDialogRequest();
		public void onQrCodeRegister(String registration_code);
    }

    public interface OnDialogRequestListener {
		public void onDialogGetString(String message, String submit, int maxchars);
    }
}
