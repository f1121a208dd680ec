package com.dormevex.common;

/**
 * Paces the emulation thread at the engine's frame rate times the speed.
 */
public class FrameSkipHelper
{
	/** A frame that starts later than this (a pause, a slow frame) starts the pacing over. */
	private static final long MAX_LATE_NANOS = 100000000L;

	private final float mFrameRate;
	private volatile float mSpeed = 1.0f;
	private long mNextTime = 0;

	public FrameSkipHelper(float frameRate)
	{
		mFrameRate = frameRate;
	}

	public void setSpeed(float speed)
	{
		mSpeed = speed;
	}

	public void sleep(long millis)
	{
		try {
			Thread.sleep(millis);
		}
		catch( InterruptedException e ){
		}
	}

	public void notifyStartFrame()
	{
		final long now = System.nanoTime();
		// A zero mNextTime means pacing has not started. After a late start the schedule starts
		// over, instead of running frames back to back to catch up.
		if( mNextTime == 0 || now - mNextTime > MAX_LATE_NANOS ){
			mNextTime = now;
		}
	}

	/**
	 * Waits until the next frame is due.
	 */
	public void notifyEndFrame(int result)
	{
		// At 60 frames a second this adds 16666666 ns at speed 1 and 5555555 ns at speed 3.
		mNextTime += (long)(1000000000L / (mFrameRate * mSpeed));
		final long wait = mNextTime - System.nanoTime();
		// There is no wait after a failed frame, or when the frame is already late.
		if( result >= 0 && wait > 0 ){
			try {
				Thread.sleep(wait / 1000000L, (int)(wait % 1000000L));
			}
			catch( InterruptedException e ){
			}
		}
	}
}
