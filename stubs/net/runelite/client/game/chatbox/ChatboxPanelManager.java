// Stand-in for RuneLite's chatbox text input (the host): it asks with a plain input dialog and hands
// the answer to onDone; a cancelled dialog hands nothing.
package net.runelite.client.game.chatbox;

import java.util.function.Consumer;
import javax.inject.Singleton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@Singleton
public class ChatboxPanelManager
{
	public ChatboxTextInput openTextInput(String prompt)
	{
		return new ChatboxTextInput(prompt);
	}

	public static class ChatboxTextInput
	{
		private final String prompt;
		private String value = "";
		private Consumer<String> onDone = text -> {};

		ChatboxTextInput(String prompt)
		{
			this.prompt = prompt;
		}

		public ChatboxTextInput value(String value)
		{
			this.value = value;
			return this;
		}

		public ChatboxTextInput onDone(Consumer<String> onDone)
		{
			this.onDone = onDone;
			return this;
		}

		public ChatboxTextInput build()
		{
			SwingUtilities.invokeLater(() -> {
				String text = JOptionPane.showInputDialog(null, prompt, value);
				if (text != null)
				{
					onDone.accept(text);
				}
			});
			return this;
		}
	}
}
