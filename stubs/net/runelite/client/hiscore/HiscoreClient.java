// Stand-in for RuneLite's HiscoreClient and the game's hiscore server it asks (not their code): it
// answers from one text file per player, stubs/hiscores/<name>.txt (the system property stubs.hiscores
// points elsewhere), read at each lookup, with a line "<skill> <level> <xp> <rank>" per ranked skill.
// A player with no file is not on the hiscores: the lookup answers null.
package net.runelite.client.hiscore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import javax.inject.Singleton;

@Singleton
public class HiscoreClient
{
	public HiscoreResult lookup(String username) throws IOException
	{
		Path file = Paths.get(System.getProperty("stubs.hiscores", "stubs/hiscores"),
			username.trim().toLowerCase(Locale.ROOT).replace(' ', '_') + ".txt");
		if (!Files.exists(file))
		{
			return null;
		}
		Map<HiscoreSkill, Skill> skills = new EnumMap<>(HiscoreSkill.class);
		for (String line : Files.readAllLines(file))
		{
			String[] f = line.trim().split("\\s+");
			if (f.length == 4)
			{
				skills.put(HiscoreSkill.valueOf(f[0].toUpperCase(Locale.ROOT)),
					new Skill(Integer.parseInt(f[3]), Integer.parseInt(f[1]), Long.parseLong(f[2])));
			}
		}
		return new HiscoreResult(skills);
	}
}
