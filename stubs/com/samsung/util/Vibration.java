package com.samsung.util;

/**
 * Stand-in for the phone's vibration API, a device that is not rebuilt here: it only reports that
 * the phone vibrates, with the values it was given.
 */
public class Vibration
{
	public static void start(int duration, int strength)
	{
		System.out.println("Vibration.start: the phone vibrates, duration " + duration + ", strength " + strength);
	}
}
