/*
 * Turns the two soft-key commands into a numbered menu choice. commandAction maps the left key to
 * 1 and the right key to 2, and launch stores it in the static menuChoice before starting a
 * SoftKeyPresser on this canvas. The canvas paints nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class MenuCanvas2 extends Canvas
    implements CommandListener
{
    /**
     * ImageCache makes the one instance.
     */
    MenuCanvas2(){}

    public synchronized void commandAction(Command c, Displayable d)
    {
        try
        {
            if(c == ImageCache.getSoftKeyLeft())
                launch(1);
            else
            if(c == ImageCache.getSoftKeyRight())
                launch(2);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void launch(int menuChoice)
    {
        MenuCanvas2.menuChoice = menuChoice;
        // Runs on its own thread, so commandAction returns without waiting for it.
        new Thread(new SoftKeyPresser(this)).start();
    }

    protected void paint(Graphics g)
    {
    }

    static int menuChoice;
}
