/*
 * Holds a mutable integer rectangle used for layout and clipping with an LCDUI Graphics. Most
 * methods change the rectangle in place. intersect, union and align combine it with another Rect
 * through the derived right and bottom edges, and setClip and intersectClip apply it to a Graphics
 * clip.
 */
import javax.microedition.lcdui.Graphics;

public class Rect {
    public int x;
    public int y;
    public int width;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect() {
    }

    public Rect(Rect other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    /**
     * Starts from the Graphics object's current clip region.
     */
    public Rect(Graphics g) {
        this.x = g.getClipX();
        this.width = g.getClipWidth();
        this.y = g.getClipY();
        this.height = g.getClipHeight();
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setBounds(Rect rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    public final int getRight() {
        return this.x + this.width;
    }

    public final int getBottom() {
        return this.y + this.height;
    }

    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Negative values leave the corresponding dimension unchanged
    public final void setSize(int width, int height) {
        if (width >= 0) {
            this.width = width;
        }
        if (height >= 0) {
            this.height = height;
        }
    }

    /**
     * Both right and bottom edges are read before x and y move, because getRight and getBottom
     * depend on those fields. For example, (0,0,10,10) with (5,5,10,10) becomes (5,5,5,5) and
     * returns true. Rects that don't overlap clamp to zero size and return false.
     */
    public final boolean intersect(Rect other) {
        int bottom = getBottom();
        int bottom2 = other.getBottom();
        int right = getRight();
        int right2 = other.getRight();
        if (this.y < other.y) {
            this.y = other.y;
        }
        if (this.x < other.x) {
            this.x = other.x;
        }
        this.height = bottom < bottom2 ? bottom - this.y : bottom2 - this.y;
        this.width = right < right2 ? right - this.x : right2 - this.x;
        this.height = Math.max(0, this.height);
        this.width = Math.max(0, this.width);
        return (this.height * this.width) != 0;
    }

    // Grows this rect to cover both; an empty rect simply takes the other's bounds
    public final void union(Rect other) {
        if (this.width != 0 && this.height != 0) {
            int minX = Math.min(this.x, other.x);
            int minY = Math.min(this.y, other.y);
            // For example, (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
            setBounds(minX, minY, Math.max(getRight(), other.getRight()) - minX, Math.max(getBottom(), other.getBottom()) - minY);
            return;
        }
        setBounds(other);
    }

    // Flags: 1 right, 2 left, 4 top, 8 bottom, 16 h-center, 32 v-center;
    // the sign bit makes centering relative to the other rect's origin
    public final void align(Rect rect, int flags) {
        // Checks run in order, so centering (16 or 32) overrides the edge flags on the same axis.
        // Right and bottom use the other rect's absolute edge, while left and top use 0. Centering
        // width 20 in width 128 gives x = 54.
        if ((flags & 1) != 0) {
            this.x = rect.getRight() - this.width;
        }
        if ((flags & 2) != 0) {
            this.x = 0;
        }
        if ((flags & 4) != 0) {
            this.y = 0;
        }
        if ((flags & 8) != 0) {
            this.y = rect.getBottom() - this.height;
        }
        if ((flags & 16) != 0) {
            this.x = (rect.width - this.width) >> 1;
        }
        if ((flags & 32) != 0) {
            this.y = (rect.height - this.height) >> 1;
        }
        if ((Integer.MIN_VALUE & flags) != 0) {
            if ((flags & 16) != 0) {
                this.x += rect.x;
            }
            if ((flags & 32) != 0) {
                this.y += rect.y;
            }
        }
    }

    public final void setClip(Graphics g) {
        // Resets the clip to a fixed 128×128 area at the origin before narrowing it. The result is
        // this rect limited to that area, not to any earlier clip.
        g.setClip(0, 0, 128, 128);
        g.clipRect(x, y, width, height);
    }

    public final boolean intersectClip(Graphics g) {
        g.clipRect(x, y, width, height);
        // Returns whether any clip area remains after narrowing.
        return (g.getClipWidth() * g.getClipHeight()) != 0;
    }

    /**
     * The constructors and every method use this field.
     */
    public int height;
}
