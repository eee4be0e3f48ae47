package com.hi.abd.activity.setting;

/**
 * The "唤醒和休眠" entry of the settings grid: the same rest-time editor as SettingRestTime.
 */
public class TempSettingRestTime extends SettingRestTime {
}
