/*
 * Runs the game loop on its own thread and gives the game static helpers for drawing, key input,
 * resources, saves, sound and bitmap text. run() calls HospitalSim.initGame once, then repeatedly
 * calls HospitalSim.processState and repaints frame after frame until frameDone is set. paint()
 * stores its Graphics and calls HospitalSim.update, so the draw helpers work on that stored
 * Graphics during painting. Drawing is cut to the viewport set by setViewport and shifted by its
 * offset, input is a key bit mask sampled once per frame, and sound requests are queued and
 * started on the game thread. Show and hide events pause this work and are passed on to
 * HospitalSim.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Apart from the thread field, all state is static, so game code calls these helpers on the class
 * while the single object lives in the instance field.
 */
final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Runs during class initialisation through the instance field, before textBuffer and the
	 * static block at the end are set, so during this constructor those fields still hold their
	 * default values and the static block later overwrites what it assigns.
	 */
	public GameCanvas() {
		new HospitalSim();
	}
    /**
     * Starts the game thread once; any later call returns because thread is already set.
     */
    public final void startThread() {
        if(thread != null)
            return;
        thread = new Thread( this );
        thread.start();
    }

    protected final void showNotify() {
        // Clearing hidden lets the frame loop paint again and lets queued sounds start, then
        // HospitalSim is told with code 2.
        hidden = false;
        HospitalSim.onVisibilityChange(2);

    }

    protected final void hideNotify() {
        // hidden is set first so the frame loop stops painting and loadSound waits; dropping all
        // key state means no key counts as held when the canvas is shown again.
        hidden = true;
        HospitalSim.onVisibilityChange(1);
        stopPendingSound();
        clearKeys();
    }

    public final void run() {
        setFullScreenMode(true);
        // Calls Canvas.sizeChanged directly with 128 by 149, the same size as the default viewport
        // from the static block.
        sizeChanged(128, 149);
        // loadState 1 makes paint draw the wait screen while initGame runs; repaint only requests
        // a paint, so the screen appears only if the system paints before initGame returns.
        loadState = 1;
        repaint();
        HospitalSim.initGame();
        loadState = 2;

        // Each pass is one game state step followed by frames until frameDone is set; quit is
        // checked only between passes.
        while(!quit) {
        	HospitalSim.processState(); 

            	// frameDone is volatile so a change from any thread ends the frame loop.
            	frameDone = false;
                while (!frameDone) {
				// While hidden this loop does no work and spins until the canvas is shown or
				// frameDone is set.
				if(!hidden) {
                    Thread.yield();
                    // Keys are sampled before the repaint so the game sees this frame's
                    // pressedKeys while painting.
                    updateKeys();
                    repaint();
                    // serviceRepaints returns only after paint, and so HospitalSim.update, has run
                    // for this frame.
                    serviceRepaints();
                    // run sounds
            		if (pendingSound != null)
            			if (startPendingSound())
                    		pendingSound = null;
            		// A stop request is handled after a start request in the same frame.
            		if (pendingStop != null) {
            			stopPendingSound();
            			pendingStop = null;
            		}
                    frameCount += 1;
				}                
                }


        }
       

        // Reached once quit is set; leaves the application.
        MILEENTRY.exitApp();
    }

    /**
     * Called by the system after repaint; the Graphics is kept in a static field so the static
     * draw helpers use it while HospitalSim.update runs inside this call.
     */
    public final void paint(Graphics paintGraphics) {

    	// The wait screen is drawn during loading, and HospitalSim.update below still runs
    	// whenever the canvas is shown.
    	if(loadState == 1) {
			paintGraphics.setColor(0xffffff);
			paintGraphics.fillRect( 0, 0, 128, 160 );
			paintGraphics.setColor(0);
	    	paintGraphics.drawString("Please Wait", 34, 80, 0 );

    	}
    	if (!hidden) {
        graphics = paintGraphics;
        HospitalSim.update();


    	}

    }

    /**
     * The multiply wraps modulo 2 to the 32; the seed can turn negative, and then the result is
     * zero or negative, so the range is -32767 to 32767. First call: 564356 * 1103515245 + 12345
     * wraps to 896732269, which becomes the seed, and 896732269 / 65536 = 13683, so 13683 is
     * returned.
     */
    static int nextRandom() {
        randomSeed = randomSeed * 0x41c64e6d + 12345;
        return randomSeed / 65536 % 32768;
    }

    /**
     * Integer.MIN_VALUE stays negative because its negation overflows.
     */
    static int abs(final int i) {
        return i < 0 ? -i : i;
    }

    /**
     * Loads resourcePath plus .png and returns null for a null path or any load error. Adds two
     * bytes per pixel to imageBytes, e.g. a 32 by 16 image adds 1024, the same amount unloadImage
     * later subtracts.
     */
    static SpriteImage loadImage(final String resourcePath) {
    	if (resourcePath == null) return null;
    	System.out.println("resourcePath: "+resourcePath);
        final SpriteImage newImage = new SpriteImage();
        try {
            newImage.image = Image.createImage(resourcePath + ".png");
        } catch (Exception exception ) {
        	System.out.println("Failed to load image: " + resourcePath+".png");
        	exception.printStackTrace();
            return null;
        }
        newImage.width = newImage.image.getWidth();
        newImage.height = newImage.image.getHeight();
        imageBytes += newImage.width * newImage.height * 2;
        System.out.println("Total Image space used: "+imageBytes+" bytes");
        return newImage;
    }


    /**
     * Reads the PNG file into a buffer of maxBytes, overwrites its palette and transparency bytes
     * at paletteOffset, then decodes it. paletteOffset must point at the palette data inside the
     * file, and palette.length entries plus four bytes must fit after it.
     */
    private static SpriteImage loadPaletteImage(String resourceName, int maxBytes, int[] palette, int paletteOffset, int paletteEntries,
                                                int transColor) {
        // Appends .png unless it is already there, so "font" and "font.png" name the same
        // resource.
        if (resourceName.endsWith(".png")) {
        } else {
            resourceName = resourceName + ".png";
        }
        byte[] data = new byte[maxBytes];
        SpriteImage spriteimage = new SpriteImage();
        try {
            int length;
            // readResource fills at most maxBytes bytes, so maxBytes must be at least the resource length
            // or the PNG is cut short. Zero bytes read means the resource is missing or
            // unreadable.
            if ((length = readResource(resourceName, data)) == 0) {
                System.out.println("could not load " + resourceName + " of reported size " + maxBytes);
                return null;
            }
            // patch the palette and transparency entries inside the PNG data
            if (palette != null) {
                for (int n = 0; n < paletteEntries; n++) {
                    // Each palette entry is written as three bytes, R, G, B, starting at paletteOffset,
                    // so entry n covers paletteOffset+3n to paletteOffset+3n+2.
                    data[paletteOffset + n * 3 + 0] = (byte) (palette[n] >> 16);
                    // The byte casts keep the low eight bits, e.g. palette[n] 0x336699 gives the
                    // bytes 0x33, 0x66 and 0x99.
                    data[paletteOffset + n * 3 + 1] = (byte) (palette[n] >> 8);
                    data[paletteOffset + n * 3 + 2] = (byte) palette[n];
                }

                // The four transparency bytes go right after palette.length entries, not after
                // paletteEntries entries, high byte first.
                data[paletteOffset + palette.length * 3 + 0] = (byte) (transColor >> 24);
                data[paletteOffset + palette.length * 3 + 1] = (byte) (transColor >> 16);
                data[paletteOffset + palette.length * 3 + 2] = (byte) (transColor >> 8);
                data[paletteOffset + palette.length * 3 + 3] = (byte) transColor;
            }
            // Only the first length bytes are decoded, not the whole maxBytes buffer.
            spriteimage.image = Image.createImage(data, 0, length);
            System.gc();
        } catch (Exception exception) {
            System.out.println("could not load palette image: " + resourceName);
            exception.printStackTrace();
            return null;
        }
        spriteimage.width = spriteimage.image.getWidth();
        spriteimage.height = spriteimage.image.getHeight();
        return spriteimage;
    }

    /**
     * Returns null so callers can write img = unloadImage(img). The size is subtracted only while
     * the Image is still set, so a second call on the same SpriteImage changes nothing.
     */
    static SpriteImage unloadImage(final SpriteImage image) {
        if (image == null) return image;
        if (image.image != null) {
            imageBytes -= image.width * image.height * 2;
            System.out.println("Total Image space used: "+imageBytes+" bytes ("+(imageBytes/2)+")");
            image.image = null;

        }
        return null;
    }

    /**
     * Draws the w by h region at (imageX, imageY) of texture at (x, y) plus the offset, cut to the
     * viewport. Bit 1 of transform mirrors horizontally and bit 2 vertically; both give
     * TRANS_MIRROR | TRANS_MIRROR_ROT180, which equals TRANS_ROT180, the same as flipping both
     * ways.
     */
    static void drawImageRegion(SpriteImage texture, int x, int y, int w, int h,
                                int imageX, int imageY, int transform) {
        int spriteTransform = 0;
        int regionWidth = 0;
        int regionHeight = 0;
        x += offsetX;
        y += offsetY;
        if (texture == null) return;
        if (texture.image == null) return;
        Image image = texture.image;
        if ((transform & 1) == 1) {
            //flip horizontal
            spriteTransform = Sprite.TRANS_MIRROR;
        }
        if ((transform & 2) == 2) {
            //flip vertical
            spriteTransform |= Sprite.TRANS_MIRROR_ROT180;
        }

        // A rectangle that only touches the left or top edge, x + w == clipLeft, is not skipped
        // here but ends up with a zero width clip.
        boolean outsideViewport = false;
        if ((x + w) < clipLeft) outsideViewport = true;
        if (x >= clipRight) outsideViewport = true;
        if ((y + h) < clipTop) outsideViewport = true;
        if (y >= clipBottom) outsideViewport = true;
        if (outsideViewport) {
            return;
        }
        // With a 0 to 128 viewport, x = -5 and w = 20 give clipX 0 and width 15; x = 120 and w =
        // 20 give width 8.
        int clipX = x;
        int clipY = y;
        int clipWidth = w;
        int clipHeight = h;
        if (clipX < clipLeft) {
            clipWidth -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }
        if (clipY < clipTop) {
            clipHeight -= abs(clipY - clipTop);
            clipY = clipTop;
        }
        if (clipX + clipWidth >= clipRight) {
            clipWidth = clipRight - clipX;
        }
        if (clipWidth < 0) clipWidth = 0;
        if (clipY + clipHeight >= clipBottom) {
            clipHeight = clipBottom - clipY;
        }
        if (clipHeight < 0) clipHeight = 0;
        regionWidth = w;
        regionHeight = h;
        if (regionWidth < 0) regionWidth = 0;
        if (regionHeight < 0) regionHeight = 0;
        // The region is drawn at full size at (x, y); this clip hides whatever falls outside the
        // viewport.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        // drawRegion throws when the source region lies outside the image; that is caught and
        // nothing is drawn.
        try {
            graphics.drawRegion(image, imageX, imageY, regionWidth, regionHeight, spriteTransform, x, y,
                    Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Uses the same clipping as drawImageRegion with the whole image size but has no outside test;
     * an image fully outside gets a zero size clip and draws nothing.
     */
    static void drawImage(SpriteImage texture, int x, int y) {
        if (texture == null) return;
        if (texture.image == null) return;
        Image image = texture.image;

        x += offsetX;
        y += offsetY;
        int clipX = x;
        int clipY = y;
        int clipWidth = texture.width;
        int clipHeight = texture.height;
        if (clipX < clipLeft) {
            clipWidth -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }
        if (clipY < clipTop) {
            clipHeight -= abs(clipY - clipTop);
            clipY = clipTop;
        }
        if (clipX + clipWidth >= clipRight) {
            clipWidth = clipRight - clipX;
        }
        if (clipWidth < 0) clipWidth = 0;
        if (clipY + clipHeight >= clipBottom) {
            clipHeight = clipBottom - clipY;
        }
        if (clipHeight < 0) clipHeight = 0;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lines are cut only at the viewport edges; both end points are shifted by the offset.
     */
    static void drawLine(int x1, int y1, int x2, int y2, final int colour) {
        x1 += offsetX;
        y1 += offsetY;
        x2 += offsetX;
        y2 += offsetY;
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        graphics.setColor(colour);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * x2 and y2 are exclusive edges, so the visible width is x2 - x1. refX and refY are added to
     * every coordinate passed to the draw helpers, e.g. refX 10 makes a rectangle at x 0 start at
     * screen x 10. Stays in effect until the next call.
     */
    static void setViewport(int x1, int y1, int x2, int y2, int refX, int refY) {
        clipLeft = x1;
       	clipTop = y1;
       	clipRight = x2;
       	clipBottom =  y2;
        offsetX = refX;
        offsetY = refY;
    }

    /**
     * Outlines the clipped rectangle, not the requested one, so a box cut by the viewport gets an
     * edge along the viewport border.
     */
    static void drawRect(int x, int y, int w, int h, final int color) {
        x += offsetX;
        y += offsetY;
        int clipX = x;
        int clipY = y;
        int clipWidth = w;
        int clipHeight = h;
        if (clipX < clipLeft) {
            clipWidth -= abs(clipX - clipLeft);
            clipX = clipLeft;
        }
        if (clipY < clipTop) {
            clipHeight -= abs(clipY - clipTop);
            clipY = clipTop;
        }
        if (clipX + clipWidth >= clipRight) {
            clipWidth = clipRight - clipX;
        }
        if (clipWidth < 0) clipWidth = 0;
        if (clipY + clipHeight >= clipBottom) {
            clipHeight = clipBottom - clipY;
        }
        if (clipHeight < 0) clipHeight = 0;

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(color);

        // Graphics.drawRect covers width + 1 by height + 1 pixels, hence the minus one.
        graphics.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);
    }
    static void fillRect(int x, int y, int w, int h, final int color) {
    	x += offsetX;
    	y += offsetY;
    	int clipX = x;
    	int clipY = y;
    	int clipWidth = w;
    	int clipHeight = h;
    	if (clipX < clipLeft) {
    		clipWidth -= abs(clipX - clipLeft);
    		clipX = clipLeft;
    	}
    	if (clipY < clipTop) {
    		clipHeight -= abs(clipY - clipTop);
    		clipY = clipTop;
    	}
    	if (clipX + clipWidth >= clipRight) {
    		clipWidth = clipRight - clipX;
    	}
    	if (clipWidth < 0) clipWidth = 0;
    	if (clipY + clipHeight >= clipBottom) {
    		clipHeight = clipBottom - clipY;
    	}
    	if (clipHeight < 0) clipHeight = 0;

    	graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    	graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
    	graphics.setColor(color);
    	// The requested rectangle is filled; the clip set above limits it to the part inside the
    	// viewport.
    	graphics.fillRect(x, y, w, h);
    }

    /**
     * Forces a paint that finishes before returning, from the calling thread, outside the frame
     * loop; skipped while hidden, but it always yields.
     */
    static void refresh() {
		if(!hidden) {
        instance.repaint();
        instance.serviceRepaints();
		}
        Thread.yield();
    }
    /**
     * Example: keyMask 0x1000 over two frames gives pressedKeys 0x1000 on the first and 0 on the
     * second while currentKeys stays 0x1000. A key pressed and released between two calls never
     * shows up.
     */
    private static void updateKeys() {
        lastKeys = currentKeys;
        currentKeys = keyMask;
        pressedKeys = currentKeys & ~lastKeys;
    }

    /**
     * Clears keyMask as well, so a key whose release arrives while hidden does not stay held.
     */
    private static void clearKeys() {
        currentKeys = 0;
        lastKeys = 0;
        pressedKeys = 0;
        keyMask = 0;
    }
    /**
     * Sets one bit per key in keyMask on the event thread, and updateKeys copies it once per
     * frame. Digits use bits 0x1000 to 0x100000, star and hash 0x400000 and 0x800000, and the
     * negative codes bits 0x1 to 0x40.
     */
    protected final void keyPressed(final int key) {
        switch(key) {
            case '1': // '\u0031'
                keyMask |= 0x1000;
            break;

            case '2': // '\u0032'
                keyMask |= 0x2000;
            break;

            case '3': // '\u0033'
                keyMask |= 0x4000;
            break;

            case '4': // '\u0034'
                keyMask |= 0x8000;
            break;

            case '5': // '\u0035'
                keyMask |= 0x10000;
            break;

            case '6': // '\u0036'
                keyMask |= 0x20000;
            break;

            case '7': // '\u0037'
                keyMask |= 0x40000;
            break;

            case '8': // '\u0038'
                keyMask |= 0x80000;
            break;

            case '9': // '\u0039'
                keyMask |= 0x100000;
            break;

            case '0': // '0'
            break;

            case '*': // '*'
                keyMask |= 0x400000;
            break;

            case '#': // '#'
                keyMask |= 0x800000;
            break;

            // device-specific codes for the direction, select and soft keys
            case -1:
                keyMask |= 1;
            break;

            case -2:
                keyMask |= 4;
            break;

            case -5:
                keyMask |= 8;
            break;

            case -6:
                keyMask |= 2;
            break;

            case -20:
                keyMask |= 0x10;
            break;

            case -21:
                keyMask |= 0x40;
            break;

            case -22:
                keyMask |= 0x20;
            break;

            default:
            break;
        }
    }

    /**
     * Clears the bit keyPressed set for the same key, so the two switches must stay matched or a
     * key stays held.
     */
    protected final void keyReleased(final int key) {
        switch(key) {
            case 49: // '1'
                keyMask &= ~0x1000;
            break;

            case 50: // '2'
                keyMask &= ~0x2000;
            break;

            case 51: // '3'
                keyMask &= ~0x4000;
            break;

            case 52: // '4'
                keyMask &= ~0x8000;
            break;

            case 53: // '5'
                keyMask &= ~0x10000;
            break;

            case 54: // '6'
                keyMask &= ~0x20000;
            break;

            case 55: // '7'
                keyMask &= ~0x40000;
            break;

            case 56: // '8'
                keyMask &= ~0x80000;
            break;

            case 57: // '9'
                keyMask &= ~0x100000;
            break;

            case 48: // '0'
            break;

            case 42: // '*'
                keyMask &= ~0x400000;
            break;

            case 35: // '#'
                keyMask &= ~0x800000;
            break;

            // device-specific codes for the direction, select and soft keys
            case -1:
                keyMask &= ~1;
            break;

            case -2:
                keyMask &= ~4;
            break;

            case -5:
                keyMask &= ~8;
            break;

            case -6:
                keyMask &= ~2;
            break;

            case -20:
                keyMask &= ~0x10;
            break;

            case -21:
                keyMask &= ~0x40;
            break;

            case -22:
                keyMask &= ~0x20;
            break;

            default:
            break;
        }
    }

    /**
     * Fills buffer until it is full or the stream ends and returns the count, so a longer resource
     * is cut at buffer.length. Any error, including a missing resource, is printed and the count
     * so far is returned, 0 if nothing was read.
     */
    static int readResource(final String resource, final byte[] buffer) {
        int totalRead = 0;
        int chunkRead = 0;
        try {
            final DataInputStream stream = new DataInputStream(openResource(resource));

            // read may return fewer bytes than asked, so it repeats, each time asking only for the
            // space left.
            do
                chunkRead = stream.read(buffer, totalRead, buffer.length - totalRead);
            while(chunkRead != -1 && (totalRead += chunkRead) < buffer.length);
            stream.close();
        }
        catch(Exception exception) {
            System.out.println("Error: " + exception.getMessage());
        }
        return totalRead;
    }

    /**
     * Class.getResourceAsStream looks up a name without a leading slash in the MILE package and
     * returns null when the resource does not exist.
     */
    static InputStream openResource(final String resourceName) {
        InputStream stream = null;
        stream = (instance.getClass()).getResourceAsStream(resourceName);
        return stream;
    }

    /**
     * Opens the named store without creating it and passes record recordId to HospitalSim.load. A
     * missing store, missing record or read error is ignored and leaves HospitalSim unloaded; true
     * is returned in every case.
     */
    static boolean readSave(final String saveName) {
        RecordStore recordStore = null;
        byte[] buffer = null;
        System.out.println("in ReadSaveData ");
        try {
            recordStore = RecordStore.openRecordStore(saveName, false);
            recordCount = recordStore.getNumRecords();
            System.out.println("recordstore: " + recordCount);
            recordStore.getSizeAvailable();

            // getRecord throws for an ID that does not exist, which ends up in the outer catch.
            if((buffer = recordStore.getRecord(recordId)) != null) {
                try {
                    final ByteArrayInputStream bytes = new ByteArrayInputStream( buffer );
                    final DataInputStream dataIn = new DataInputStream( bytes );
                    HospitalSim.load( dataIn );
                    dataIn.close();
                } catch( IOException ex ) {
                }
            }
        }
        catch(Exception exception) {}
        if(recordStore != null)
            try {
                recordStore.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception) { }
        return true;
    }


    /**
     * Serialises HospitalSim.save into memory, then writes it as record recordId, or as record 1
     * after deleting the whole store when recordId is -1. Returns true even when saving failed.
     */
    static boolean writeSave(final String saveName) {
        byte[] buffer = null;
        RecordStore recordStore = null;
        if(recordId == -1)
            try {
                RecordStore.deleteRecordStore(saveName);
            }
            catch(RecordStoreException recordstoreexception) { }
        try {
            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream( byteOut );
                HospitalSim.save( dataOut );
                buffer = byteOut.toByteArray();
                dataOut.close();
            } catch( IOException ex ) {
            	System.out.println("error:"+ex.toString());
            	// The IOException becomes a RecordStoreException so control skips to the outer
            	// catch and nothing is written.
            	throw(new RecordStoreException());
            }
            // A store that cannot be opened ends the save here, in the catch below.
            recordStore = RecordStore.openRecordStore(saveName, true);

            int i = recordId;
            if(i == -1)
              i = 1;
            // setRecord fails with a RecordStoreException when the record does not exist yet, e.g.
            // in a new store; addRecord then adds it, and the first record added to a new store
            // gets ID 1.
            try{
            	recordStore.setRecord(i, buffer, 0, buffer.length);
            }
            catch(RecordStoreException recordstoreexception)
            {
              recordStore.addRecord(buffer, 0, buffer.length);
            }
            System.out.println("no. of records: "+recordStore.getNumRecords());
        }
        catch(RecordStoreException recordstoreexception1) {
        } finally {
        	if (recordStore != null) {
        		try {
        			recordStore.closeRecordStore();
        		} catch (RecordStoreException ex) { }
        	}
        }
        return true;
    }

    /**
     * Builds a realised MIDI player, rewound to the start, on the calling thread, waiting before
     * each step while the canvas is hidden. On failure the error is printed and the Sound is still
     * returned and registered, whatever its player setup reached.
     */
    static Sound loadSound(final String soundFile) {
		// wait while the canvas is hidden
    	while (hidden) Thread.yield();
    	final Sound sound = new Sound();
        InputStream in = null;
        try {
            in = openResource(soundFile);
	    	while (hidden) Thread.yield();
            sound.player = Manager.createPlayer(in, "audio/midi");
	    	while (hidden) Thread.yield();
            sound.player.realize();
	    	while (hidden) Thread.yield();
            sound.player.setMediaTime(0);
            in.close();
        } catch (Exception ex) {
            System.out.println("CreateSound Error: " + ex.toString());
            // The stream is closed on failure too; a missing one (null) throws here and is ignored.
            try {
                in.close();
            } catch (Exception e) { }
        }
    	// Registers the sound so prepareSounds reaches it; indexOf keeps one entry per equal
    	// Sound.
    	if (sounds.indexOf(sound) == -1) sounds.addElement(sound);
        return sound;
    }

    /**
     * Only queues the request; the frame loop starts it on the game thread after the next shown
     * frame's paint. A second call before then replaces both the queued sound and the loop count,
     * which goes to Player.setLoopCount, where -1 means loop until stopped. Returns false only
     * when sound is disabled.
     */
    static boolean playSound(final Sound sound, final int repeat) {
		if (!soundEnabled) return false;

		loopCount = repeat;
		pendingSound = sound;
		return true;
    }
    /**
     * The result tells the frame loop whether the request is finished: false while hidden or when
     * starting failed keeps pendingSound for a retry next frame; true when sound is off or nothing
     * is queued clears it.
     */
    private static boolean startPendingSound() {
    	if (hidden) return false;
		if (!soundEnabled) return true;
		if (pendingSound == null) return true;

		// The previous sound is stopped and deallocated so one player plays at a time.
		if (currentSound != null && currentSound.player != null) {
			if (currentSound.player.getState() == Player.STARTED) {
				try {
					currentSound.player.stop();
				} catch (Exception ex) { }
			}
			try {
				currentSound.player.deallocate();
			} catch (Exception ex) { }
		}
		// currentSound is set before the start is tried, so after a failure the retry first stops
		// and deallocates this same player, then prefetches it again.
		currentSound = pendingSound;

		try {
			pendingSound.player.prefetch();
			pendingSound.player.setLoopCount(loopCount);
			pendingSound.player.start();
			return true;
		} catch (Exception ex) {
			return false;
		}
    }

    /**
     * Stops at once on the calling thread, unlike playSound; errors are ignored and true is always
     * returned.
     */
    static boolean stopSound(final Sound sound) {
		if (sound != null && sound.player != null) {
			try {
				sound.player.stop();
			} catch (Exception ex) { }
		}
		return true;
    }
    /**
     * Used by the frame loop and by hideNotify; this method does not clear pendingStop.
     */
    private static void stopPendingSound() {
    	if (pendingStop != null && pendingStop.player != null) {
    		try {
    			pendingStop.player.stop();
    		} catch (Exception ex) { }
    	}
    }
    /**
     * Calls prepare on each Sound registered by loadSound, in load order.
     */
    static void prepareSounds() {
    	for (int i = 0; i < sounds.size(); i++) {
    		final Sound sound = (Sound)sounds.elementAt(i);
    		sound.prepare();
    	}
    }
    /**
     * size is the buffer size for reading the PNG, so it must be at least the file length.
     */
    static TextStyle loadFontWithPalette(final String fontName, final int size, final int[] palette, final int paletteOffset, final int paletteEntries, final int transColor) {
        SpriteImage image = loadPaletteImage(fontName, size, palette, paletteOffset, paletteEntries, transColor);
		return readFont(fontName, image);
    }
    static TextStyle loadFont(final String fontName) {
        SpriteImage image = loadImage(fontName);
		return readFont(fontName, image);
    }
    /**
     * The .fnt file holds one byte each for character count, mode flag and cell height, then one
     * byte per character; mode 0 follows with X, Y and width tables of that length, mode 1 with a
     * single cell width byte. On an error the style is returned partly filled.
     */
    private static TextStyle readFont(final String fontName, final SpriteImage image) {
        DataInputStream in;
        int charCount;

        final TextStyle style = new TextStyle();
        style.image = image;
        try {
        	in = new DataInputStream(openResource(fontName + ".fnt"));
            charCount = in.readUnsignedByte();
            // A flag byte of 1 selects mode 0, the per-character table; any other value selects
            // mode 1, fixed-width cells.
            style.mode = in.readUnsignedByte() == 1 ? 0 : 1;
            style.cellHeight = in.readUnsignedByte();
            // The shared textBuffer is used as scratch, so text a caller had put there for drawing
            // is lost.
            textBuffer.setLength(0);
            for(int j = 0; j < charCount; j++)
                textBuffer.append((char)in.readUnsignedByte());

            style.chars = textBuffer.toString();
            if(style.mode == 0) {
                style.charWidths = new byte[charCount];
                style.charX = new byte[charCount];
                style.charY = new byte[charCount];
                int count = 0;
                int read = 0;

                do
                    read = in.read(style.charX, count, style.charX.length - count);
                while(read != -1 && (count += read) < style.charX.length);
                count = 0;
                read = 0;

                do
                    read = in.read(style.charY, count, style.charY.length - count);
                while(read != -1 && (count += read) < style.charY.length);
                count = 0;
                read = 0;
                do
                    read = in.read(style.charWidths, count, style.charWidths.length - count);
                while(read != -1 && (count += read) < style.charWidths.length);
            } else {
                style.cellWidth = in.readUnsignedByte();
            }
            in.close();
        }
        catch(Exception exception) {
            System.out.println("Error reading font definition for " + fontName);
            exception.printStackTrace();
        }
        return style;
    }

    /**
     * Draws the text currently in textBuffer, not a parameter, so callers fill textBuffer first.
     * Returns the measured width, which leaves out any justification extra.
     */
    static int drawText(final TextStyle fontTextStyle, int x, final int y) {

        if(fontTextStyle == null) return 0;
        int imageX = 0;
        int imageY = 0;
        int charIndex = 0;
        int cellWidth = fontTextStyle.cellWidth;
        int extraWidth = 0;
        int spacesPassed = 0;
        int textWidth = measureText(fontTextStyle);
        // alignment: 0 left, 1 centre, 2 right, 3 justified
        if(TextStyle.alignment != 0)
            if(TextStyle.alignment == 1)
                x -= textWidth >> 1;
            else
            if(TextStyle.alignment == 2)
                x -= textWidth;
        // Example: targetWidth 100, textWidth 90 and 3 spaces give extraPerSpace 3 and
        // extraRemainder 1, so the gaps grow by 3, 3 and 4.
        if(TextStyle.alignment == 3) {
            extraWidth = fontTextStyle.targetWidth - textWidth;
            fontTextStyle.extraPerSpace = 0;
            fontTextStyle.extraRemainder = 0;
            if(extraWidth > 0 && countSpaces(textBuffer) > 0) {
                fontTextStyle.extraPerSpace = extraWidth / countSpaces(textBuffer);
                fontTextStyle.extraRemainder = extraWidth % countSpaces(textBuffer);
                fontTextStyle.justifySpaceCount = countSpaces(textBuffer);
            }
        } else {
            fontTextStyle.extraPerSpace = 0;
            fontTextStyle.extraRemainder = 0;
        }
        for(int index = 0; index < textBuffer.length(); index++) {
            charIndex = textBuffer.charAt(index);
            imageX = 0;
            imageY = 0;
            // A character missing from chars is drawn as a gap of missingCharWidth; with
            // justification each such gap, not only a space, gets extraPerSpace.
            if((charIndex = fontTextStyle.chars.indexOf(charIndex)) == -1) {
                x += fontTextStyle.missingCharWidth + fontTextStyle.spacing;
                spacesPassed++;
                x += fontTextStyle.extraPerSpace;
                // The remainder is added once, when the count of unmatched characters reaches
                // justifySpaceCount, the number of spaces.
                if(spacesPassed == fontTextStyle.justifySpaceCount)
                    x += fontTextStyle.extraRemainder;
                continue;
            }
            if(fontTextStyle.mode == 0) {
                cellWidth = fontTextStyle.charWidths[charIndex];
                // Masking with 0xff reads the signed bytes as 0 to 255.
                imageX = fontTextStyle.charX[charIndex] & 0xff;
                imageY = fontTextStyle.charY[charIndex] & 0xff;
            } else {
                // Cells run left to right and wrap into rows, e.g. cellWidth 8 on a 64 wide image
                // puts index 10 at imageX 80, which becomes row 1 (imageY = cellHeight) at imageX
                // 16.
                imageX = charIndex * cellWidth;
                if(imageX >= fontTextStyle.image.width) {
                    imageY = (imageX / fontTextStyle.image.width) * fontTextStyle.cellHeight;
                    imageX %= fontTextStyle.image.width;
                }
            }
            drawImageRegion(fontTextStyle.image, x, y, cellWidth, fontTextStyle.cellHeight, imageX, imageY, 0);

            // The pen advances by the character's own width, while drawImageRegion above was given
            // the cell width.
            if(fontTextStyle.mode == 0)
                x += fontTextStyle.charWidths[charIndex] + fontTextStyle.spacing;
            else
                x += fontTextStyle.cellWidth + fontTextStyle.spacing;
        }

        return textWidth;
    }

    /**
     * Sums the widths of the characters in textBuffer plus spacing between them, e.g. three
     * characters 5 wide with spacing 1 give 17. An empty buffer gives -spacing.
     */
    static int measureText(final TextStyle fontTextStyle) {
        int fontIndex = 0;
        int width = 0;
        int charCode = 0;
        for(int position = textBuffer.length() - 1; position >= 0; position--) {
            charCode = textBuffer.charAt(position);
            if((fontIndex = fontTextStyle.chars.indexOf(charCode)) == -1)
                width += fontTextStyle.missingCharWidth;
            else
            if(fontTextStyle.mode == 0)
                width += fontTextStyle.charWidths[fontIndex];
            else
                width += fontTextStyle.cellWidth;
            width += fontTextStyle.spacing;
        }

        return width - fontTextStyle.spacing;
    }
    /**
     * Counts only the character ' ', so the result matches drawText's gaps only when ' ' is
     * missing from the font's chars.
     */
    private static int countSpaces(final StringBuffer buffer) {
        int count = 0;
        for(int i = buffer.length() - 1; i >= 0; i--)
            if(buffer.charAt(i) == ' ')
                count++;

        return count;
    }

    /**
     * Set once by startThread and never cleared.
     */
    private volatile Thread thread;
    /**
     * Created during class initialisation; openResource and refresh reach the canvas through it.
     */
    static GameCanvas instance = new GameCanvas();
    /**
     * Setting it ends run() once the current state's frames finish, then the application exits.
     */
    static boolean quit;
	static volatile boolean frameDone;
    /**
     * Shared by readFont, drawText and measureText.
     */
    static StringBuffer textBuffer = new StringBuffer(32);
    static int frameCount;
    /**
     * Volatile because the event thread writes it and the game thread waits on it.
     */
    static volatile boolean hidden;
    /**
     * 0 before run starts, 1 while initGame runs, 2 afterwards.
     */
    static int loadState;
    static int randomSeed = 564356;
    /**
     * Valid only during the paint call that stored it.
     */
    static Graphics graphics;
    /**
     * Estimate at two bytes per pixel, kept by loadImage and unloadImage.
     */
    static int imageBytes;
    /**
     * clipRight and clipBottom are exclusive edges.
     */
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static int offsetX;
    static int offsetY;
    /**
     * Written by the key callbacks and read once per frame by updateKeys.
     */
    static int keyMask;
    static int lastKeys;
    static int currentKeys;
    /**
     * Keys down this frame that were up the frame before.
     */
    static int pressedKeys;
    /**
     * -1 makes writeSave delete the store and write record 1.
     */
    static int recordId;
    /**
     * Record count found by the last readSave that opened a store.
     */
    static int recordCount;
	static boolean soundEnabled;


	static Sound currentSound;
	/**
	 * Sound waiting to start; pendingStop waits to be stopped, both handled by the frame loop.
	 */
	static Sound pendingSound;
	static Sound pendingStop;
	/**
	 * Loop count used for pendingSound.
	 */
	static int loopCount;

    /**
     * Every Sound created by loadSound, for prepareSounds.
     */
    static Vector sounds;

    static {
        quit = false;
        frameDone = false;
        frameCount = 0;
        hidden = false;
        imageBytes = 0;
        // The default viewport is the whole 128 by 149 drawing area with no offset, and saves use
        // record 1.
        clipLeft = 0;
        clipTop = 0;
        clipRight = 128;
        clipBottom = 149;
        offsetX = 0;
        offsetY = 0;
        recordId = 1;
        recordCount = 0;
		soundEnabled = true;
		currentSound = null;
		pendingSound = null;
        pendingStop = null;
		loopCount = -1;
		sounds = new Vector();
    }
}
