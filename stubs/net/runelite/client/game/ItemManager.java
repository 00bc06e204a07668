// Stand-in for RuneLite's ItemManager and the item data it serves (not their code): it answers from
// stubs/items.txt, a line "id,name,GE price,high-alchemy value" and then the equipment bonuses: attack
// stab, slash, crush, magic, ranged, defence in the same order, strength and prayer. Icons are blank.
// Item compositions are the game's, so they are read on the client thread only.
package net.runelite.client.game;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;

@Singleton
public class ItemManager
{
	private final Map<Integer, String[]> items = new HashMap<>();
	private final Client client;

	@Inject
	public ItemManager(Client client) throws IOException
	{
		this.client = client;
		for (String line : Files.readAllLines(Paths.get("stubs/items.txt")))
		{
			String[] f = line.split(",");
			items.put(Integer.parseInt(f[0]), f);
		}
	}

	public ItemComposition getItemComposition(int id)
	{
		assert client.isClientThread() : "getItemComposition off the client thread";
		return new ItemComposition(items.get(id));
	}

	public int getItemPrice(int id)
	{
		// Reads the file's price as is; RuneLite's ItemManager prices coins at 1 and uses a noted
		// item's unnoted price.
		return Integer.parseInt(items.get(id)[2]);
	}

	public ItemStats getItemStats(int id)
	{
		// Never null here, unlike RuneLite's for items without stats.
		return new ItemStats(items.get(id));
	}

	public BufferedImage getImage(int id)
	{
		BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(4, 4, 24, 24);
		g.dispose();
		return icon;
	}

	public static class ItemComposition
	{
		private final String[] f;

		ItemComposition(String[] f)
		{
			this.f = f;
		}

		public String getName()
		{
			return f[1];
		}

		public int getHaPrice()
		{
			return Integer.parseInt(f[3]);
		}
	}

	public static class ItemStats
	{
		private final String[] f;

		ItemStats(String[] f)
		{
			this.f = f;
		}

		public ItemEquipmentStats getEquipment()
		{
			return new ItemEquipmentStats(f);
		}
	}

	/** Bonuses in the file's order: attack stab to ranged, defence stab to ranged, strength, prayer. */
	public static class ItemEquipmentStats
	{
		private final int[] b = new int[12];

		ItemEquipmentStats(String[] f)
		{
			for (int i = 0; i < b.length; i++)
			{
				b[i] = Integer.parseInt(f[4 + i]);
			}
		}

		public int getAstab()
		{
			return b[0];
		}

		public int getAslash()
		{
			return b[1];
		}

		public int getAcrush()
		{
			return b[2];
		}

		public int getAmagic()
		{
			return b[3];
		}

		public int getArange()
		{
			return b[4];
		}

		public int getDstab()
		{
			return b[5];
		}

		public int getDslash()
		{
			return b[6];
		}

		public int getDcrush()
		{
			return b[7];
		}

		public int getDmagic()
		{
			return b[8];
		}

		public int getDrange()
		{
			return b[9];
		}

		public int getStr()
		{
			return b[10];
		}

		public int getPrayer()
		{
			return b[11];
		}
	}
}
