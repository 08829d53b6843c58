/*
 * Menu keeps up to 40 widgets in an array that is also linked into a circular prev/next ring,
 * tracks one focused widget, and draws a soft-key bar in the strip from y 195 to 207 on a
 * 176-pixel-wide screen. handleInput turns key presses into result codes, either from the soft-key
 * labels or from the focused widget's own update, and it also steps animated items. paint draws
 * the background, then every item, then the soft-key bar when the 0x30 bits of dirtyFlags are set
 * or the viewport is taller than 195. setSoftKeys and activate set those bits, and every paint
 * clears all of dirtyFlags, so a repaint request lasts one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
    public int mode;
    public int itemCount;
    public Widget[] items;
    public byte[] leftText;
    public byte[] rightText;
    public byte[] centerText;
    public Image background;
    public int selectedIndex = -1;
    public Widget focusedItem;
    /**
     * Bits 0x30 ask for the soft-key bar to be redrawn. setSoftKeys sets them, activate sets every
     * bit, and paint clears the whole field.
     */
    public char dirtyFlags;

    public Menu(int mode) {
        // The viewport is reset to the full screen bounds before any item is added.
        GameCanvas.viewport.setBounds(GameCanvas.screenBounds);
        // The capacity of 40 matches the limit that addItem enforces.
        this.items = new Widget[40];
        this.mode = mode;
    }

    /**
     * paintSoftKeys compares these arrays with ==, which compares references, against fresh
     * getChunk results. Its special cases fire only when getChunk returns the identical array for
     * an id.
     */
    public final void setSoftKeys(int leftId, int centerId, int rightId) {
        PackedResources res = GameCanvas.resources;
        this.leftText = res.getChunk(leftId);
        this.rightText = res.getChunk(rightId);
        this.centerText = res.getChunk(centerId);
        // Sets both soft-key dirty bits so the next paint redraws the bar.
        this.dirtyFlags = (char) (this.dirtyFlags | 0x30);
    }

    public final void paintSoftKeys(Graphics g) {
        // Modes 1 and 3 have no soft-key bar at all.
        if (this.mode == 3 || this.mode == 1) {
            return;
        }
        // The strip is cleared to black before any text, so old labels vanish even when nothing is
        // drawn afterwards.
        g.setClip(0, 195, 176, 13);
        g.setColor(0);
        g.fillRect(0, 195, 176, 13);
        if (GameCanvas.gameState == 12) {
            return;
        }
        // In state 10 the bar is only drawn without focus or for an active item 0x166
        if (GameCanvas.gameState == 10) {
            if (this.focusedItem != null && !(this.focusedItem.id == 0x166 && this.focusedItem.state != 0)) {
                return;
            }
        }
        boolean skipLeft = false;
        // A focused id with bit 0x10000000 set gets fixed labels and ignores the labels set by
        // setSoftKeys. The left label is chunk 38 for 0x10000003, chunk 140 for 0x10000001, and
        // absent for other ids. The right label is chunk 51 for 0x10000005 and chunk 141
        // otherwise.
        if (this.focusedItem != null && (this.focusedItem.id & 0x10000000) != 0) {
            if (this.focusedItem.id == 0x10000003) {
                byte[] t = GameCanvas.resources.getChunk(38);
                GameCanvas.drawEncodedText(t, 0, t.length, 3, 195, g, 2 | 0x200);
            } else if (this.focusedItem.id == 0x10000001) {
                byte[] t = GameCanvas.resources.getChunk(140);
                GameCanvas.drawEncodedText(t, 0, t.length, 3, 195, g, 2 | 0x200);
            }
            byte[] right;
            if (this.focusedItem.id == 0x10000005) {
                right = GameCanvas.resources.getChunk(51);
            } else {
                right = GameCanvas.resources.getChunk(141);
            }
            // This label sits flush against the right edge with no 3-pixel margin: a width of 40
            // gives x = 136.
            int rx = 176 - GameCanvas.measureText(right, 2 | 0x200);
            GameCanvas.drawEncodedText(right, 0, right.length, rx, 195, g, 2 | 0x200);
            return;
        }
        // When the left label is chunk 40, 41 or 42, the generic drawing at the end is skipped.
        // Only chunk 40 draws both labels here.
        if (this.leftText == GameCanvas.resources.getChunk(40)
                || this.leftText == GameCanvas.resources.getChunk(42)
                || this.leftText == GameCanvas.resources.getChunk(41)) {
            skipLeft = true;
            if (this.leftText == GameCanvas.resources.getChunk(40)) {
                GameCanvas.drawEncodedText(this.leftText, 0, this.leftText.length, 3, 195, g, 2 | 0x200);
                int rw = GameCanvas.measureText(this.rightText, 2 | 0x200);
                GameCanvas.drawEncodedText(this.rightText, 0, this.rightText.length, 176 - rw - 3, 195, g, 2 | 0x200);
            }
        }
        // A right label of chunk -1 makes the left label be rebuilt into the leftText field
        // itself, so the new text persists for later paints and for handleInput's null checks.
        if (this.rightText == GameCanvas.resources.getChunk(-1)) {
            if (this.mode == 19) {
                this.leftText = GameCanvas.resources.getChunk(41);
                this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(103));
            } else if (this.mode == 20) {
                this.leftText = GameCanvas.resources.getChunk(41);
                int[] occ = GameCanvas.getOccupiedSlots();
                // n is the rank of the last occupied slot plus one, plus one more when the first
                // two occupied slots hold equal cardValues. For example, rank 2 with equal values
                // gives n = 4, which selects chunk 106. occ needs at least two entries, or
                // indexing occ[1] throws ArrayIndexOutOfBoundsException.
                int rank = GameCanvas.getSlotRank(occ, occ[occ.length - 1]);
                int n = rank + 1;
                if (GameCanvas.cardValues[occ[0]] == GameCanvas.cardValues[occ[1]]) {
                    n++;
                }
                switch (n) {
                    case 2:
                        this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(104));
                        break;
                    case 3:
                        this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(105));
                        break;
                    case 4:
                        this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(106));
                        break;
                    case 5:
                        this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(107));
                        break;
                    case 6:
                        this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(108));
                        break;
                    case 7:
                        this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(109));
                        break;
                    case 8:
                        this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(110));
                        break;
                    // Any n outside 2 to 8 falls back to chunk 106, the same text as n = 4.
                    default:
                        this.leftText = GameCanvas.concatBytes(this.leftText, GameCanvas.resources.getChunk(106));
                        break;
                }
            }
            if (this.leftText != null) {
                GameCanvas.drawEncodedText(this.leftText, 0, this.leftText.length, 3, 195, g, 2 | 0x200);
            }
        }
        // A right label of chunk 43 draws both labels whatever skipLeft says, so leftText must be
        // non-null here.
        if (this.rightText == GameCanvas.resources.getChunk(43)) {
            GameCanvas.drawEncodedText(this.leftText, 0, this.leftText.length, 3, 195, g, 2 | 0x200);
            int rw = GameCanvas.measureText(this.rightText, 2 | 0x200);
            GameCanvas.drawEncodedText(this.rightText, 0, this.rightText.length, 176 - rw - 3, 195, g, 2 | 0x200);
        }
        // In the generic layout the left label sits at x = 3 and the right label leaves a 3-pixel
        // margin. The center label is centered: a width of 50 gives x = (176 - 50) >> 1 = 63.
        if (!skipLeft) {
            if (this.leftText != null) {
                GameCanvas.drawEncodedText(this.leftText, 0, this.leftText.length, 3, 195, g, 2 | 0x200);
            }
            if (this.centerText != null) {
                int cx = (176 - GameCanvas.measureText(this.centerText, 2 | 0x200)) >> 1;
                GameCanvas.drawEncodedText(this.centerText, 0, this.centerText.length, cx, 195, g, 2 | 0x200);
            }
            if (this.rightText != null) {
                int rw = GameCanvas.measureText(this.rightText, 2 | 0x200);
                GameCanvas.drawEncodedText(this.rightText, 0, this.rightText.length, 176 - rw - 3, 195, g, 2 | 0x200);
            }
        }
    }

    // Appends the widget and links it into the circular prev/next ring
    public final void addItem(Widget w) {
        // Items beyond 40 are silently dropped.
        if (this.itemCount >= 40) return;
        w.owner = this;
        this.items[this.itemCount++] = w;
        // The first focusable item added becomes the focus.
        if (w.focusable && this.focusedItem == null) {
            this.focusedItem = w;
        }
        // With a single item, prevIdx clamps to 0 and w links to itself. Otherwise w is spliced
        // between the previous last item, items[itemCount-2], and items[0], which keeps the ring
        // in the same order as the array.
        w.next = this.items[0];
        int prevIdx = this.itemCount - 2;
        if (prevIdx < 0) prevIdx = 0;
        w.prev = this.items[prevIdx];
        w.prev.next = w;
        w.next.prev = w;
    }

    /**
     * Unlinks w from the ring, releases it with state 0x01, drops the focus if w held it and
     * shifts the later items left. An unknown widget is a no-op.
     */
    public final void removeItem(Widget w) {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i] == w) {
                w.prev.next = w.next;
                w.next.prev = w.prev;
                w.applyState(0x01);
                if (this.focusedItem == w) this.focusedItem = null;
                for (int j = i; j < this.itemCount - 1; j++) {
                    this.items[j] = this.items[j + 1];
                }
                this.itemCount--;
                return;
            }
        }
    }

    // Flag 0x01 releases the items; with 0x04 an item with id 999 is kept
    public final void applyStateToAll(int flags) {
        for (int i = 0; i < this.itemCount; i++) {
            // applyState runs on every item before the keep check, so a kept id-999 item still
            // receives the flags.
            this.items[i].applyState(flags);
            if ((flags & 0x01) != 0 && (flags & 0x04) != 0
                    && this.items[i].id == 999) continue;
            if ((flags & 0x01) != 0) {
                this.items[i].owner = null;
                this.items[i] = null;
            }
        }
        if ((flags & 0x01) != 0) {
            if ((flags & 0x04) != 0) {
                // The count becomes 1 while loops read items[0..itemCount-1], so the kept id-999
                // item must be items[0]. All other released slots are nulled.
                this.itemCount = 1;
            } else {
                this.itemCount = 0;
            }
            // Focus is dropped, and activate later picks the first focusable item again.
            this.focusedItem = null;
        }
    }

    public final int getSelectedId() {
        if (this.focusedItem != null) {
            // A type-1 item reports the id of its linkedItem, or -1 when it has none. No focus
            // also gives -1.
            if (this.focusedItem.type == 1) {
                if (this.focusedItem.linkedItem != null) {
                    return this.focusedItem.linkedItem.id;
                }
                return -1;
            }
            return this.focusedItem.id;
        }
        return -1;
    }

    /**
     * Top-level items are checked first, then the subItems of each type-1 item, and the first
     * match in array order wins.
     */
    public final Widget findItem(int id) {
        for (int i = 0; i < this.itemCount; i++) {
            Widget w = this.items[i];
            if (w.id == id) return w;
            if (w.type == 1) {
                for (int j = 0; j < w.subCount; j++) {
                    if (w.subItems[j].id == id) return w.subItems[j];
                    if (w.id == id) return w;
                }
            }
        }
        return null;
    }

    public final Widget findContainer() {
        for (int i = 0; i < this.itemCount; i++) {
            // The null test tolerates slots nulled by applyStateToAll.
            if (this.items[i] != null && this.items[i].type == 1) {
                return this.items[i];
            }
        }
        return null;
    }

    /**
     * Results: 1 for key 17 with a right label; 2 for key 16 with a left label, or for key 18
     * falling back to the left label. 32 for key 18 with a center label or in mode 16; 64 or 128
     * for a flagged focus id; 8 when the focused widget's update returns 8; otherwise 16.
     */
    public final int handleInput() {
        if (GameCanvas.interrupted) {
            // Keys 16 to 18 clear the interrupted flag and are still handled below.
            if (KeyInput.isPressed(16) || KeyInput.isPressed(17) || KeyInput.isPressed(18)) {
                GameCanvas.interrupted = false;
            }
        }
        // Key 57 hands this menu to handleCommand2. Otherwise key 40 stops a sound, but only while
        // activeSoundId is not -1.
        if (KeyInput.isPressed(57)) {
            GameCanvas.handleCommand2(this);
        } else if (GameCanvas.activeSoundId != -1 && KeyInput.isPressed(40)) {
            GameCanvas.stopSound();
        }
        if (KeyInput.isPressed(45)) {
            GameCanvas.viewport.clipTo(GameCanvas.screenBounds2);
            // Consuming key 45 keeps it from being handled again.
            KeyInput.consume(45);
        }
        // For a flagged focus id, keys 17 and 18 both return 128 and key 16 returns 64, before the
        // label checks run.
        if (this.focusedItem != null && (this.focusedItem.id & 0x10000000) != 0 && GameCanvas.gameState != 10) {
            if (KeyInput.isPressed(17)) return 128;
            if (KeyInput.isPressed(16)) return 64;
            if (KeyInput.isPressed(18)) return 128;
        }
        // In game state 10 the soft keys are ignored and input reaches only the focused widget.
        if (GameCanvas.gameState != 10) {
            // Only the first pressed key among 17, 16 and 18 is considered. If its label is null,
            // control falls through to the widget update.
            if (KeyInput.isPressed(17)) {
                if (this.rightText != null) return 1;
            } else if (KeyInput.isPressed(16)) {
                if (this.leftText != null) return 2;
            } else if (KeyInput.isPressed(18)) {
                if (this.centerText != null || this.mode == 16) return 32;
                if (this.leftText != null && this.mode != 16) return 2;
            }
        }
        // Without focus the action stays 4, and only an action of 8 is passed up unchanged.
        int action = 4;
        if (this.focusedItem != null) {
            action = this.focusedItem.update();
        }
        // Animated items advance on every input call, whatever holds the focus.
        this.updateAnimatedItems();
        if (action == 8) return 8;
        return 16;
    }

    // Updates items of type 11 and 12, including those inside containers
    public final void updateAnimatedItems() {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].type == 11 || this.items[i].type == 12) {
                this.items[i].update();
            } else if (this.items[i].type == 1) {
                for (int j = 0; j < this.items[i].subCount; j++) {
                    if (this.items[i].subItems[j].type == 11 || this.items[i].subItems[j].type == 12) {
                        this.items[i].subItems[j].update();
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.mode == 3 || GameCanvas.interrupted) {
            // In mode 3 or while interrupted, the viewport is switched to screenBounds2 before
            // painting.
            GameCanvas.viewport.setBounds(GameCanvas.screenBounds2);
        }
        GameCanvas.viewport.paintViewport(g);
        if (this.background != null) {
            g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].paint(g);
        }
        // The bar is redrawn when the viewport is taller than 195, which means it reaches into the
        // bar strip, or when a redraw was requested.
        boolean needPaint = GameCanvas.viewport.getHeight() > 195 || (this.dirtyFlags & 0x30) != 0;
        if (needPaint) {
            this.paintSoftKeys(g);
            this.dirtyFlags = (char) (this.dirtyFlags & ~0x30);
        }
        // Every dirty bit is cleared each frame, so the 0xFF set by activate lasts exactly one
        // paint.
        this.dirtyFlags = 0;
    }

    public final void activate() {
        if (this.focusedItem == null) {
            for (int i = 0; i < this.itemCount; i++) {
                if (this.items[i].focusable) {
                    this.focusedItem = this.items[i];
                    break;
                }
            }
        }
        // 0xFF includes the 0x30 soft-key bits, so the next paint draws the bar.
        this.dirtyFlags = 0xFF;
    }
}
