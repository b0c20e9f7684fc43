// A plain stand-in for the game engine's runtime, not the engine: an object's handle on its frame.
package RunLoop;

import Expressions.CValue;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CObjectHandle {

	public final CRun hoAdRunHeader;
	public int hoX;
	public int hoY;
	public int hoImgWidth;
	public int hoImgHeight;
	public int hoFlags;
	boolean running;
	final Queue<Integer> events = new ConcurrentLinkedQueue<Integer>();
	final Queue<CValue> expParams = new ArrayDeque<CValue>();

	CObjectHandle(CRun rh, int x, int y) {
		hoAdRunHeader = rh;
		hoX = x;
		hoY = y;
	}

	public Context getControlsContext() {
		return hoAdRunHeader.rhApp;
	}

	public int getEventCount() {
		return hoAdRunHeader.rh4EventCount;
	}

	/** Queues condition code, to be triggered on the next tick; safe from any thread. */
	public void pushEvent(int code, int param) {
		events.add(code);
	}

	public CValue getExpParam() {
		return expParams.poll();
	}
}
