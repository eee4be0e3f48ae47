package com.hi.abd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to Login: the account's terminals and the settings of the current one.
 */
public class LoginRspDto extends CommandRspDto {
	private List<RequestLoginUserInfoJson> terminals = new ArrayList<RequestLoginUserInfoJson>();
	private LoginTerminalConfJson configs = new LoginTerminalConfJson();

	public List<RequestLoginUserInfoJson> getTerminals() {
		return terminals;
	}

	public LoginTerminalConfJson getConfigs() {
		return configs;
	}
}
