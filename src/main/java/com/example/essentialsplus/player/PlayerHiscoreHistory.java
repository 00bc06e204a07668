package com.example.essentialsplus.player;

public class PlayerHiscoreHistory
{
	public enum Range
	{
		DAILY, WEEKLY, MONTHLY
	}
}
