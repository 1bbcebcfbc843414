import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	public static         String  text = "";
	public static         boolean visible = false;
	public static         boolean enabled = true;
	public static         boolean paused = false;
	public static         int     counter = 0;

	public static void drawWrappedText( Graphics g, String text, int width, int x, int y )
	{
		int i = 0;
		int lineStart = 0;
		int w = 0;

		if( ( text == null ) || ( text.length() == 0 ) )
			return;

		do
		{
			// Adds character widths until the run exceeds width or the text ends; the overflowing
			// character is then given back unless it is the line's only one, so each line fits and
			// a character wider than width still takes a line of its own.
			while( ( w <= width ) && ( i < text.length() ) )
				w += g.getFont().charWidth( text.charAt( i++ ) );
			if( ( w > width ) && ( i != lineStart + 1 ) ) --i;

			g.setColor( 0 );
			// Clears a band one font height plus two pixels tall, matching the line advance below.
			g.fillRect( x, y, width, g.getFont().getHeight() + 2 );

			g.setColor( 0x00FF00 );
			g.drawString( text.substring( lineStart, i ), x, y, 0 );

			lineStart = i;
			w = 0;
			y += ( g.getFont().getHeight() + 2 );
		} while( i < text.length() );

	}

}
