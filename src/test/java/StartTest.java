import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void introPagesLeadToTheTitleMenu() {
        Phone p = Phone.start();
        p.waitFor("the intro", () -> p.menuType() == 0);
        assertEquals(0, Phone.number(p.midlet.menu, "tile"));
        p.press(Phone.SELECT);
        p.waitFor("the second page", () -> Phone.number(p.midlet.menu, "tile") == 1);
        p.press(Phone.SELECT);
        p.waitFor("the title menu", () -> p.menuType() == 1);
        String screen = p.screen();
        for (String item : new String[]{"Main Menu", "New Game", "Load Game", "Help", "Options", "Exit", "Select"}) {
            assertTrue(item, screen.contains(item));
        }
    }

    @Test
    public void splashDrawsItsProgressBar() {
        Phone p = Phone.atTitle();
        Image screen = Image.createImage(176, 208);
        int progress = SplashCanvas.progress;
        SplashCanvas.progress = 50;
        p.run(() -> new SplashCanvas(p.midlet).paint(screen.getGraphics()));
        SplashCanvas.progress = progress;
        int[] row = new int[176];
        screen.getRGB(row, 0, 176, 0, 155, 176, 1);
        assertEquals("filled part", 0xFF0000, row[60] & 0xFFFFFF);
        assertEquals("empty part", 0xFFFFFF, row[120] & 0xFFFFFF);
    }
}
