package com.nimbuzz;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.PathNavigator;
import unnamed.ShutdownThread;

/**
 * The MIDlet: creates the controller, signs in and shows the main screen. The server address
 * (host:port) and the account come from the settings im.server, im.user and im.password.
 */
public class Nimbuzz extends MIDlet {

	private static Nimbuzz instance;
	private AppController controller;

	public Nimbuzz() {
		instance = this;
	}

	public static Nimbuzz getInstance() {
		return instance;
	}

	public static String getPlatformName() {
		return System.getProperty("microedition.platform");
	}

	public static String getPlatformVersion() {
		return System.getProperty("microedition.profiles");
	}

	private static String setting(String name, String defaultValue) {
		String s = System.getProperty(name);
		return s == null ? defaultValue : s;
	}

	protected void startApp() {
		if (controller == null) {
			controller = new AppController(this);
			controller.signIn(setting("im.server", "127.0.0.1:5222"), setting("im.user", ""),
					setting("im.password", ""));
		} else {
			controller.showCanvas();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		controller.getConnection().close();
	}

	/** Saves the settings and usage statistics, so that quitting loses nothing. */
	public static void prepareExit() {
		PathNavigator.writeSettings(instance.controller.getSettings());
	}

	/** Quits through the closing dialog. */
	public static void exit() {
		new ShutdownThread(instance.controller).start();
	}

	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
