/*
 * Runs permission requesters one after another through static state. initPlugins builds the four
 * requesters once, queues those still not requested and starts the first. runNextPlugin makes the
 * head of the queue current and asks it, and dispatchResult hands permission results to the
 * current one.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.List;

class PluginQueue {
	private static PermissionRequester currentPlugin;
	private static List<PermissionRequester> pendingPlugins;
	private static List<PermissionRequester> pluginList;

	static void dispatchResult(final String[] permissions, final int[] grantResults) {
		if (PluginQueue.currentPlugin != null) {
			PluginQueue.currentPlugin.onRequestPermissionsResult(permissions, grantResults);
		}
	}

	static void runNextPlugin() {
		if (pendingPlugins != null) {
			if (pendingPlugins.size() > 0) {
				currentPlugin = pendingPlugins.get(0);
				pendingPlugins.remove(0);
				currentPlugin.requestPermissions();
			} else {
				// Dropping the empty queue lets a later initPlugins build a new one; while a queue
				// exists, initPlugins does nothing.
				pendingPlugins = null;
			}
		}
	}

	static void initPlugins() {
		if (pluginList == null) {
			pluginList = new ArrayList<>();
			pluginList.add(new LocationPermission());
			pluginList.add(new ActivityRecognitionPermission());
			pluginList.add(new BluetoothPermission());
			pluginList.add(new NotificationPermission());
		}
		if (pendingPlugins == null) {
			List<PermissionRequester> plugins = new ArrayList<>();
			for (PermissionRequester plugin : pluginList) {
				if (plugin.isNotRequested()) {
					plugins.add(plugin);
				}
			}
			if (plugins.size() > 0) {
				pendingPlugins = plugins;
				runNextPlugin();
			}
		}
	}
}
