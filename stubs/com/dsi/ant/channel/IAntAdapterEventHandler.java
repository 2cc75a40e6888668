/*
 * Stand-in for the ANT radio library's com.dsi.ant.channel.IAntAdapterEventHandler (not served by any registry): only
 * the members the project calls, written from their callers.
 */
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

/**
 * Told of changes to the settings of the ANT adapter that a channel is on.
 */
public interface IAntAdapterEventHandler {

    void a(LibConfig libConfig);

    void b(BurstState burstState);

    void c(BackgroundScanState backgroundScanState);

    void d(EventBufferSettings eventBufferSettings);
}
