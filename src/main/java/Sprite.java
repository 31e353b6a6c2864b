import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite for MIDP: one image plus a table of frame rectangles, grouped into animations of
 * the same length; frame f of animation a is record a * framesPerAnimation + f. One playback state
 * (animation, frame, frame start time, active) can be read out and put back, so one sprite can
 * play for several grid slots at once.
 */
public final class Sprite
{
  private Image image = null;
  private int animations;
  private int framesPerAnimation;
  // x, y, width and height of each frame, four entries per frame
  private short[] frameRects = null;
  private long[] frameDurations = null;
  private int frameCount = 0;
  private boolean loop = false;
  private int animation;
  private int frame;
  private long time;
  private boolean active;

  public Sprite()
  {
  }

  public final boolean load(String imageName, int animations, int framesPerAnimation)
  {
    // An empty or short data file passes -1 here.
    if (animations <= 0 || framesPerAnimation <= 0)
      return false;

    // loadImage resolves a name without a leading '/' at the jar root, and gives null on failure.
    if ((this.image = GameCanvas.loadImage(imageName)) == null)
      return false;

    this.animations = animations;
    this.framesPerAnimation = framesPerAnimation;
    this.frameRects = new short[animations * framesPerAnimation * 4];
    this.frameDurations = new long[animations * framesPerAnimation];
    this.frameCount = 0;
    this.animation = 0;
    this.frame = 0;
    this.time = System.currentTimeMillis();
    this.active = true;
    return true;
  }

  // Frames arrive in file order, animation by animation; records past the grid are dropped.
  public final void addFrame(int x, int y, int w, int h, long duration)
  {
    if (this.frameCount < this.frameDurations.length)
    {
      int offset = this.frameCount << 2;

      this.frameRects[offset] = (short)x;
      this.frameRects[offset + 1] = (short)y;
      this.frameRects[offset + 2] = (short)w;
      this.frameRects[offset + 3] = (short)h;
      this.frameDurations[this.frameCount] = duration;
      ++this.frameCount;
    }
  }

  // Without looping the sprite plays once and holds its last frame.
  public final void setLoop(boolean loop)
  {
    this.loop = loop;
  }

  // Selects an animation, clamped to the ones loaded. Selecting the animation a looping sprite
  // already plays keeps it running, since some sprites are selected again on every tick; any
  // other selection restarts from the first frame.
  public final void setAnimation(int animation)
  {
    int selected = animation;

    if (selected < 0)
      selected = 0;
    else if (selected >= this.animations)
      selected = this.animations - 1;

    if (selected != this.animation || !this.loop)
    {
      this.animation = selected;
      this.frame = 0;
      this.time = System.currentTimeMillis();
      this.active = true;
    }
  }

  public final int getAnimation()
  {
    return this.animation;
  }

  // Selects a frame inside the current animation; a negative index counts back from the end, so
  // -4 picks the same frame as 4 in an animation of eight.
  public final void setFrame(int frame)
  {
    int index = frame % this.framesPerAnimation;

    if (index < 0)
      index += this.framesPerAnimation;

    this.frame = index;
  }

  // Steps at most one frame per call, once the current frame has been shown for its duration.
  // Returns true when the animation completes: when a looping sprite wraps, and on every call once
  // a one-shot sprite has passed the end of its last frame.
  public final boolean update()
  {
    if (!this.active)
      return true;

    long now = System.currentTimeMillis();

    if (now - this.time < this.frameDurations[this.animation * this.framesPerAnimation + this.frame])
      return false;

    this.time = now;
    return this.step();
  }

  // Steps one frame at once, whatever the current frame's duration.
  public final void nextFrame()
  {
    this.time = System.currentTimeMillis();
    this.step();
  }

  private boolean step()
  {
    if (this.frame < this.framesPerAnimation - 1)
    {
      ++this.frame;
      return false;
    }

    if (this.loop)
      this.frame = 0;
    else
      this.active = false;

    return true;
  }

  public final int getWidth()
  {
    return this.frameRects[((this.animation * this.framesPerAnimation + this.frame) << 2) + 2];
  }

  public final int getHeight()
  {
    return this.frameRects[((this.animation * this.framesPerAnimation + this.frame) << 2) + 3];
  }

  // The intro spaces its stars by this, like the text width used for the same spacing elsewhere.
  public final int getLength()
  {
    return this.getWidth();
  }

  public final void draw(Graphics g, int x, int y, int anchor)
  {
    this.drawRotated(g, x, y, 0, anchor);
  }

  // The transform is a drawRegion transform, and the anchor applies to the transformed frame, so
  // a centred frame stays centred on (x, y) in every rotation.
  public final void drawRotated(Graphics g, int x, int y, int transform, int anchor)
  {
    int offset = (this.animation * this.framesPerAnimation + this.frame) << 2;
    int w = this.frameRects[offset + 2];
    int h = this.frameRects[offset + 3];

    // A frame that was never added, or was cut short by the end of the file, draws nothing.
    if (this.image != null && w > 0 && h > 0)
      g.drawRegion(this.image, this.frameRects[offset], this.frameRects[offset + 1], w, h, transform, x, y, anchor);
  }

  public final int getFrame()
  {
    return this.frame;
  }

  public final long getTime()
  {
    return this.time;
  }

  // False once a one-shot animation has completed.
  public final boolean isActive()
  {
    return this.active;
  }

  // Puts back a state read through getAnimation, getFrame, getTime and isActive.
  public final void restoreState(int animation, int frame, long time, boolean active)
  {
    this.animation = animation;
    this.frame = frame;
    this.time = time;
    this.active = active;
  }
}
