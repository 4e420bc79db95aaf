import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game, and the drawing, resource, sound and settings helpers
public final class GMIDlet extends MIDlet {
    // key codes read from /l (GameCanvas turns negative codes positive)
    public static final byte[] keyCodes = new byte[13];
    public static Graphics graphics;
    public static Image[] images;
    public static Player[] sounds;
    // per sound the setting bits that let it play: 1 effects, 2 music
    private static byte[] soundKinds;
    private static Font[] fonts;
    private static Player playing;
    // the sound setting as the kinds of sound it lets play
    public static int soundFlags = 3;
    // settings of two bits each; setting 3 is the sound: 0 off, 1 effects, 2 music, 3 all
    public static int options = 3 << 6;
    private GameCanvas canvas;

    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            // the game draws and reads the soft keys itself, which the phone gives only to a full-screen canvas
            canvas.setFullScreenMode(true);
            canvas.start();
        } else {
            canvas.showNotify();
        }
    }

    // the phone puts the game aside: the canvas pauses as when it is hidden
    public final void pauseApp() {
        canvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        stopSound();
    }

    // ends the game loop, which then destroys the MIDlet
    public final void quit() {
        // Phase -1 ends the game loop.
        canvas.phase = -1;
    }

    public static final int getSetting(int index) {
        // Setting i sits in bits 2i and 2i+1. Setting 3 uses bits 6 and 7, so the default 3 << 6 =
        // 192 turns on all sound and leaves the other settings at 0.
        return (options >> (index << 1)) & 3;
    }

    public static final void setSetting(int index, int value) {
        // The two bits are cleared, then the new value is ORed in. A value above 3 would spill
        // into the next setting.
        options = options & ~(3 << (index << 1)) | value << (index << 1);
        soundFlags = getSetting(3);
        if (soundFlags == 0) {
            // Switching sound off silences a clip that is already playing.
            stopSound();
        }
    }

    public static final void allocateImages(int imageCount, int soundCount, int fontCount) {
        images = new Image[imageCount];
        sounds = new Player[soundCount];
        soundKinds = new byte[soundCount];
        fonts = new Font[fontCount];
    }

    public static final void readTables(DataInputStream in) throws IOException {
        // There is one kind byte per sound, so allocateImages must run first to size the array.
        in.readFully(soundKinds);
    }

    // reads a short length and that many bytes of PNG; slot -1 only returns the image
    public static final Image loadImage(DataInputStream in, int slot) throws IOException {
        Image image = null;
        // The length is a signed short, so an image holds at most 32767 bytes. A length of 0
        // leaves the slot null, which the draw and size helpers skip.
        int length = in.readShort();
        if (length > 0) {
            byte[] data = new byte[length];
            in.readFully(data);
            image = Image.createImage(data, 0, length);
        }
        if (slot >= 0) {
            images[slot] = image;
        }
        return image;
    }

    // one WAV clip a sound, each a short length and its bytes; a phone without audio stays silent
    public static final void loadSounds(DataInputStream in) throws IOException {
        for (int i = 0; i < sounds.length; i++) {
            // The clip bytes are read even when no player can be made, which keeps the stream in
            // step for the next clip.
            byte[] clip = new byte[in.readShort()];
            in.readFully(clip);
            try {
                sounds[i] = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/x-wav");
            } catch (Exception e) {
                sounds[i] = null;
            }
        }
    }

    // the phone's own fonts: face, style and size of each
    public static final void loadFont(DataInputStream in) throws IOException {
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(in.readByte(), in.readByte(), in.readByte());
        }
        // The stream is closed here, so fonts must be the last thing read from it.
        in.close();
    }

    // a short count, then that many UTF strings
    public static final String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static final void playSound(int id) {
        // the options may have been read from the record store since
        soundFlags = getSetting(3);
        // A kind-1 sound plays with setting 1 or 3, and a kind-2 sound with setting 2 or 3.
        // Setting 0 blocks both.
        if (sounds == null || sounds[id] == null || (soundKinds[id] & soundFlags) == 0) {
            return;
        }
        // Only one sound plays at a time; a new one cuts off the old.
        stopSound();
        try {
            playing = sounds[id];
            // A player that fails to start leaves the game silent instead of stopping it.
            playing.start();
        } catch (Exception e) {
        }
    }

    public static final void stopSound() {
        if (playing != null) {
            try {
                playing.stop();
                // Rewinding lets the same player start again from the beginning next time.
                playing.setMediaTime(0);
            } catch (Exception e) {
            }
            playing = null;
        }
    }

    // frees what the menus held before a race is loaded
    public static final void cleanUp() {
        stopSound();
        System.gc();
    }

    public static final int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static final int textWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    public static final int imageWidth(int image) {
        return images[image] == null ? 0 : images[image].getWidth();
    }

    public static final int imageHeight(int image) {
        return images[image] == null ? 0 : images[image].getHeight();
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    public static final void drawSprite(int image, int x, int y, int anchor) {
        drawImage(images[image], x, y, anchor);
    }

    public static final void drawText(int font, String text, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        if ((anchor & Graphics.VCENTER) != 0) {
            // text has no vertical centre anchor
            y -= fonts[font].getHeight() >> 1;
            // XOR swaps VCENTER for TOP, so the caller must not also pass TOP.
            anchor ^= Graphics.VCENTER | Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }

    // draws the value with a strip of the ten digits, right-aligned at x; returns the left x
    public static final int drawNumber(int image, int value, int digits, int x, int y, int spacing, boolean leadingZeros) {
        // The strip holds the digits 0 to 9 in equal widths; a 100-pixel strip gives 10 per digit.
        int width = imageWidth(image) / 10;
        // At least one digit is drawn, so 0 shows as "0". With 4 digits, 42 draws "42", or "0042"
        // with leading zeros.
        for (int i = 0; i < digits && (i == 0 || value > 0 || leadingZeros); i++) {
            x -= width + spacing;
            graphics.drawRegion(images[image], value % 10 * width, 0, width, imageHeight(image), 0, x, y, Graphics.TOP | Graphics.LEFT);
            value /= 10;
        }
        return x;
    }

    // draws one cell of an image cut into columns and rows
    public static final void drawArrow(int image, int x, int y, int columns, int rows, int column, int row) {
        // Cell sizes round down, so the image should divide evenly by columns and rows.
        int width = imageWidth(image) / columns;
        int height = imageHeight(image) / rows;
        graphics.drawRegion(images[image], column * width, row * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
