package com.hi.abd.model;

/**
 * The common part of every answer of the server: the command it answers, its status (see
 * JsonUtils.convertStatus), the cause of a failure, a content, the poll period in seconds and
 * whether the content is to be sent to the watch by SMS.
 */
public class CommandRspDto {
	private String command;
	private String status;
	private String cause;
	private String content;
	private int period;
	private int sendsms;

	public String getCommand() {
		return command;
	}

	public String getStatus() {
		return status;
	}

	public String getCause() {
		return cause;
	}

	public String getContent() {
		return content;
	}

	public int getPeriod() {
		return period;
	}

	public int getSendsms() {
		return sendsms;
	}
}
