/*
 * Runs small pixel-particle effects on a tile grid in seven slots, each with an effect type and
 * twenty particles kept in parallel arrays indexed by slot and particle. spawn claims a free slot
 * (type -1) and seeds its particles, and emit adds single particles to a type 2 slot. update
 * advances positions and lives one step per call and reports whether anything still runs. draw
 * renders live particles as one- or two-pixel dots whose alpha falls with life, and only in cells
 * that markOccupiedCells has marked in secGrid. Positions are a grid cell plus an 8.8 fixed-point
 * offset, built from GameScreen's offsets and tile size.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ParticleSystem
{
    /**
     * Particles per slot; a type 5 effect uses only the first half.
     */
    private final int maxParticles = 20;
    /**
     * At most seven effects run at once; spawn returns -1 when every slot is taken.
     */
    private final int maxSystems = 7;
    /**
     * Effect type of each slot, -1 when free; update and draw act on types 0, 2, 3, 4 and 5.
     */
    private byte slotTypes[];
    /**
     * Colour code per particle, turned into RGB by getTypeColor.
     */
    private byte particleType[][];
    /**
     * Velocities in 1/256 pixel per update, added to the offsets by moveParticle.
     */
    private int pVelX[][];
    private int pVelY[][];
    /**
     * For type 5, a countdown that ends the effect at zero; for type 2, the floor line in 8.8
     * screen y, set by emit.
     */
    private int slotCounters[];
    /**
     * Grid cell of each particle; it can go negative or past the grid as particles drift, which
     * draw and markOccupiedCells check before indexing secGrid.
     */
    private byte pCellX[][];
    private byte pCellY[][];
    // Offsets inside the cell, in 8.8 fixed point
    private short pOffX[][];
    private short pOffY[][];
    private Random rand;

    /**
     * Every caller passes a remainder of rand.nextInt(), which is far from Integer.MIN_VALUE, so
     * the result is never negative.
     */
    private int abs(int num)
    {
        return num >= 0 ? num : -num;
    }

    private int min(int num1, int num2)
    {
        return num2 >= num1 ? num1 : num2;
    }

    public ParticleSystem()
    {
        rand = new Random();
        slotTypes = new byte[maxSystems];
        slotCounters = new int[maxSystems];
        pVelX = new int[maxSystems][maxParticles];
        pVelY = new int[maxSystems][maxParticles];
        lifes = new int[maxSystems][maxParticles];
        particleType = new byte[maxSystems][maxParticles];
        pCellX = new byte[maxSystems][maxParticles];
        pCellY = new byte[maxSystems][maxParticles];
        pOffX = new short[maxSystems][maxParticles];
        pOffY = new short[maxSystems][maxParticles];
        // Marks every slot free and every particle dead; draw needs life > 0 and update needs life
        // >= 0, so -1 keeps a particle out of both.
        for(int i = 0; i < maxSystems; i++)
        {
            slotTypes[i] = -1;
            for(int j = 0; j < maxParticles; j++)
                lifes[i][j] = -1;

        }

    }

    /**
     * Maps a colour code to 0xRRGGBB: codes 0-5 are fixed colours, 10-14 draw a new random shade
     * on each call so those particles flicker between frames, and any other code gives white.
     */
    private int getTypeColor(byte pType)
    {
        int col = 0xffffff;
        switch(pType)
        {
        case 0:
            col = 0xffff44;
            break;

        case 1:
            col = 0xff1111;
            break;

        case 2:
            col = 0x1111ff;
            break;

        case 3:
            col = 0x11ff11;
            break;

        case 4:
            col = 0xff11ff;
            break;

        case 5:
            col = 0x11ffff;
            break;

        case 10:
            col = 0x606060 + abs(rand.nextInt() % 0x9f9f9f);
            break;

        case 11:
        {
            // shade 0..174 raises red and green together, from blue 0x2050ff toward pale; the
            // highest green, 0x50 + 174 = 254, stays inside its byte.
            int shade = abs(rand.nextInt() % 175);
            col = 0x2050ff + (shade << 8) + (shade << 16);
            break;
        }

        case 12:
        {
            // shade 0..222 raises green and blue from 0x20, going from red to pale; 0x20 + 222 =
            // 254 keeps each byte from carrying.
            int shade = abs(rand.nextInt() % 223);
            col = 0xff2020 + shade + (shade << 8);
            break;
        }

        case 13:
        {
            // Green stays full while red and blue rise together by 0..238.
            int shade = abs(rand.nextInt() % 239);
            col = 0xff00 + shade + (shade << 16);
            break;
        }

        case 14:
        {
            // Blue gets its own 0..222 over 0x20, while red and green share 0..47 over 0xcf, so
            // each byte peaks at 254 and the colour stays yellow.
            int shade = abs(rand.nextInt() % 48);
            col = 0xcfcf20 + abs(rand.nextInt() % 223) + (shade << 8) + (shade << 16);
            break;
        }
        }
        return col;
    }

    /**
     * Draws the live particles of the active slots, last slot first. A particle is drawn only when
     * its cell lies inside the 9 by 11 grid and secGrid is nonzero there. The loops for the
     * different types differ only in their alpha factor.
     */
    public void draw(Graphics g, byte secGrid[][])
    {
        // Two equal ARGB entries, so drawPixels can paint a two-pixel-wide row starting at index
        // 0.
        int px[] = new int[2];
        // Keeps drawing inside a 176-wide area from GameScreen.offsetY down to 208.
        g.setClip(0, GameScreen.offsetY, 176, 208 - GameScreen.offsetY);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int drawWidth = 0;
        for(int i = maxSystems - 1; i >= 0; i--)
            if(slotTypes[i] == 0)
            {
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] > 0 && pCellX[i][j] >= 0 && pCellX[i][j] < 9 && pCellY[i][j] >= 0 && pCellY[i][j] < 11 && secGrid[pCellX[i][j]][pCellY[i][j]] != 0)
                    {
                        // Screen x is cell * tileWidth plus the whole pixels of the 8.8 offset
                        // plus offsetX; for example, cell 2, offset 0x0580 and tileWidth 16 give
                        // 32 + 5 + offsetX.
                        int x = (pCellX[i][j] * GameScreen.tileWidth + (pOffX[i][j] >> 8)) + GameScreen.offsetX;
                        int y = (pCellY[i][j] * GameScreen.tileHeight + (pOffY[i][j] >> 8)) + GameScreen.offsetY;
                        // On the last pixel column of a cell the second pixel falls into the next
                        // cell; if that cell is unmarked in secGrid, the dot shrinks to one pixel.
                        if(pOffX[i][j] >> 8 == GameScreen.tileWidth - 1 && pCellX[i][j] + 1 < 9 && secGrid[pCellX[i][j] + 1][pCellY[i][j]] == 0)
                            drawWidth = 1;
                        else
                            drawWidth = 2;
                        // Alpha is life * 20 capped at 255: life 5 gives 100 and life 13 or more
                        // gives full alpha, so the fade begins at life 12. Adding the colour is
                        // enough because getTypeColor never sets the top byte.
                        px[0] = (min(lifes[i][j] * 20, 255) << 24) + getTypeColor(particleType[i][j]);
                        px[1] = px[0];
                        // Draws one row of drawWidth pixels (1 or 2) from px in 32-bit ARGB, which is
                        // why px holds two equal entries.
                        dg.drawPixels(px, true, 0, 0, x, y, drawWidth, 1, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                    }

            } else
            if(slotTypes[i] == 5)
            {
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] > 0 && pCellX[i][j] >= 0 && pCellX[i][j] < 9 && pCellY[i][j] >= 0 && pCellY[i][j] < 11 && secGrid[pCellX[i][j]][pCellY[i][j]] != 0)
                    {
                        int x = (pCellX[i][j] * GameScreen.tileWidth + (pOffX[i][j] >> 8)) + GameScreen.offsetX;
                        int y = (pCellY[i][j] * GameScreen.tileHeight + (pOffY[i][j] >> 8)) + GameScreen.offsetY;
                        if(pOffX[i][j] >> 8 == GameScreen.tileWidth - 1 && pCellX[i][j] + 1 < 9 && secGrid[pCellX[i][j] + 1][pCellY[i][j]] == 0)
                            drawWidth = 1;
                        else
                            drawWidth = 2;
                        // Type 5 particles take their life from the slot countdown in update, so
                        // the whole slot fades together.
                        px[0] = (min(lifes[i][j] * 20, 255) << 24) + getTypeColor(particleType[i][j]);
                        px[1] = px[0];
                        dg.drawPixels(px, true, 0, 0, x, y, drawWidth, 1, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                    }

            } else
            if(slotTypes[i] == 2)
            {
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] > 0 && pCellX[i][j] >= 0 && pCellX[i][j] < 9 && pCellY[i][j] >= 0 && pCellY[i][j] < 11 && secGrid[pCellX[i][j]][pCellY[i][j]] != 0)
                    {
                        int x = (pCellX[i][j] * GameScreen.tileWidth + (pOffX[i][j] >> 8)) + GameScreen.offsetX;
                        int y = (pCellY[i][j] * GameScreen.tileHeight + (pOffY[i][j] >> 8)) + GameScreen.offsetY;
                        if(pOffX[i][j] >> 8 == GameScreen.tileWidth - 1 && pCellX[i][j] + 1 < 9 && secGrid[pCellX[i][j] + 1][pCellY[i][j]] == 0)
                            drawWidth = 1;
                        else
                            drawWidth = 2;
                        // Factor 19 here, and 18 for types 3 and 4, drops below 255 at life 13 and
                        // 14, a step or two before factor 20 does.
                        px[0] = (min(lifes[i][j] * 19, 255) << 24) + getTypeColor(particleType[i][j]);
                        px[1] = px[0];
                        dg.drawPixels(px, true, 0, 0, x, y, drawWidth, 1, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                    }

            } else
            if(slotTypes[i] == 3)
            {
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] > 0 && pCellX[i][j] >= 0 && pCellX[i][j] < 9 && pCellY[i][j] >= 0 && pCellY[i][j] < 11 && secGrid[pCellX[i][j]][pCellY[i][j]] != 0)
                    {
                        int x = (pCellX[i][j] * GameScreen.tileWidth + (pOffX[i][j] >> 8)) + GameScreen.offsetX;
                        int y = (pCellY[i][j] * GameScreen.tileHeight + (pOffY[i][j] >> 8)) + GameScreen.offsetY;
                        if(pOffX[i][j] >> 8 == GameScreen.tileWidth - 1 && pCellX[i][j] + 1 < 9 && secGrid[pCellX[i][j] + 1][pCellY[i][j]] == 0)
                            drawWidth = 1;
                        else
                            drawWidth = 2;
                        px[0] = (min(lifes[i][j] * 18, 255) << 24) + getTypeColor(particleType[i][j]);
                        px[1] = px[0];
                        dg.drawPixels(px, true, 0, 0, x, y, drawWidth, 1, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                    }

            } else
            if(slotTypes[i] == 4)
            {
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] > 0 && pCellX[i][j] >= 0 && pCellX[i][j] < 9 && pCellY[i][j] >= 0 && pCellY[i][j] < 11 && secGrid[pCellX[i][j]][pCellY[i][j]] != 0)
                    {
                        int x = (pCellX[i][j] * GameScreen.tileWidth + (pOffX[i][j] >> 8)) + GameScreen.offsetX;
                        int y = (pCellY[i][j] * GameScreen.tileHeight + (pOffY[i][j] >> 8)) + GameScreen.offsetY;
                        if(pOffX[i][j] >> 8 == GameScreen.tileWidth - 1 && pCellX[i][j] + 1 < 9 && secGrid[pCellX[i][j] + 1][pCellY[i][j]] == 0)
                            drawWidth = 1;
                        else
                            drawWidth = 2;
                        px[0] = (min(lifes[i][j] * 18, 255) << 24) + getTypeColor(particleType[i][j]);
                        px[1] = px[0];
                        dg.drawPixels(px, true, 0, 0, x, y, drawWidth, 1, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                    }

            }
    }

    /**
     * Kills every particle of each used slot but keeps its type. On the next update, slots of
     * types 0, 3 and 4 find nothing alive and are freed, type 5 keeps counting down, and a type 2
     * slot stays open for emit.
     */
    public void clear()
    {
        for(int i = 0; i < maxSystems; i++)
            if(slotTypes[i] != -1)
            {
                for(int j = maxParticles - 1; j >= 0; j--)
                    lifes[i][j] = -1;

            }

    }

    /**
     * With tileWidth 16, offset 0x0F80 (15.5 px) plus velocity 0x0100 gives 16.5 px. The cell then
     * steps right and the offset becomes 0x0080. Negative offsets step left the same way, and each
     * axis moves at most one cell per call.
     */
    private void moveParticle(int sys, int part)
    {
        pOffX[sys][part] += pVelX[sys][part];
        pOffY[sys][part] += pVelY[sys][part];
        if(pOffX[sys][part] >> 8 > GameScreen.tileWidth - 1)
        {
            pCellX[sys][part]++;
            pOffX[sys][part] -= GameScreen.tileWidth << 8;
        } else
        if(pOffX[sys][part] < 0)
        {
            pCellX[sys][part]--;
            pOffX[sys][part] += GameScreen.tileWidth << 8;
        }
        if(pOffY[sys][part] >> 8 > GameScreen.tileHeight - 1)
        {
            pCellY[sys][part]++;
            pOffY[sys][part] -= GameScreen.tileHeight << 8;
        } else
        if(pOffY[sys][part] < 0)
        {
            pCellY[sys][part]--;
            pOffY[sys][part] += GameScreen.tileHeight << 8;
        }
    }

    /**
     * Advances every active slot one step. Returns true while any slot of type 0, 3, 4 or 5 is
     * active, or a type 2 slot has a live particle. A particle with life 0 still moves once more
     * and then becomes -1.
     */
    public boolean update()
    {
        boolean toContn = false;
        for(int i = 0; i < maxSystems; i++)
            if(slotTypes[i] == 0)
            {
                boolean alive = false;
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] >= 0)
                    {
                        moveParticle(i, j);
                        lifes[i][j]--;
                        // 4% drag per step, with integer division toward zero: 500 becomes 480,
                        // then 460.
                        pVelX[i][j] = (pVelX[i][j] * 96) / 100;
                        pVelY[i][j] = (pVelY[i][j] * 96) / 100;
                        alive = true;
                    }

                // The slot is freed once nothing is alive, yet toContn is still set, so update
                // returns true one more time after the last particle dies.
                if(!alive)
                    slotTypes[i] = -1;
                toContn = true;
            } else
            if(slotTypes[i] == 5)
            {
                // A type 5 effect uses only the first half of the particles; spawn leaves the rest
                // dead.
                for(int j = maxParticles / 2 - 1; j >= 0; j--)
                    if(lifes[i][j] >= 0)
                    {
                        // When the countdown reaches 20, each particle gets a downward speed of
                        // 70..369. With a spawn count above 20 they stay still until then; with a
                        // count below 20 they keep their spawn speed of 0.
                        if(slotCounters[i] == 20)
                            pVelY[i][j] = 70 + abs(rand.nextInt() % 300);
                        moveParticle(i, j);
                        // Life tracks the countdown instead of running down on its own, so alpha
                        // falls evenly across the slot.
                        lifes[i][j] = slotCounters[i];
                        // A falling speed is damped by 2% and then raised by 10, so it tends
                        // toward about 500, where 2% of 500 equals the 10 added.
                        if(pVelY[i][j] > 0)
                            pVelY[i][j] = ((pVelY[i][j] * 98) / 100) + 10;
                    }

                // The slot ends after as many updates as its spawn count; a count of 0 or less
                // ends it on the first update.
                slotCounters[i]--;
                if(slotCounters[i] <= 0)
                    slotTypes[i] = -1;
                toContn = true;
            } else
            if(slotTypes[i] == 2)
            {
                boolean alive = false;
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] >= 0)
                    {
                        moveParticle(i, j);
                        lifes[i][j]--;
                        // Compares the absolute y in 8.8 against the floor kept in slotCounters
                        // (emit sets it to floorY << 8). Below it, the particle bounces back with
                        // 4/5 of its speed.
                        if((pCellY[i][j] * GameScreen.tileHeight << 8) + pOffY[i][j] + (GameScreen.offsetY << 8) > slotCounters[i])
                            pVelY[i][j] = ((-pVelY[i][j]) * 4) / 5;
                        // 1% horizontal drag and 110 of gravity per step: a bounce at speed 600
                        // gives -480, then -370 after gravity.
                        pVelX[i][j] = (pVelX[i][j] * 99) / 100;
                        pVelY[i][j] += 110;
                        alive = true;
                    }

                // A type 2 slot is not freed here. It only stops keeping the result true when all
                // its particles are dead.
                if(alive)
                    toContn = true;
            } else
            if(slotTypes[i] == 3)
            {
                boolean alive = false;
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] >= 0)
                    {
                        moveParticle(i, j);
                        lifes[i][j]--;
                        // Directional bursts slow by 2% per step, with no gravity.
                        pVelX[i][j] = (pVelX[i][j] * 98) / 100;
                        pVelY[i][j] = (pVelY[i][j] * 98) / 100;
                        alive = true;
                    }

                if(!alive)
                    slotTypes[i] = -1;
                toContn = true;
            } else
            if(slotTypes[i] == 4)
            {
                boolean alive = false;
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] >= 0)
                    {
                        moveParticle(i, j);
                        lifes[i][j]--;
                        pVelX[i][j] = (pVelX[i][j] * 98) / 100;
                        // Drag first, then 110 of downward gravity, so the upward launch of
                        // -900..-1499 turns into a fall after a few steps.
                        pVelY[i][j] = ((pVelY[i][j] * 98) / 100) + 110;
                        alive = true;
                    }

                if(!alive)
                    slotTypes[i] = -1;
                toContn = true;
            }

        return toContn;
    }

    /**
     * Claims the first free slot for an effect of the given type at screen point (dropX, dropY)
     * and returns its index, or -1 when all seven are busy. emit takes that index for type 2.
     * param1 is the direction for type 3 and the countdown for type 5.
     */
    public byte spawn(byte type, int dropX, int dropY, int param1, byte color)
    {
        // Converts the screen point to a cell and an 8.8 offset: with offsetX 10 and tileWidth 16,
        // dropX 50 gives cell 2 and offset 8 px (0x0800).
        byte entryPCellX = (byte)((dropX - GameScreen.offsetX) / GameScreen.tileWidth);
        byte entryPCellY = (byte)((dropY - GameScreen.offsetY) / GameScreen.tileHeight);
        short entryPOffX = (short)(((dropX - GameScreen.offsetX) % GameScreen.tileWidth << 8) + 0);
        short entryPOffY = (short)(((dropY - GameScreen.offsetY) % GameScreen.tileHeight << 8) + 0);
        for(byte i = 0; i < maxSystems; i++)
            if(slotTypes[i] == -1)
            {
                slotTypes[i] = type;
                if(type == 0)
                {
                    for(int j = maxParticles - 1; j >= 0; j--)
                    {
                        // Velocities of -599..599 on each axis and a life of 20..30, since a Java
                        // remainder keeps the sign of rand.nextInt().
                        pVelX[i][j] = rand.nextInt() % 600;
                        pVelY[i][j] = rand.nextInt() % 600;
                        lifes[i][j] = 25 + (rand.nextInt() % 6);
                        particleType[i][j] = color;
                        pOffX[i][j] = entryPOffX;
                        pOffY[i][j] = entryPOffY;
                        pCellX[i][j] = entryPCellX;
                        pCellY[i][j] = entryPCellY;
                    }

                } else
                if(type == 2)
                {
                    // Type 2 starts with every particle dead; emit brings them to life one at a
                    // time.
                    int j = 0;
                    do
                    {
                        if(j >= maxParticles)
                            break;
                        lifes[i][j] = -1;
                        particleType[i][j] = color;
                        j++;
                    } while(true);
                } else
                if(type == 3)
                {
                    int j = 0;
                    do
                    {
                        if(j < maxParticles)
                        {
                            particleType[i][j] = color;
                            lifes[i][j] = 20 + (rand.nextInt() % 6);
                            pOffX[i][j] = entryPOffX;
                            pOffY[i][j] = entryPOffY;
                            pCellX[i][j] = entryPCellX;
                            pCellY[i][j] = entryPCellY;
                            // param1 picks the burst direction: 0 up, 1 down, 2 right, 3 left.
                            // Speed along that axis is 100..499, with up to 349 of spread across
                            // it.
                            switch(param1)
                            {
                            case 0:
                                pVelX[i][j] = rand.nextInt() % 350;
                                pVelY[i][j] = -100 - abs(rand.nextInt() % 400);
                                break;

                            case 1:
                                pVelX[i][j] = rand.nextInt() % 350;
                                pVelY[i][j] = 100 + abs(rand.nextInt() % 400);
                                break;

                            case 2:
                                pVelX[i][j] = 100 + abs(rand.nextInt() % 400);
                                pVelY[i][j] = rand.nextInt() % 350;
                                break;

                            case 3:
                                pVelX[i][j] = -100 - abs(rand.nextInt() % 400);
                                pVelY[i][j] = rand.nextInt() % 350;
                                break;
                            }
                            j++;
                            continue;
                        }
                        for(int count = maxParticles; count < maxParticles; count++)
                        {
                            lifes[i][count] = -1;
                            particleType[i][count] = color;
                        }

                        break;
                    } while(true);
                } else
                if(type == 4)
                {
                    int j = 0;
                    do
                    {
                        if(j >= maxParticles)
                            break;
                        particleType[i][j] = color;
                        lifes[i][j] = 20 + (rand.nextInt() % 6);
                        pVelX[i][j] = rand.nextInt() % 350;
                        // A strong upward launch of 900..1499 with up to 349 sideways, pulled back
                        // down by gravity in update.
                        pVelY[i][j] = -900 - abs(rand.nextInt() % 600);
                        pOffX[i][j] = entryPOffX;
                        pOffY[i][j] = entryPOffY;
                        pCellX[i][j] = entryPCellX;
                        pCellY[i][j] = entryPCellY;
                        j++;
                    } while(true);
                } else
                if(type == 5)
                {
                    // The countdown for this slot; update copies it into each particle's life.
                    slotCounters[i] = param1;
                    for(int j = 0; j < maxParticles / 2; j++)
                    {
                        // Each of the ten particles is scattered up to 9 pixels either way around
                        // the drop point and starts at rest.
                        int newDropX = dropX + rand.nextInt() % 10;
                        int newDropY = dropY + rand.nextInt() % 10;
                        byte newPCellX = (byte)((newDropX - GameScreen.offsetX) / GameScreen.tileWidth);
                        byte newPCellY = (byte)((newDropY - GameScreen.offsetY) / GameScreen.tileHeight);
                        short newPOffX = (short)(((newDropX - GameScreen.offsetX) % GameScreen.tileWidth << 8) + 0);
                        short newPOffY = (short)(((newDropY - GameScreen.offsetY) % GameScreen.tileHeight << 8) + 0);
                        particleType[i][j] = color;
                        lifes[i][j] = param1 + (rand.nextInt() % 6);
                        pVelX[i][j] = 0;
                        pVelY[i][j] = 0;
                        pOffX[i][j] = newPOffX;
                        pOffY[i][j] = newPOffY;
                        pCellX[i][j] = newPCellX;
                        pCellY[i][j] = newPCellY;
                    }

                    // The second half stays dead, so draw and markOccupiedCells, which scan all
                    // twenty particles, skip it.
                    for(int j = maxParticles / 2; j < maxParticles; j++)
                    {
                        particleType[i][j] = color;
                        lifes[i][j] = -1;
                    }

                }
                return i;
            }

        return -1;
    }

    /**
     * Adds one particle near (dropX, dropY) to a type 2 slot and sets that slot's floor to floorY.
     * Does nothing for an index out of range or a slot of another type. When all twenty particles
     * are alive, none is added but the floor is still updated.
     */
    public void emit(int sys, int dropX, int dropY, int floorY, byte color)
    {
        if(sys >= maxSystems || sys < 0)
            return;
        if(slotTypes[sys] != 2)
            return;
        for(int i = maxParticles - 1; i >= 0; i--)
            if(lifes[sys][i] < 0)
            {
                // Shifts the drop point by up to 511/256 pixel either way in 8.8; the cell and
                // offset below keep only its whole pixels.
                dropX = (dropX << 8) + rand.nextInt() % 512;
                dropY = (dropY << 8) + rand.nextInt() % 512;
                // Sideways speed of -149..149 and vertical speed of -199..299, so new particles
                // start downward more often than upward.
                pVelX[sys][i] = rand.nextInt() % 150;
                pVelY[sys][i] = 50 + rand.nextInt() % 250;
                // Life of 10..20, shorter than the burst types.
                lifes[sys][i] = 15 + rand.nextInt() % 6;
                particleType[sys][i] = color;
                pCellX[sys][i] = (byte)(((dropX >> 8) - GameScreen.offsetX) / GameScreen.tileWidth);
                pCellY[sys][i] = (byte)(((dropY >> 8) - GameScreen.offsetY) / GameScreen.tileHeight);
                pOffX[sys][i] = (short)((((dropX >> 8) - GameScreen.offsetX) % GameScreen.tileWidth << 8) + 0);
                pOffY[sys][i] = (short)((((dropY >> 8) - GameScreen.offsetY) % GameScreen.tileHeight << 8) + 0);
                // Only one particle per call, at the highest free index.
                break;
            }

        // Stored in 8.8, so update compares it directly with the particle's absolute y.
        slotCounters[sys] = floorY << 8;
    }

    /**
     * Writes 1 into secGrid for each cell holding a live particle of an active slot. It also marks
     * the right-hand neighbour when the particle sits on its cell's last pixel column, which is
     * where draw's second pixel lands. Nothing is cleared here, and life 0 counts as live, while
     * draw needs life above 0.
     */
    public void markOccupiedCells(byte secGridCellCountX, byte secGridCellCountY, byte tileWidth, byte tileHeight, byte secGrid[][], int levelOffsetX, int levelOffsetY)
    {
        for(byte i = maxSystems - 1; i >= 0; i--)
            if(slotTypes[i] == 0 || slotTypes[i] == 2 || slotTypes[i] == 3 || slotTypes[i] == 4 || slotTypes[i] == 5)
            {
                for(int j = maxParticles - 1; j >= 0; j--)
                    if(lifes[i][j] >= 0 && pCellY[i][j] >= 0 && pCellY[i][j] < secGridCellCountY)
                    {
                        if(pCellX[i][j] >= 0 && pCellX[i][j] < secGridCellCountX)
                            secGrid[pCellX[i][j]][pCellY[i][j]] = 1;
                        // Checking pCellX + 1 >= 0 lets a particle in column -1 still mark column
                        // 0.
                        if(pOffX[i][j] >> 8 == tileWidth - 1 && pCellX[i][j] + 1 >= 0 && pCellX[i][j] + 1 < secGridCellCountX)
                            secGrid[pCellX[i][j] + 1][pCellY[i][j]] = 1;
                    }

            }

    }

    /**
     * Remaining life of each particle, -1 meaning dead; it counts down by one per update, except
     * in type 5, where it follows the slot countdown.
     */
    private int lifes[][];
}
