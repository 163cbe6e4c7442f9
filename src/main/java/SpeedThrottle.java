/**
 * Thread Sleep Routines to Adjust Emulation Speed
 */
public class SpeedThrottle
{
    /**
     * Gates both the sleep in throttleFrame and the tuning in adjustSpeed; configure turns it on.
     */
    public static boolean enabled = false;
    /**
     * When true, adjustSpeed changes frameSkip once speedLevel hits its limit of 1 or 5; configure
     * turns it off.
     */
    public static boolean adaptive = false;

    public static long measuredFps = 0;
    public static long totalFps = 0;
    public static float averageFps = 0.0F;
    public static long sleepMs = 0;
    public static int targetFps = 0;
    /**
     * Sleep happens only on frames where frameCounter % speedLevel is 0, so level 1 sleeps every
     * frame and level 5 sleeps on frames 0, 5, 10 and so on; adjustSpeed keeps it between 1 and 5.
     */
    public static int speedLevel = 0;
    public static int lowFpsThreshold = 0;
    public static int highFpsThreshold = 0;
    public static long baseSleepMs = 0;
    public static int frameSkip = 0;
    public static int frameIntervalMs = 0;
	public static long lastSampleMillis = 0;
	public static long nowMillis = 0;

    public static int frameCounter = 0;
    public static long sampleCount = 0;

    public static Thread thread;

    /**
     * Configures the throttle for a target frame rate.
     *
     * @param framesPerSecond FPS
     * @param thread Thread
     */
    public static void configure(int framesPerSecond, Thread thread)
    {
        targetFps = framesPerSecond;
        SpeedThrottle.thread = thread;
        enabled = true;
        adaptive = false;
        speedLevel = 1;
        frameCounter = 0;
        sampleCount = 0;
        totalFps = 0;
        averageFps = 0.0f;
        measuredFps = 0;

        // Longer default sleep on systems whose name ends in "NT"
        if (System.getProperty("os.name").endsWith("NT"))
        {
            baseSleepMs = 11;
        }
        else
        {
            baseSleepMs = 5;
        }

        sleepMs = baseSleepMs;
        speedLevel = 1;
        // Sets a 10% band around the target; for 60 fps it gives 54 to 66, and for 5 fps the
        // truncated 0 falls back to 4 to 6.
        lowFpsThreshold = targetFps - (int) (targetFps * 0.1f);
        if (lowFpsThreshold == targetFps)
        {
            lowFpsThreshold = targetFps - 1;
        }
        highFpsThreshold = targetFps + (int) (targetFps * 0.1f);
        if (highFpsThreshold == targetFps)
        {
            highFpsThreshold = targetFps + 1;
        }

        // targetFps must be positive or this divides by zero; 60 fps gives 16 ms.
        frameIntervalMs = 1000 / targetFps;
        measuredFps = targetFps;
        lastSampleMillis = System.currentTimeMillis();
    }

    /**
     * Throttle the frame.
     */
    public static void throttleFrame()
    {
        // Because the single & evaluates both sides, speedLevel must be nonzero, so configure must
        // run before the first call.
        if (enabled & (frameCounter % speedLevel) == 0)
        {
            try
            {
                // Thread.sleep is static, so this pauses the calling thread.
                thread.sleep(sleepMs);
            }
            catch(Exception e)
            {
            }
        }
        // A sample window is 41 frames, counting 0..40.
        if (frameCounter < 40)
        {
            frameCounter++;
        }
        else
        {
            frameCounter = 0;
            adjustSpeed();
        }
    }

    public static boolean shouldSkipFrame()
    {
        if (frameSkip == 0)
        {
            return false;
        }
        // With frameSkip 2, only counters 0, 3, 6 and so on are drawn, and the rest are skipped.
        return ((frameCounter % (frameSkip + 1)) != 0);
    }

	public static void setFrameSkip(int frameskip)
	{
		frameSkip = frameskip;
	}

    /**
     * Get the average FPS.
     *
     * @return average FPS
     */
    public static float getAverageFps()
    {
        return averageFps;
    }

    /**
     * Compute the speed percentage
     *
     * @return speed percentage
     */
    public static int getSpeedPercent()
    {
        // For example, an average of 57 with a target of 60 gives 95.
        return (int) (averageFps / targetFps * 100.0);
    }

    /**
     * Adjust the speed of the emulation.
     */
    private static void adjustSpeed()
    {
        nowMillis = System.currentTimeMillis();
        // Frames in the window per second. Example: 700 ms gives 41000 / 700 = 58.
        measuredFps = (1000L * 41L) / (nowMillis - lastSampleMillis);
        lastSampleMillis = nowMillis;
        sampleCount++;
        totalFps += measuredFps;
        // Integer division truncates the running mean to two decimals; totals of 117 over 2
        // samples give 11700 / 2 = 5850, which becomes 58.5.
        averageFps = ((int) (((totalFps * 100) / sampleCount))) / 100f;

        if (enabled)
        {
            // Below the band, the sleep first shrinks toward baseSleepMs. Once it is there,
            // speedLevel rises so fewer frames sleep, and each rise restarts the sleep at
            // frameIntervalMs - 1. At level 5, adaptive mode trades back to level 1 and skips one
            // more frame, capped at 5.
            if (measuredFps < lowFpsThreshold) // MeasuredFps below range
            {
                // push framerate toward target by decreasing sleep
                if (sleepMs > baseSleepMs)
                {
                    sleepMs--;
                }

                if (sleepMs <= baseSleepMs)
                {
                    speedLevel++;

                    if (speedLevel > 5)
                    {
                        speedLevel = 5;
                        if (adaptive == true)
                        {
                            speedLevel = 1;
                            SpeedThrottle.frameSkip++;
                            if (SpeedThrottle.frameSkip > 5)
                            {
                                SpeedThrottle.frameSkip = 5;
                                speedLevel = 5;
                            }
                        }
                    }
                    else
                    {
                        // restart the sleep at one frame interval minus 1 ms
                        sleepMs = frameIntervalMs - 1;
                    }
                }
            }
            else
            {
                // Above the band, the same steps run in reverse: the sleep grows until it passes
                // frameIntervalMs - 1, then speedLevel falls and the sleep resets to baseSleepMs.
                // At level 1, adaptive mode returns to level 5 and skips one frame fewer, floored
                // at 0.
                if (measuredFps > highFpsThreshold) // MeasuredFps above range
                {
                    // push framerate toward target by increasing sleep
                    sleepMs++;
                    if (sleepMs > (frameIntervalMs - 1))
                    {
                        speedLevel--;
                        if (speedLevel < 1)
                        {
                            speedLevel = 1;
                            if (adaptive == true)
                            {
                                speedLevel = 5;
                                SpeedThrottle.frameSkip--;
                                if (SpeedThrottle.frameSkip < 0)
                                {
                                    SpeedThrottle.frameSkip = 0;
                                    speedLevel = 1;
                                }
                            }
                        }
                        else
                        {
                            //default sleep
                            sleepMs = baseSleepMs;
                        }
                    }
                }
            }
        }
    }

}
