package io.github.zensavan.singulo.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A small draggable window: a chromed header with grip dots and a close
 * button, dragged by its header and closed with the button.
 *
 * <p>Each popup remembers where it was dragged, as an offset from the anchor
 * passed to {@link #layout}. The memory is static and keyed, so it is shared
 * between instances with the same key and survives the screen being reopened.
 */
final class Popup {
  /** Height of the draggable header strip, close button included. */
  static final int BAR = 13;

  /** Key → {@code {offx, offy, height}} relative to the anchor the window was laid out against. */
  private static final Map<String, int[]> OFFSETS = new HashMap<>();

  private final String key;
  boolean open;
  int x;
  int y;
  int w;
  int h;

  private boolean dragging;
  private double grabX;
  private double grabY;

  Popup(String key) {
    this.key = key;
  }

  /** Positions the window relative to the anchor — where it was last dragged to — and keeps it on screen. */
  void layout(int ax, int ay, int w, int h, int dx, int dy, int wx, int wy) {
    // first layout starts at the default offset (dx, dy)
    int[] off = OFFSETS.computeIfAbsent(key, k -> new int[] {dx, dy, h});
    if (off[2] != h) {
      off[1] -= h - off[2]; // keep the bottom edge in place when the height changes
      off[2] = h;
    }
    this.w = w;
    this.h = h;
    x = Math.max(2, Math.min(ax + off[0], wx - this.w - 2));
    y = Math.max(2, Math.min(ay + off[1], wy - this.h - 2));
    // write back what is on screen: clamping moves the window and the
    // offset must follow, or it keeps pulling the window off the edge
    off[0] = x - ax;
    off[1] = y - ay;
  }

  /** Where the body content starts: under the header and its 1-px seam. */
  int bodyY() {
    return y + BAR + 1;
  }

  boolean contains(double mx, double my) {
    return open && Panel.inside(mx, my, x, y, w, h);
  }

  /** The close button's rect: right end of the header. */
  private int[] closeRect() {
    return new int[] {x + w - 11, y + 3, 9, 9};
  }

  void draw(GuiGraphicsExtractor g, GuiSkin skin, int mx, int my) {
    Panel.sheet(g, skin, x, y, w, h);
    // header: the same gradient field as the main frame
    g.fillGradient(x + 1, y + 1, x + w - 1, y + BAR, skin.plate(), skin.plate2());
    g.fill(x + 1, y + BAR, x + w - 1, y + BAR + 1, skin.seam());
    Panel.glowLine(g, skin, x + 3, y + 1, w - 6);
    // grip dots: the header is the drag handle
    int gx = x + w / 2 - 9;
    for (int i = 0; i < 6; i++) {
      g.fill(gx + i * 3, y + 5, gx + i * 3 + 1, y + 6, skin.dim());
      g.fill(gx + i * 3 + 1, y + 8, gx + i * 3 + 2, y + 9, skin.dim());
    }
    int[] ex = closeRect();
    boolean hx = Panel.inside(mx, my, ex[0], ex[1], ex[2], ex[3]);
    int dy = Panel.button(g, skin, ex[0], ex[1], ex[2], ex[3], hx ? Panel.Press.HOVER : Panel.Press.NORMAL);
    // the ✕, drawn pixel by pixel
    int cx = hx ? 0xFFF06A6A : skin.text();
    for (int i = 0; i < 5; i++) {
      g.fill(ex[0] + 2 + i, ex[1] + 2 + i + dy, ex[0] + 3 + i, ex[1] + 3 + i + dy, cx);
      g.fill(ex[0] + 6 - i, ex[1] + 2 + i + dy, ex[0] + 7 - i, ex[1] + 3 + i + dy, cx);
    }
  }

  /** Whether (mx, my) hits the close button of an open window. */
  boolean overClose(double mx, double my) {
    int[] ex = closeRect();
    return open && Panel.inside(mx, my, ex[0], ex[1], ex[2], ex[3]);
  }

  /**
   * Handles the press on the window chrome itself (header and close button).
   * Returns true when the press was consumed and the body must not see it.
   */
  boolean clickChrome(double mx, double my) {
    if (overClose(mx, my)) {
      open = false;
      return true;
    }
    if (open && Panel.inside(mx, my, x, y, w, BAR)) {
      dragging = true;
      grabX = mx - x;
      grabY = my - y;
      return true;
    }
    return false;
  }

  /**
   * Moves the window while the header is held; {@code left}/{@code top} are
   * the origin the stored offset is relative to. Returns true while the drag
   * is in progress.
   */
  boolean drag(int left, int top, double mx, double my) {
    if (!dragging) {
      return false;
    }
    int[] off = OFFSETS.get(key);
    off[0] = (int) Math.round(mx - grabX) - left;
    off[1] = (int) Math.round(my - grabY) - top;
    return true;
  }

  /** Releases the drag; returns true if one was in progress. */
  boolean release() {
    boolean was = dragging;
    dragging = false;
    return was;
  }
}
