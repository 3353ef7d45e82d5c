package torrerix.designer.swingstuff;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Shows what the program prints on System.out and System.err in a text component, keeping at most
 * a given number of lines.
 */
public class MessageConsole
{
	private JTextComponent textComponent;
	private int messageLines = 0;

	public MessageConsole(JTextComponent textComponent)
	{
		this.textComponent = textComponent;
	}

	/**
	 * System.out goes to the text component, in its own colour.
	 */
	public void redirectOut()
	{
		System.setOut(new PrintStream(new ConsoleOutputStream(null, null), true));
	}

	/**
	 * System.err goes to the text component in the given colour, and also to printStream when it
	 * is not null.
	 */
	public void redirectErr(Color textColor, PrintStream printStream)
	{
		System.setErr(new PrintStream(new ConsoleOutputStream(textColor, printStream), true));
	}

	/**
	 * The oldest lines are removed once there are more than this many; 0 keeps them all.
	 */
	public void setMessageLines(int messageLines)
	{
		this.messageLines = messageLines;
	}

	private void append(String text, AttributeSet attributes)
	{
		Document document = textComponent.getDocument();
		try
		{
			document.insertString(document.getLength(), text, attributes);
			Element root = document.getDefaultRootElement();
			// The text after the last line break counts as a line of its own.
			int excess = root.getElementCount() - 1 - messageLines;
			if (messageLines > 0 && excess > 0)
			{
				document.remove(0, root.getElement(excess - 1).getEndOffset());
			}
		}
		catch (BadLocationException e)
		{
			// The offsets come from the document itself.
		}
	}

	/**
	 * Collects what is written and hands it to the text component on each flush, which the
	 * auto-flushing PrintStream does at every line.
	 */
	class ConsoleOutputStream extends ByteArrayOutputStream
	{
		private SimpleAttributeSet attributes = new SimpleAttributeSet();
		private PrintStream printStream;

		ConsoleOutputStream(Color textColor, PrintStream printStream)
		{
			if (textColor != null)
			{
				StyleConstants.setForeground(attributes, textColor);
			}
			this.printStream = printStream;
		}

		@Override
		public synchronized void flush()
		{
			String text = toString();
			reset();
			if (text.isEmpty())
			{
				return;
			}
			if (printStream != null)
			{
				printStream.print(text);
			}
			SwingUtilities.invokeLater(() -> append(text, attributes));
		}
	}
}
