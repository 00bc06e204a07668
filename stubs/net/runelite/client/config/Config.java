// Stand-in for RuneLite's Config (the host's API): the type of a plugin's settings interface.
package net.runelite.client.config;

public interface Config
{
}
