import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Animated sprite: frames cut from one image, played by animations
public class Actor {
    // Entries of an animation: first frame, frame count, pose while it plays and after it ends
    // (setFrameRange), 4 unused, repeat count, 6-10 unused, ticks per frame
    public static Actor[] sprites;
    public static Random random = new Random();
    public int x;
    public int y;
    public int trackX;
    public boolean active;
    public boolean inRange = true;
    public int animation = -1;
    public short[][] animations;
    public int nextAnimation = -1;
    public int pose;
    public int speed;
    public int drift;
    // mode 1: the drift of the last steer moves the actor on each update
    public int mode;
    public short startX;
    public short startY;
    public boolean looping;
    // render mode 1: init() creates the image from the loaded data
    public int renderMode;
    public int id;
    // 3 draws the frames mirrored
    public int direction;
    public int currentStep;
    private Image image;
    private byte[] imageData;
    // per frame x, y, width, height in the image, then the offset of its top left corner
    private byte[] frames;
    private int frame;
    private int timer;
    private int repeats;
    private boolean playing;

    public Actor() {
    }

    public Actor(Actor template) {
        setSprite(template);
    }

    /**
     * Frame bytes hold positions and sizes up to 255, but Java bytes are signed, so 0xC8 would
     * read as -56; masking gives 200.
     */
    public static final int toUnsigned(byte value) {
        return value & 0xff;
    }

    public static final void allocate(int count) {
        sprites = new Actor[count];
    }

    public final void load(DataInputStream in) throws IOException {
        imageData = new byte[in.readShort()];
        in.readFully(imageData);
        // Six bytes a frame. The count is a signed byte, so it must stay at or below 127.
        frames = new byte[in.readByte() * 6];
        in.readFully(frames);
        animations = new short[in.readByte()][12];
        for (int i = 0; i < animations.length; i++) {
            for (int j = 0; j < 12; j++) {
                // Entries are read as signed bytes, so every value, ticks and repeats included,
                // lies between -128 and 127.
                animations[i][j] = in.readByte();
            }
        }
    }

    public final void init() {
        if (renderMode == 1) {
            // The loaded bytes are dropped once the image exists, so this branch can run only once
            // per actor.
            image = Image.createImage(imageData, 0, imageData.length);
            imageData = null;
            return;
        }
        // an own copy of the animations, which the game changes per actor
        short[][] own = new short[animations.length][12];
        for (int i = 0; i < own.length; i++) {
            System.arraycopy(animations[i], 0, own[i], 0, 12);
        }
        // Actors made through setSprite share the template's array. Without this copy,
        // setFrameRange on one actor would change the poses of all of them.
        animations = own;
    }

    public final void setSprite(Actor sprite) {
        // These are shared by reference, not copied; init must run before setFrameRange writes to
        // animations.
        image = sprite.image;
        frames = sprite.frames;
        animations = sprite.animations;
    }

    public final void reset() {
        x = startX;
        y = startY;
        animation = -1;
        playing = false;
    }

    public final void prepare() {
        speed = 0;
        drift = 0;
        currentStep = -1;
        setFrame(0, 0);
    }

    public void update() {
        if (!active) {
            return;
        }
        if (mode == 1) {
            // Drift moves the actor even while no animation plays.
            x += drift;
        }
        if (!playing) {
            return;
        }
        short[] anim = animations[animation];
        // With 3 ticks per frame, the frame advances on every third update; 0 or 1 advances it on
        // every update.
        if (++timer < anim[11]) {
            return;
        }
        timer = 0;
        if (++frame < anim[1]) {
            return;
        }
        frame = 0;
        // A repeat count of 2 plays the frames twice, while 0 or 1 plays them once. A looping
        // animation never ends here.
        if (looping || ++repeats < anim[5]) {
            return;
        }
        // The ended animation rests on its last frame with its end pose.
        frame = anim[1] - 1;
        playing = false;
        pose = anim[3];
        // The game is told before the next animation starts, so nextAnimation may still be changed
        // in the callback.
        if (GameState.activeGame != null) {
            GameState.activeGame.onAnimationEnd(this);
        }
        if (nextAnimation >= 0) {
            // The next animation inherits the looping flag of the one that ended.
            setAnimation(nextAnimation, looping);
        }
    }

    public final boolean draw(int dx, int dy) {
        if (animation < 0 || !inRange) {
            return false;
        }
        int f = frameIndex();
        int width = toUnsigned(frames[f + 2]);
        // Mirroring flips the offset about x. An offset of 2 with width 10 draws from x-12 to x-2.
        int left = direction == 3 ? -frames[f + 4] - width : frames[f + 4];
        GMIDlet.graphics.drawRegion(image, toUnsigned(frames[f]), toUnsigned(frames[f + 1]), width, toUnsigned(frames[f + 3]),
                direction == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + dx + left, y + dy + frames[f + 5], Graphics.TOP | Graphics.LEFT);
        return true;
    }

    private int frameIndex() {
        if (animation < 0) {
            return 0;
        }
        short[] anim = animations[animation];
        // The frame is clamped to the animation's last frame. First frame 4, count 3 and frame 7
        // give frame 6, which is byte 36.
        return (anim[0] + Math.min(frame, anim[1] - 1)) * 6;
    }

    public final void setAnimation(int anim, boolean loop) {
        animation = anim;
        looping = loop;
        frame = 0;
        timer = 0;
        repeats = 0;
        // A negative animation stops playing, and draw then shows nothing.
        playing = anim >= 0;
        if (playing) {
            pose = animations[anim][2];
        }
    }

    // shows one frame of an animation without playing it
    public final void setFrame(int anim, int frame) {
        animation = anim;
        this.frame = frame;
        playing = false;
    }

    // stops the animation on its last frame
    public final void finish() {
        if (animation >= 0) {
            setFrame(animation, animations[animation][1] - 1);
        }
    }

    public final void setFrameRange(int anim, short playingPose, short endPose) {
        animations[anim][2] = playingPose;
        animations[anim][3] = endPose;
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final int getLeft() {
        return frames[frameIndex() + 4];
    }

    public final int getRight() {
        return getLeft() + getWidth();
    }

    public final int getWidth() {
        return toUnsigned(frames[frameIndex() + 2]);
    }

    public final int topOffset() {
        return frames[frameIndex() + 5];
    }

    public final int bottomOffset() {
        return topOffset() + toUnsigned(frames[frameIndex() + 3]);
    }

    public final void steer(int dx, int dy) {
        drift = dx;
        y += dy;
    }

    // shows the still frame of a step and remembers the step
    public final void setTarget(int step, int frame) {
        currentStep = step;
        setFrame(step, frame);
    }

    // plays the animation of a step, facing the direction
    public final void turnTo(int step, boolean loop) {
        setAnimation(step, loop);
    }
}
