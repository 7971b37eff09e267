/*
 * Watches the splash's progress bar while the program starts, then steps through the intro's two
 * pages to the title menu and checks its items. A second thread samples the device screen,
 * counting pure red pixels along row 155 from x 38 to 137. It collects each nonzero count it sees
 * until it is interrupted.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class StartTest {

    /** The lengths of the splash's red progress bar seen on screen while the program starts. */
    private static Set<Integer> watchTheProgressBar(Thread[] watcher) {
        // The set is concurrent because the watcher writes to it while the test thread reads it.
        Set<Integer> lengths = new ConcurrentSkipListSet<>();
        watcher[0] = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Device device = DeviceFactory.getDevice();
                    J2SEMutableImage screen = (J2SEMutableImage) device.getDeviceDisplay().getDisplayImage();
                    BufferedImage image = (BufferedImage) screen.getImage();
                    int red = 0;
                    for (int x = 38; x < 138; x++) {
                        red += (image.getRGB(x, 155) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
                    }
                    if (red > 0) {
                        lengths.add(red);
                    }
                } catch (RuntimeException e) {
                    // no screen yet
                }
            }
        });
        watcher[0].start();
        return lengths;
    }

    @Test
    public void theSplashShowsItsProgressThenTheIntroLeadsToTheTitleMenu() throws InterruptedException {
        Thread[] watcher = new Thread[1];
        // The watcher starts before Phone.start so that the earliest frames are sampled.
        Set<Integer> bar = watchTheProgressBar(watcher);
        Phone p = Phone.start();
        p.waitFor("the intro", () -> p.menuType() == 0);
        // Interrupt and join stop the sampling before the set is checked.
        watcher[0].interrupt();
        watcher[0].join();
        // More than one distinct length shows the bar was drawn at several stages.
        assertTrue("the bar grows: " + bar, bar.size() > 1);
        assertEquals(0, Phone.number(p.midlet.menu, "introPage"));
        p.press(Phone.SELECT);
        p.waitFor("the second page", () -> Phone.number(p.midlet.menu, "introPage") == 1);
        p.press(Phone.SELECT);
        p.waitFor("the title menu", () -> p.menuType() == 1);
        String screen = p.screen();
        for (String item : new String[]{"Main Menu", "New Game", "Load Game", "Help", "Options", "Exit", "Select"}) {
            assertTrue(item, screen.contains(item));
        }
    }
}
