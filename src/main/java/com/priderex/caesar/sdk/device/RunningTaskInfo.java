/*
 * Plain mutable holder for one running process's display and usage details, filled through
 * setters. Icon and name have setters but no getters here, so they are only visible through
 * toString.
 */
package com.priderex.caesar.sdk.device;

import android.graphics.drawable.Drawable;

/**
 * 运行中进程实体
 * 
 */
public final class RunningTaskInfo {

	/**
	 * 手机中运行的进程的图标
	 */
	private Drawable icon;
	/**
	 * 手机中运行的进程的名字
	 */
	private String name;
	/**
	 * 手机中运行的进程的包名
	 */
	private String packName;
	/**
	 * 手机中运行的进程占用的内存数
	 */
	private long memSize;
	/**
	 * Stored as given; nothing in this class checks or derives these values.
	 */
	private boolean userTask;
	private int priority;
	private long lastUsedTime;

	public final String getPackName() {
		return packName;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final void setMemSize(long memSize) {
		this.memSize = memSize;
	}

	public final void setIcon(Drawable drawable) {
		icon = drawable;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setUserTask(boolean userTask) {
		this.userTask = userTask;
	}

	public final long getMemSize() {
		return memSize;
	}

	public final void setLastUsedTime(long lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	}

	public final void setPackName(String packName) {
		this.packName = packName;
	}

	public final boolean isUserTask() {
		return userTask;
	}

	public final int getPriority() {
		return priority;
	}

	public final long getLastUsedTime() {
		return lastUsedTime;
	}

	/**
	 * The text leaves out priority and lastUsedTime and prints the icon through the Drawable's own
	 * toString.
	 */
	@Override
	public final String toString() {
		return "TaskInfo [icon=" + icon + ", name=" + name + ", packname=" + packName + ", memsize=" + memSize + ", userTask=" + userTask + "]";
	}
}
