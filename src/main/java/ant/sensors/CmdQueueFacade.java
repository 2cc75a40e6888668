/*
 * Provides static access to one shared command queue named "ANTCmdQueue". start must run before
 * enqueue, containsTag or the response methods. Until then, and after stop, those methods log an
 * error and drop the command or return false or null. Responses are matched to pending commands by
 * tag and argument through confirmCommand.
 */
package ant.sensors;

import app.device.CommandQueue;
import app.logging.TagLogger;

public class CmdQueueFacade {
	private static final TagLogger log = new TagLogger( "ANTCmdQueue");
	/**
	 * Null until start and again after stop; every other method checks it before touching the
	 * queue.
	 */
	private static app.device.CommandQueue queue = null;

	public static void enqueue(boolean first, app.device.CommandQueue.Command cmd) {
		if (queue == null) {
			log.error("add queue not started");
		} else {
			queue.enqueue(first, cmd);
		}
	}

	public static void enqueueOnce( app.device.CommandQueue.Command cmd) {
		enqueue(false, cmd);
	}

	public static boolean containsTag( Object tag, Object arg) {
		if (queue == null) {
			log.error("containsTag queue not started");
			return false;
		}
		return queue.isPending(tag, arg);
		
	}

	public static app.device.CommandQueue.Command onCmdRsp( Object tag, Object arg, boolean success) {
		// Same as onCmdRspWith with a null result object.
		return onCmdRspWith(tag,arg,success,null);
		
	}
	public static app.device.CommandQueue.Command onCmdRspWith( Object tag, Object arg, boolean success,Object object) {
		if (queue == null) {
			log.error("onCmdRsp not started",tag);
			return null;
		} else {
			return queue.confirmCommand(tag, arg, success,object);
		}
	}

	public static void start() {
		if (queue == null) {
			log.info("start");
			queue = new CommandQueue("ANTCmdQueue");
			queue.start();

		} else {
			log.error("start already started");
		}
	}

	public static void stop() {
		if (queue != null) {
			log.info("stop");
			queue.stop();
			// Cleared so that a later start builds and starts a fresh queue instead of logging
			// "already started".
			queue = null;
		} else {
			log.error("stop already stopped");
		}
		
	}

}
