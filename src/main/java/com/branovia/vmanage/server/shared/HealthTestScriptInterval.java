/*
 * Lists the choices for how often a health test script runs, each with a display name and a period
 * in seconds, where ONCE has a period of 0. The two static lookups convert between name and period
 * and fall back to the one-minute entry when nothing matches.
 */
package com.branovia.vmanage.server.shared;

public enum HealthTestScriptInterval
{
	ONCE("Once", 0),
	ONE_MINUTE("1 minute", 60),
	TWO_MINUTE("2 minutes", 120),
	THREE_MINUTES("3 minutes", 180),
	FOUR_MINUTES("4 minutes", 240),
	FIVE_MINUTES("5 minutes", 300),
	TEN_MINUTES("10 minutes", 600),
	TWENTY_MINUTES("20 minutes", 1200),
	THIRTY_MINUTES("30 minutes", 1800),
	FOURTY_MINUTES("40 minutes",2400),
	FIVTY_MINUTES("50 minutes", 3000),
	SIXTY_MINUTES("1 hour", 3600),
	TWO_HOURS("2 hours", 7200),
	SIX_HOURS("6 hours", 21600),
	TWELVE_HOURS("12 hours", 43200),
	ONE_DAY("24 hours", 86400);

	private final String name;
	private final int intervalInSeconds;

	private HealthTestScriptInterval(String name, int value)
	{
		this.name = name;
		this.intervalInSeconds = value;
	}

	/**
	 * toString returns the seconds, for example "3600" for SIXTY_MINUTES, and not the display
	 * name.
	 */
	@Override
	public String toString()
	{
		return String.valueOf(getIntervalInSeconds());
	}

	public String getName()
	{
		return name;
	}

	public int getIntervalInSeconds()
	{
		return intervalInSeconds;
	}

	/**
	 * For example, 7200 gives "2 hours", while an unlisted value such as 45 gives "1 minute".
	 */
	public static String getNameByInterval(final int interval)
	{
		String name = ONE_MINUTE.getName();
		for (HealthTestScriptInterval current : values())
		{
			if (current.getIntervalInSeconds() == interval)
			{
				name = current.getName();
				break;
			}
		}

		return name;
	}

	/**
	 * Names match exactly and are case-sensitive. "Once" gives 0, and an unknown or null name
	 * gives 60.
	 */
	public static int getIntervalByName(final String name)
	{
		int interval = ONE_MINUTE.getIntervalInSeconds();
		for (HealthTestScriptInterval current : values())
		{
			if (current.getName().equals(name))
			{
				interval = current.getIntervalInSeconds();
				break;
			}
		}

		return interval;
	}
}
