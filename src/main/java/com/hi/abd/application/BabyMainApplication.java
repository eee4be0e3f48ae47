package com.hi.abd.application;

import android.app.Application;
import android.os.StrictMode;

import com.hi.abd.activity.Utils;
import com.hi.abd.model.LoginRspDto;
import com.hi.abd.model.RequestLoginUserInfoJson;
import com.hi.abd.model.TerminalConfInfoJson;

/**
 * The app: holds the login answer, the edited copy of the current terminal's settings and the open
 * screens.
 */
public class BabyMainApplication extends Application {
	private static BabyMainApplication instance;

	public ScreenManager manager = new ScreenManager();

	private boolean demo;
	private LoginRspDto loginData;
	private TerminalConfInfoJson tempSettingData;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// TerminalEditActivity loads the custom picture from its address on the calling thread
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
				.permitNetwork().build());
	}

	public static BabyMainApplication getInstance() {
		return instance;
	}

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public LoginRspDto getLoginData() {
		return loginData;
	}

	public void setLoginData(LoginRspDto loginData) {
		this.loginData = loginData;
	}

	public TerminalConfInfoJson getTempSettingData() {
		return tempSettingData;
	}

	public void setTempSettingData(TerminalConfInfoJson tempSettingData) {
		this.tempSettingData = tempSettingData;
	}

	/**
	 * The current terminal's entry of the login data, or null before a login.
	 */
	public RequestLoginUserInfoJson getBabyData() {
		if (loginData == null) {
			return null;
		}
		String current = Utils.getCurrentBabyAddr(this, "");
		for (RequestLoginUserInfoJson terminal : loginData.getTerminals()) {
			if (current.equals(terminal.getPhonenum())) {
				return terminal;
			}
		}
		return null;
	}
}
