/**
 * Soft Key Presser thread
 */
class SoftKeyPresser implements Runnable {

    /**
     * menuChoice is read when run executes, not when this object is built.
     */
    private final MenuCanvas2 menu;

    SoftKeyPresser(MenuCanvas2 menu) {
        this.menu = menu;
    }

    /**
     * Fakes a soft key on the shared canvas. Choice 1 presses -7, holds it for 200 ms and releases
     * it; choice 2 does the same with -6; any other choice does nothing.
     */
    public void run() {
        if (menu.menuChoice == 1) {
            ImageCache.getCanvas().pubKeyPressed(-7);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ImageCache.getCanvas().pubKeyReleased(-7);

        } else if (menu.menuChoice == 2) {
            ImageCache.getCanvas().pubKeyPressed(-6);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ImageCache.getCanvas().pubKeyReleased(-6);

        }
    }
}
