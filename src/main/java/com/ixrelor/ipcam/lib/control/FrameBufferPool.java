package com.ixrelor.ipcam.lib.control;

import java.util.ArrayList;

/**
 * A fixed number of frames handed out and taken back. Frames are made as they are first needed.
 * Callers synchronize access.
 */
public class FrameBufferPool {
	private final int size;
	private final ArrayList<FrameBuffer> free = new ArrayList<FrameBuffer>();
	private final ArrayList<FrameBuffer> used = new ArrayList<FrameBuffer>();

	public FrameBufferPool(int size) {
		this.size = size;
	}

	/**
	 * A free frame, or null when all of them are handed out.
	 */
	public FrameBuffer acquire() {
		FrameBuffer frame;
		if (!free.isEmpty())
			frame = free.remove(free.size() - 1);
		else if (used.size() < size)
			frame = new FrameBuffer(0L);
		else
			return null;
		used.add(frame);
		return frame;
	}

	/**
	 * Takes a frame back; a frame that did not come from this pool is left alone.
	 */
	public void releaseBuffer(FrameBuffer frame) {
		if (used.remove(frame))
			free.add(frame);
	}

	public void releaseAll() {
		free.addAll(used);
		used.clear();
	}

	/**
	 * Takes every frame back for a new stream, dropping their decoded pictures.
	 */
	public void reset() {
		releaseAll();
		for (FrameBuffer frame : free)
			frame.yuvData = null;
	}
}
