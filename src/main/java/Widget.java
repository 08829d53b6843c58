/*
 * Builds and drives a tree of on-screen widgets for a javax.microedition canvas. The widget kinds
 * are containers with a fixed array of 45 child slots, wrapped text labels, multi-tap text fields,
 * sprite images, list items and stepped or timed gauges, and the kind field tells them apart.
 * Factory methods set a kind and its fields. Containers link their children into a circular
 * next/previous focus ring as they are added. update() on a container passes key and timer events
 * polled from TruthOrDareCanvas down the chain of focused widgets and unions changed areas into
 * the canvas's shared dirtyRect. paint() draws each widget in screen coordinates, clipped to that
 * area, with text kept as little-endian UTF-16 bytes and sprites as packed ints decoded by the
 * static helpers.
 */
import javax.microedition.lcdui.Graphics;

public final class Widget extends Rect {
   /**
    * These three are copied from TruthOrDareCanvas once, when this class is initialised, so later
    * reassignment of the canvas fields does not change them.
    */
   public static TruthOrDareCanvas primaryCanvas;
   public static TruthOrDareCanvas secondaryCanvas;
   public static TruthOrDareCanvas tertiaryCanvas;
   /**
    * Selects behaviour in paint, update and setText: 1 container, 4 text label or plain panel, 5
    * editable text field, 7 sprite image, 9 item with text and sprites, 10 gauge.
    */
   public int kind;
   /**
    * Only focusable children can become a container's focused widget, and every focus loop in
    * updateContainer skips the rest.
    */
   public boolean focusable;
   public int id;
   /**
    * Set by the factories and cleared by addChild, so nested widgets have none; paintChildren
    * draws arrows outside the dirty area only when a widget with an owner is the canvas
    * focusWidget.
    */
   public TruthOrDareCanvas owner;
   public Widget parent;
   /**
    * A ticking gauge writes the remaining time into this label each tick; that label's own
    * linkedWidget, if set, receives a percentage.
    */
   public Widget linkedWidget;
   /**
    * 16711935 is the no-fill value: paint fills the background only for other values, and the
    * gauge tick toggles a label between it and a colour.
    */
   public int backgroundColor;
   // Text as little-endian UTF-16 bytes.
   public byte[] text;
   // Byte offsets where each wrapped line starts.
   private int[] lineOffsets;
   /**
    * Bit meanings depend on kind; for example bit 8 on a text field clears the initial text on the
    * first key, while on a gauge, together with bit 2, it enables key stepping.
    */
   public int flags;
   // Packed sprite references, see packSprite.
   public int[] sprites;
   public int font;
   /**
    * For kind 9 the low byte is the text x offset and the next byte the y offset inside the
    * widget.
    */
   public int textOffset;
   /**
    * Labels read bit 1 as left alignment and bit 8 as align-in-parent; gauges use it as the amount
    * added per key step or tick.
    */
   public int step;
   public int lineCount;
   /**
    * Characters in use in a text field, at most half the byte buffer; getText ignores it for
    * labels.
    */
   public int textLength;
   /**
    * Cursor index in characters for a text field, current value for a gauge.
    */
   public int position;
   private boolean cursorVisible;
   // Upper bound of a gauge; index into the multi-tap characters of a text field.
   public int maxValue;
   public boolean visible;
   /**
    * The low byte is the arrow sprite index, with 0 for no arrows; bit 16777216 marks content
    * above the view and bit 33554432 content below; other high bits adjust arrow placement or hide
    * the arrows.
    */
   public int scrollFlags;
   /**
    * Timer slot index or -1: a text field uses it for cursor blinking and a counting gauge for its
    * tick, and destroy frees it.
    */
   public int blinkTimer;
   private int tapTimer;
   /**
    * Reused by getScreenBounds on every call, so a caller that needs the rectangle across another
    * call must copy it.
    */
   private Rect bounds;
   // Gap between gauge sprites; number of visible text lines.
   public int spacing;
   /**
    * Multi-tap choices per key index 0..11, as produced by readKey.
    */
   private static final String[] keyChars;
   // Lower bound of a gauge; last pressed key of a text field.
   public int minValue;
   private int pressedKey;
   /**
    * Characters the current key cycles through, filtered by input mode and flags.
    */
   private String tapChars;
   /**
    * False while the last typed character can still be replaced by pressing the same key again.
    */
   private boolean committed;
   /**
    * Child that receives input in updateContainer; when null, the container scrolls its content
    * instead.
    */
   public Widget focused;
   /**
    * next and previous form a circular ring over a container's children, built by addChild.
    */
   public Widget next;
   public Widget previous;
   public Widget[] children;
   public int childCount;
   /**
    * Scroll frame of a container; getScreenBounds adds its x,y to every child's position, and its
    * size bounds how far the content can scroll.
    */
   public Rect content;

   /**
    * Sets the defaults every factory relies on: no background fill, no font, step 1, visible, no
    * timers, no remembered key (minValue -1) and no pending character.
    */
   private Widget(Rect rect, TruthOrDareCanvas owner) {
      super(rect);
      this.backgroundColor = 16711935;
      this.font = -1;
      this.step = 1;
      this.visible = true;
      this.blinkTimer = -1;
      this.tapTimer = -1;
      this.bounds = new Rect();
      this.minValue = -1;
      this.pressedKey = 0;
      this.tapChars = "";
      this.committed = true;
      this.focused = null;
      this.next = null;
      this.previous = null;
      this.childCount = 0;
      this.content = null;
      this.owner = owner;
   }

   static {
      primaryCanvas = TruthOrDareCanvas.instanceA;
      secondaryCanvas = TruthOrDareCanvas.instanceB;
      tertiaryCanvas = TruthOrDareCanvas.instanceC;
      keyChars = new String[]{".,?!'-;:1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*", " 0", "#"};
   }

   /**
    * Containers are focusable unless flag 256 is set, and addChild never grows the 45 child slots.
    * A sprite of -1 leaves sprites null and an id of -1 leaves id at 0.
    */
   public static final Widget createContainer(TruthOrDareCanvas owner, Rect rect, int flags, int sprite, int id) {
      Widget widget;
      (widget = new Widget(rect, owner)).kind = 1;
      widget.flags = flags;
      if ((widget.flags & 256) != 0) {
         widget.focusable = false;
      } else {
         widget.focusable = true;
      }

      widget.children = new Widget[45];
      if (sprite != -1) {
         widget.sprites = new int[1];
         widget.sprites[0] = sprite;
      }

      if (id != -1) {
         widget.id = id;
      }

      return widget;
   }

   /**
    * setText runs only for non-null text, so a label created without text has lineCount 0 and
    * keeps the height of its rect.
    */
   public static final Widget createLabel(TruthOrDareCanvas owner, Rect rect, byte[] text, int step, int font, int id) {
      Widget widget;
      (widget = new Widget(rect, owner)).kind = 4;
      widget.step = step;
      widget.font = font;
      if (id != -1) {
         widget.id = id;
      }

      if (text != null) {
         widget.setText(text);
      }

      return widget;
   }

   /**
    * capacity is a byte count for the UTF-16 buffer while textLength counts characters: capacity
    * 20 with an 8-byte initial text gives 4 characters, and a 30-byte initial text is cut to 10.
    */
   public static final Widget createTextField(TruthOrDareCanvas owner, Rect rect, byte[] initial, int capacity, int flags, int font, int color, int id) {
      Widget widget;
      (widget = new Widget(rect, owner)).kind = 5;
      widget.flags = flags;
      widget.text = new byte[capacity];
      widget.textLength = initial.length < capacity ? initial.length / 2 : capacity / 2;
      System.arraycopy(initial, 0, widget.text, 0, widget.textLength * 2);
      widget.font = font;
      widget.backgroundColor = color;
      widget.committed = true;
      widget.cursorVisible = true;
      widget.minValue = -1;
      // Timer slots raising events 41 and 42 drive the cursor blink and the multi-tap commit in
      // updateTextField; destroy releases both.
      widget.blinkTimer = TruthOrDareCanvas.scheduleTimer(500, 41, false);
      widget.tapTimer = TruthOrDareCanvas.scheduleTimer(1000, 42, false);
      widget.focusable = true;
      widget.textOffset = 0;
      if (id != -1) {
         widget.id = id;
      }

      return widget;
   }

   /**
    * The sprite array is copied, so later changes to the caller's array do not reach the item.
    * Slot 0 is drawn while focused, slot 1 under flags 8 and 16, and slots 2 onward under flag 1.
    */
   public static final Widget createItem(TruthOrDareCanvas owner, int id, Rect rect, byte[] text, int textOffset, int font, int flags, int[] sprites) {
      Widget widget;
      (widget = new Widget(rect, owner)).id = id;
      widget.kind = 9;
      widget.font = font;
      widget.flags = flags;
      widget.textOffset = textOffset;
      widget.focusable = true;
      if (text != null) {
         widget.setText(text);
      }

      if (sprites != null) {
         widget.sprites = new int[sprites.length];
         System.arraycopy(sprites, 0, widget.sprites, 0, sprites.length);
      }

      return widget;
   }

   public static final Widget createImage(TruthOrDareCanvas owner, Rect rect, int sprite, int id) {
      Widget widget;
      (widget = new Widget(rect, owner)).kind = 7;
      widget.sprites = new int[1];
      widget.sprites[0] = sprite;
      if (id != -1) {
         widget.id = id;
      }

      return widget;
   }

   /**
    * A kind 4 widget without text, so paint fills its colour and paintText draws nothing.
    */
   public static final Widget createPanel(TruthOrDareCanvas owner, Rect rect, int color) {
      Widget widget;
      (widget = new Widget(rect, owner)).backgroundColor = color;
      widget.kind = 4;
      return widget;
   }

   /**
    * sprites[0] holds the background and sprites[1] the packed bar sprite, the order paint reads
    * them in.
    */
   public static final Widget createGauge(TruthOrDareCanvas owner, Rect rect, int flags, int minValue, int maxValue, int step, int barSprite, int backgroundSprite, int spacing, int id) {
      Widget widget;
      (widget = new Widget(rect, owner)).flags = flags;
      widget.kind = 10;
      widget.focusable = true;
      widget.sprites = new int[2];
      widget.sprites[0] = backgroundSprite;
      widget.sprites[1] = barSprite;
      widget.maxValue = maxValue;
      widget.minValue = minValue;
      widget.step = step;
      widget.spacing = spacing;
      if (id != -1) {
         widget.id = id;
      }

      return widget;
   }

   /**
    * Children are destroyed before this widget's own timers are freed. Bit 1 of mode also nulls
    * child slots and links so the tree can be dropped; without it the tree stays linked and only
    * timers are released.
    */
   public final void destroy(int mode) {
      if (this.kind == 1) {
         for(int idx = 0; idx < this.childCount; ++idx) {
            this.children[idx].destroy(mode);
            if ((mode & 1) != 0) {
               this.children[idx] = null;
            }
         }
      }

      if (this.blinkTimer != -1) {
         // A timer slot is freed by writing -1 into its first field; the index is then forgotten,
         // so a second destroy does nothing.
         TruthOrDareCanvas.timerSlots[this.blinkTimer][0] = -1;
         this.blinkTimer = -1;
      }

      if (this.tapTimer != -1) {
         TruthOrDareCanvas.timerSlots[this.tapTimer][0] = -1;
         this.tapTimer = -1;
      }

      if ((mode & 1) != 0) {
         this.childCount = 0;
         this.previous = null;
         this.next = null;
         this.focused = null;
         this.parent = null;
         this.content = null;
      }

   }

   /**
    * Builds each character from a low byte plus a high byte shifted by 8. Labels return every
    * decoded character; other kinds return only the first textLength, which drops the unused tail
    * of a text field buffer.
    */
   public final String getText() {
      char[] chars = new char[this.text.length / 2];
      for(int idx = 0; idx < chars.length; ++idx) {
         chars[idx] = (char)(this.text[idx * 2] & 255 | (this.text[idx * 2 + 1] & 255) << 8);
      }

      return this.kind == 4 ? new String(chars) : new String(chars, 0, this.textLength);
   }

   /**
    * Group 2 resources become the text; a null result leaves the current text unchanged.
    */
   public final void loadText(int resource) {
      byte[] data;
      if ((data = TruthOrDareCanvas.getResourceBytes(2, resource)) != null) {
         this.setText(data);
      }

   }

   /**
    * The given array is stored as is, so callers should not reuse it afterwards.
    */
   public final void setText(byte[] text) {
      this.text = text;
      if (this.kind == 4) {
         this.lineCount = this.wrapText(this.text, this.font);
         // A label's height is resized to lineCount times the font height, except for id 820,
         // whose height is kept.
         if (this.id != 820) {
            this.setSize(-1, this.lineCount * TruthOrDareCanvas.fontHeight(this.font));
         }

         if (this.parent != null) {
            // With only one child in the parent, the parent's scroll frame is rebuilt at the
            // origin around this label, so the new height sets the scroll range.
            if (this.parent.children[1] == null) {
               this.parent.content = new Rect(0, 0, 1, 1);
               this.parent.content.union(this);
            }

            // Step bit 8 re-aligns a label shorter than its parent each time its text changes, the
            // same rule addChild applies.
            if ((this.step & 8) != 0 && this.height < this.parent.height) {
               this.align(this.parent, 32);
            }
         }
      } else if (this.kind == 9 && this.text != null) {
         this.lineCount = this.wrapText(this.text, this.font);
         if (this.lineCount * TruthOrDareCanvas.fontHeight(this.font) > this.height) {
            this.setSize(-1, this.lineCount * TruthOrDareCanvas.fontHeight(this.font));
         }
      }

      // Marks the whole parent for repaint; a widget without a parent is not dirtied here.
      if (this.parent != null) {
         TruthOrDareCanvas.dirtyRect.union(this.parent);
      }

   }

   /**
    * Offsets are byte offsets (character index times 2), starting at 0. A line ends after a
    * newline, at its last space when the text goes on past maxWidth, else where the width reaches
    * maxWidth, or one character back if the last character overflowed. lineOffsets[line + 1] is
    * where a line ends.
    */
   private final int wrapText(byte[] data, int font) {
      // Example with every character 6 wide and maxWidth 30: "ab cd ef" scans to the space at 2,
      // breaks there, then at the space at 5, then at the end, giving byte offsets 0, 4, 10, 16
      // and 3 lines "ab", " cd", " ef".
      if (data == null) {
         this.lineCount = 0;
         return 0;
      } else {
         char[] chars = new char[data.length / 2];
         for(int idx = 0; idx < chars.length; ++idx) {
            chars[idx] = (char)(data[idx * 2] & 255 | (data[idx * 2 + 1] & 255) << 8);
         }

         String str = new String(chars);
         int fontMode = 0;
         // Fonts 311 and 257 select measuring mode 1 for textWidth; every other font uses mode 0.
         if (font == 311 || font == 257) {
            fontMode = 1;
         }

         int maxWidth = this.width;
         int length = str.length();
         this.lineOffsets = new int[Math.max(4, length)];
         int lines = 0;
         this.lineOffsets[lines++] = 0;
         this.lineCount = 0;
         int pos = 0;

         while(pos < length) {
            int newline = 0;
            int space = 0;

            // Advances pos while the text from the line start stays narrower than maxWidth,
            // remembering the last space and stopping right after a newline.
            for(; TruthOrDareCanvas.textWidth(str, this.lineOffsets[lines - 1] / 2, pos, fontMode) < maxWidth && pos < length && newline == 0; ++pos) {
               char ch;
               if ((ch = str.charAt(pos)) == ' ') {
                  space = pos;
               } else if (ch == '\n') {
                  newline = pos + 1;
               }
            }

            if (newline > 0) {
               this.lineOffsets[lines++] = newline * 2;
            } else if (space > this.lineOffsets[lines - 1] / 2 && (pos < length || TruthOrDareCanvas.textWidth(str, this.lineOffsets[lines - 1] / 2, pos, fontMode) > maxWidth)) {
               this.lineOffsets[lines++] = space * 2;
               pos = this.lineOffsets[lines - 1] / 2;
            } else {
               // Otherwise the line is cut at pos, or one character earlier when the last
               // character pushed the width past maxWidth.
               if (TruthOrDareCanvas.textWidth(str, this.lineOffsets[lines - 1] / 2, pos, fontMode) <= maxWidth) {
                  this.lineOffsets[lines++] = pos * 2;
               } else {
                  --pos;
                  this.lineOffsets[lines++] = pos * 2;
               }

               pos = this.lineOffsets[lines - 1] / 2;
            }

            ++this.lineCount;
         }

         return this.lineCount;
      }
   }

   /**
    * Adds only the direct parent's position and scroll offset, which relies on addChild having
    * created parent.content. Returns the shared bounds rect, which the next call overwrites.
    */
   public final Rect getScreenBounds() {
      this.bounds.setBounds(this.x, this.y, this.width, this.height);
      if (this.parent != null) {
         this.bounds.translate(this.parent.content.x + this.parent.x, this.parent.content.y + this.parent.y);
      }

      return this.bounds;
   }

   /**
    * Works in screen coordinates from getScreenBounds, translates the graphics to the widget
    * origin for kind-specific drawing, and restores the saved clip on every exit path.
    */
   public final void paint(Graphics graphics) {
      if (!this.visible) {
         return;
      }

      this.getScreenBounds();
      Rect savedClip = new Rect(graphics);
      // A container with scroll arrows tests visibility against its bounds stretched by an arrow
      // margin above and below; an arrow 6 high with none of the spacing bits gives margin 7, so
      // the test rect is 14 pixels taller.
      if (this.kind == 1 && (this.scrollFlags & 255) != 0) {
         Rect area = new Rect(this.bounds);
         int arrow = this.scrollFlags & 255;
         int margin = TruthOrDareCanvas.spriteSizes[arrow][1];
         if ((this.scrollFlags & 536870912) != 0) {
            margin += 5;
         } else if ((this.scrollFlags & 1073741824) != 0) {
            margin += 5;
         } else if ((this.scrollFlags & 8388608) != 0) {
            margin += 7;
         } else {
            ++margin;
         }

         area.translate(0, -margin);
         area.height += margin << 1;
         if (!area.intersectClip(graphics)) {
            savedClip.setClip(graphics);
            return;
         }

         // The stretched rect only decides visibility; clipping then uses the real bounds, and
         // paintChildren sets its own clip for the arrows.
         savedClip.setClip(graphics);
         this.bounds.intersectClip(graphics);
      } else if (!this.bounds.intersectClip(graphics)) {
         savedClip.setClip(graphics);
         return;
      }

      if (this.backgroundColor != 16711935) {
         graphics.setColor(this.backgroundColor);
         // id 305 is filled with a 15 pixel inset on both left and right.
         if (this.id == 305) {
            Rect fill;
            (fill = new Rect(this.bounds)).x += 15;
            fill.width -= 30;
            graphics.fillRect(fill.x, fill.y, fill.width, fill.height);
         } else {
            graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
         }
      }

      graphics.translate(this.bounds.x, this.bounds.y);
      if (this.kind == 4) {
         this.paintText(graphics);
      } else if (this.kind == 5) {
         int lineHeight = TruthOrDareCanvas.fontHeight(this.font);
         // Centres the text horizontally: width 100 and text 40 wide give x 30, because the shift
         // applies after the subtraction.
         int textX = this.width - TruthOrDareCanvas.textWidthBytes(this.text, 0, this.textLength * 2, this.font) >> 1;
         int textY = this.height - lineHeight >> 1;
         TruthOrDareCanvas.drawText(this.text, 0, this.textLength * 2, textX, textY, graphics, this.font);
         graphics.setColor(-1);
         // Underline on the bottom row, from x 2 to width minus 2.
         graphics.drawLine(2, this.height - 1, this.width - 2, this.height - 1);
         if (this.cursorVisible) {
            // The cursor sits after the first position characters, measured in the same font as
            // the text.
            int cursorX = textX + TruthOrDareCanvas.textWidthBytes(this.text, 0, this.position * 2, this.font);
            int cursorY = this.height - lineHeight >> 1;
            graphics.setColor(8446198);
            graphics.drawLine(cursorX, cursorY, cursorX, cursorY + lineHeight);
         }
      } else if (this.kind == 9) {
         // Item flag 1 draws the extra sprites from slot 2 onward, and a slot of -1 is empty.
         if ((this.flags & 1) != 0 && this.sprites != null) {
            for(int idx = 2; idx < this.sprites.length; ++idx) {
               if (this.sprites[idx] != -1) {
                  int spriteX = spriteX(this.sprites[idx]);
                  int spriteY = spriteY(this.sprites[idx]);
                  drawSprite(spriteIndex(this.sprites[idx]), spriteX, spriteY, spriteTransform(this.sprites[idx]));
               }
            }
         }

         // Slot 0 appears only while the parent has this item focused; flag 4 centres it
         // vertically, so height 20 and a sprite 8 high add 6 to the packed y.
         if ((this.flags & 2) != 0 && this.parent.focused == this && this.sprites != null && this.sprites.length > 0) {
            int spriteX = spriteX(this.sprites[0]);
            int spriteY = spriteY(this.sprites[0]);
            int index = spriteIndex(this.sprites[0]);
            int transform = spriteTransform(this.sprites[0]);
            drawSprite(index, spriteX, spriteY + ((this.flags & 4) == 0 ? 0 : this.height - TruthOrDareCanvas.spriteSizes[index][1] >> 1), transform);
         }

         // Slot 1 needs both flags 8 and 16 and is skipped when its transform code is 255, which
         // makes spriteIndex return -1, the same value spriteIndex(-1) gives.
         if ((this.flags & 8) != 0 && (this.flags & 16) != 0 && this.sprites != null && this.sprites.length > 1) {
            int spriteX = spriteX(this.sprites[1]);
            int spriteY = spriteY(this.sprites[1]);
            int index = spriteIndex(this.sprites[1]);
            if (spriteIndex(this.sprites[1]) != spriteIndex(-1)) {
               drawSprite(index, spriteX, spriteY, 0);
            }
         }

         if (this.text != null) {
            this.paintText(graphics);
         }
      } else if (this.kind == 7) {
         if (this.sprites != null) {
            this.paintSprites(graphics);
         }
      } else if (this.kind == 1) {
         this.paintChildren(graphics);
      } else if (this.kind == 10) {
         // The background slot is passed to drawSprite as a raw index, without unpacking.
         if (this.sprites[0] != -1) {
            drawSprite(this.sprites[0], 0, 0, 0);
         }

         if ((this.flags & 64) != 0 || (this.flags & 32) != 0) {
            int spriteX = spriteX(this.sprites[1]);
            int spriteY = spriteY(this.sprites[1]);
            int index = spriteIndex(this.sprites[1]);
            if ((this.flags & 32) != 0) {
               // Flag 32 draws one bar sprite per unit of position, each shifted by the sprite
               // width plus spacing.
               for(int count = 0; count < this.position; ++count) {
                  drawSprite(index, spriteX, spriteY, 0);
                  spriteX += this.spacing + TruthOrDareCanvas.spriteSizes[index][0];
               }
            } else if ((this.flags & 64) != 0) {
               // Flag 64 clips the bar at position/maxValue of the width: position 3, maxValue 6
               // and width 60 give limit 30. At most 5 sprites are drawn, and each step adds 3 -
               // count extra pixels: 3, 2, 1, 0, then -1.
               int limit = this.position * this.width / this.maxValue;
               graphics.setClip(spriteX, 0, Math.min(limit - spriteX, this.width), this.height);
               int barIndex = spriteIndex(this.sprites[1]);

               for(int count = 0; count < this.position && spriteX < limit && count < 5; ++count) {
                  drawSprite(barIndex, spriteX, spriteY, 0);
                  spriteX = spriteX + (this.spacing + TruthOrDareCanvas.spriteSizes[barIndex][0]) + (3 - count);
               }
            }
         }
      }

      graphics.translate(-this.bounds.x, -this.bounds.y);
      savedClip.setClip(graphics);
   }

   /**
    * Draws only the lines that can fall inside the viewport, which is the parent rect or the whole
    * screen. It reads this.bounds, so it must run after getScreenBounds, as paint does.
    */
   private final void paintText(Graphics graphics) {
      if (this.text != null) {
         int first = 0;
         Rect viewport = this.parent == null ? TruthOrDareCanvas.screenRect : this.parent;

         // Skip the lines scrolled above the viewport.
         while(first < this.lineCount && this.bounds.y + first * TruthOrDareCanvas.fontHeight(this.font) <= viewport.y - TruthOrDareCanvas.fontHeight(this.font)) {
            ++first;
         }

         // spacing is overwritten with the visible line count plus one for a partly shown line:
         // parent height 40 and font height 12 give 4.
         this.spacing = this.parent != null ? this.parent.height / TruthOrDareCanvas.fontHeight(this.font) : this.lineCount;
         ++this.spacing;
         int last = first + this.spacing - 1;
         int lineHeight = TruthOrDareCanvas.fontHeight(this.font);

         for(int line = first; line <= last && line < this.lineCount; ++line) {
            int start = this.lineOffsets[line];
            // A line that starts with the space or newline that ended the previous line skips that
            // character, unless the character is the whole line.
            if (this.text[this.lineOffsets[line]] == 32 && this.lineOffsets[line] + 2 != this.lineOffsets[line + 1] || this.text[this.lineOffsets[line]] == 10 && this.lineOffsets[line] + 2 != this.lineOffsets[line + 1]) {
               start += 2;
            }

            int lineWidth = TruthOrDareCanvas.textWidthBytes(this.text, start, this.lineOffsets[line + 1], this.font) + 1;
            // Step bit 1 left-aligns the line; otherwise it is centred using its own measured
            // width.
            int textX = (this.step & 1) != 0 ? 0 : (this.width - lineWidth) / 2;
            int textY = 0;
            if (this.kind == 9) {
               textX += this.textOffset & 255;
               textY = 0 + (this.textOffset >> 8 & 255);
            }

            // Lines keep their offset from the widget top; scrolling moves the widget's own
            // bounds, and first only limits how many lines are drawn.
            TruthOrDareCanvas.drawText(this.text, start, this.lineOffsets[line + 1], textX, textY + line * lineHeight, graphics, this.font);
         }

      }
   }

   /**
    * Transform code 255 marks a drawn decoration instead of a sprite, and a slot of -1 is empty.
    */
   private final void paintSprites(Graphics graphics) {
      for(int idx = 0; idx < this.sprites.length; ++idx) {
         int transform = spriteTransform(this.sprites[idx]);
         int index = spriteIndex(this.sprites[idx]);
         if (transform == 255) {
            this.paintDecoration(graphics, this.sprites[idx]);
         } else if (this.sprites[idx] != -1) {
            drawSprite(index, spriteX(this.sprites[idx]), spriteY(this.sprites[idx]), transform);
         }
      }

   }

   /**
    * Called with the graphics translated to this container. It undoes that translation because
    * each child places itself through getScreenBounds, and it restores the translation before
    * returning.
    */
   private final void paintChildren(Graphics graphics) {
      if (this.sprites != null) {
         this.paintSprites(graphics);
      }

      graphics.translate(-this.bounds.x, -this.bounds.y);
      // Flag 128 paints only the focused child, which must then be set, and skips the arrows.
      if ((this.flags & 128) != 0) {
         this.focused.paint(graphics);
         graphics.translate(this.bounds.x, this.bounds.y);
         return;
      }

      for(int idx = 0; idx < this.childCount; ++idx) {
         this.children[idx].paint(graphics);
      }

      int arrow = this.scrollFlags & 255;
      Rect clip = new Rect(TruthOrDareCanvas.dirtyRect);
      // Arrows are drawn only when an arrow sprite is set and bit 268435456 is clear. Bit 67108864
      // centres them horizontally; otherwise they sit 3 pixels inside the right edge.
      if (arrow != 0 && (this.scrollFlags & 268435456) == 0) {
         graphics.setClip(0, 0, 128, 112);
         int arrowY = this.getBottom();
         int arrowX;
         if ((this.scrollFlags & 67108864) != 0) {
            arrowX = this.x + (this.width - TruthOrDareCanvas.spriteSizes[arrow][0] >> 1);
         } else {
            arrowX = this.getRight() - TruthOrDareCanvas.spriteSizes[arrow][0] - 3;
         }

         // The down arrow shows when content lies below (bit 33554432) or when bit 134217728 asks
         // for both arrows. It is drawn under the bottom edge, 6 pixels lower when a spacing bit
         // is set.
         if ((this.scrollFlags & 33554432) != 0 || (this.scrollFlags & 134217728) != 0) {
            if ((this.scrollFlags & 536870912) != 0) {
               arrowY += 6;
            } else if ((this.scrollFlags & 1073741824) != 0) {
               arrowY += 6;
            } else if ((this.scrollFlags & 8388608) != 0) {
               arrowY += 6;
            } else if ((this.scrollFlags & Integer.MIN_VALUE) != 0) {
               arrowY += 0;
            } else {
               arrowY += 0;
            }

            // The clip is narrowed to the part of the dirty area that overlaps the arrow; an owned
            // focus widget draws the arrow even when it lies outside that area.
            if (clip.intersect(new Rect(arrowX, arrowY, TruthOrDareCanvas.spriteSizes[arrow][0], TruthOrDareCanvas.spriteSizes[arrow][1]))) {
               clip.setClip(graphics);
               drawSprite(arrow, arrowX, arrowY, 0);
            } else if (this.owner != null && TruthOrDareCanvas.focusWidget == this) {
               drawSprite(arrow, arrowX, arrowY, 0);
            }
         }

         // The dirty area is copied again before the up arrow is tested.
         clip.setBounds(TruthOrDareCanvas.dirtyRect);
         if ((this.scrollFlags & 16777216) != 0 || (this.scrollFlags & 134217728) != 0) {
            // The up arrow sits above the top edge and reuses the same sprite with transform
            // 16384.
            int upY = this.y - TruthOrDareCanvas.spriteSizes[arrow][1];
            if ((this.scrollFlags & 536870912) != 0) {
               upY -= 4;
            } else if ((this.scrollFlags & 1073741824) != 0) {
               upY -= 4;
            } else if ((this.scrollFlags & 8388608) != 0) {
               upY -= 5;
            } else if ((this.scrollFlags & Integer.MIN_VALUE) != 0) {
               upY += 0;
            } else {
               upY += 0;
            }

            if (clip.intersect(new Rect(arrowX, upY, TruthOrDareCanvas.spriteSizes[arrow][0], TruthOrDareCanvas.spriteSizes[arrow][1]))) {
               clip.setClip(graphics);
               drawSprite(arrow, arrowX, upY, 16384);
            } else if (this.owner != null && TruthOrDareCanvas.focusWidget == this) {
               drawSprite(arrow, arrowX, upY, 16384);
            }
         }
      }

      graphics.translate(this.bounds.x, this.bounds.y);
   }

   /**
    * Draws a cached pixel array, using its stored width as both scan length and width, with format
    * value 4444. Sprites not yet in pixelCache are skipped.
    */
   public static final void drawSprite(int index, int x, int y, int transform) {
      if (TruthOrDareCanvas.pixelCache[index] != null) {
         TruthOrDareCanvas.directGraphics.drawPixels(TruthOrDareCanvas.pixelCache[index], true, 0, TruthOrDareCanvas.spriteSizes[index][0], x, y, TruthOrDareCanvas.spriteSizes[index][0], TruthOrDareCanvas.spriteSizes[index][1], transform, 4444);
      }

   }

   /**
    * Result codes: 8 means something changed and the screen area, clipped to the parent, joins
    * dirtyRect; 16 is returned without dirtying; 4 means nothing was handled. Kinds other than 1,
    * 5 and 10 return 4 at once.
    */
   public final int update() {
      int result = 0;
      // area is the shared bounds rect, so stretching it below lasts only until the next
      // getScreenBounds.
      Rect area = this.getScreenBounds();
      if (this.kind == 5) {
         try {
            result = this.updateTextField();
            // In screen state 536870915, leftText is null while the field is blank after trimming
            // and resource 39 otherwise, and the bottom bar is marked dirty. An exception thrown
            // before result is set leaves result 0, so nothing is dirtied.
            if (TruthOrDareCanvas.screenState == 536870915) {
               TruthOrDareCanvas.leftText = this.getText().trim().length() == 0 ? null : TruthOrDareCanvas.getResourceBytes(2, 39);
               TruthOrDareCanvas.dirtyRect.union(TruthOrDareCanvas.bottomBarRect);
            }
         } catch (Exception e) {
         }
      } else if (this.kind == 10) {
         result = this.updateGauge();
      } else {
         if (this.kind != 1) {
            return 4;
         }

         result = this.updateContainer();
         this.updateScrollFlags();
         // When a container with arrows changed, the dirty area grows by the arrow margin above
         // and below, one pixel larger in each case than the margin paint tests.
         if (result == 8 && (this.scrollFlags & 255) != 0) {
            int arrow = this.scrollFlags & 255;
            int margin = TruthOrDareCanvas.spriteSizes[arrow][1];
            if ((this.scrollFlags & 536870912) != 0) {
               margin += 6;
            } else if ((this.scrollFlags & 1073741824) != 0) {
               margin += 6;
            } else if ((this.scrollFlags & 8388608) != 0) {
               margin += 8;
            } else {
               margin += 2;
            }

            area.translate(0, -margin);
            area.height += margin << 1;
         }
      }

      if (result == 16) {
         return 16;
      } else {
         if (result == 8) {
            if (this.parent != null) {
               area.intersect(this.parent);
            }

            TruthOrDareCanvas.dirtyRect.union(area);
         }

         return result;
      }
   }

   /**
    * Handles two separate modes: flags 8 with 2 step the value by key, and flag 4 advances it on
    * each event 46 tick as a countdown. It returns 8 on change, 16 when a key step would leave
    * minValue..maxValue, and 4 otherwise.
    */
   private final int updateGauge() {
      int result = 4;
      int value = this.position;
      int delta = this.step;
      if ((this.flags & 8) != 0 && (this.flags & 2) != 0) {
         if (TruthOrDareCanvas.isPressed(14)) {
            value -= delta;
            result = 8;
            TruthOrDareCanvas.pendingSound = 18;
         } else if (TruthOrDareCanvas.isPressed(15)) {
            value += delta;
            result = 8;
            TruthOrDareCanvas.pendingSound = 19;
         }

         // Out of range keeps position and clears the queued sound: min 0, max 10 and step 2 at
         // position 10 with event 15 gives 12, so 16. With no key, value equals position.
         if (value >= this.minValue && value <= this.maxValue) {
            this.position = value;
         } else {
            result = 16;
            TruthOrDareCanvas.pendingSound = -1;
         }
      }

      if ((this.flags & 4) != 0 && TruthOrDareCanvas.isPressed(46)) {
         this.position += this.step;
         // A sound plays when the remaining amount, maxValue - minValue - position, is an exact
         // multiple of 1000 up to 5000; zero remaining counts only for id 251. Above 3000 a
         // different playing sound is stopped first.
         if ((this.maxValue - this.minValue - this.position) / 1000 <= 5 && (this.maxValue - this.minValue - this.position) % 1000 == 0
               && ((this.maxValue - this.minValue - this.position) / 1000 != 0 || this.id == 251)) {
            if (TruthOrDareCanvas.soundEnabled && TruthOrDareCanvas.currentSoundId != 9 && (this.maxValue - this.minValue - this.position) / 1000 > 3) {
               TruthOrDareCanvas.stopSound();
            }

            TruthOrDareCanvas.playSound(9);
         }

         // At the end, position is clamped, the tick timer freed, and focus handed to a following
         // id 251 widget, whose own tick starts with its step as the interval.
         if (this.position > this.maxValue - this.minValue) {
            this.position = this.maxValue - this.minValue;
            if (this.blinkTimer != -1) {
               TruthOrDareCanvas.timerSlots[this.blinkTimer][0] = -1;
               this.blinkTimer = -1;
            }

            if (this.next.id == 251) {
               this.parent.focused = this.next;
               this.parent.focused.blinkTimer = TruthOrDareCanvas.scheduleTimer(this.parent.focused.step, 46, true);
            }
         }

         // Any pending help timer is cancelled on every tick.
         if (TruthOrDareCanvas.helpTimerSlot != -1) {
            TruthOrDareCanvas.timerSlots[TruthOrDareCanvas.helpTimerSlot][0] = -1;
            TruthOrDareCanvas.helpTimerSlot = -1;
         }

         // Span 65000 with interval 14 gives cycles 60/14 = 4 and modulus 14 + (60 % 14)/4 = 15,
         // so positions of 15, 30 or 45 thousands qualify while below 60 - 14 = 46. A non-251
         // gauge also triggers at its end; the cue is queued only when the span reaches interval +
         // 5 thousands.
         int interval = TruthOrDareCanvas.truthMode ? 15 : 14;
         int cycles;
         if ((cycles = ((this.maxValue - this.minValue) / 1000 - 5) / interval) > 1
               && this.position / 1000 % (interval + ((this.maxValue - this.minValue) / 1000 - 5) % interval / cycles) == 0
               && this.position / 1000 < (this.maxValue - this.minValue) / 1000 - 5 - interval
               || this.id != 251 && this.position == this.maxValue - this.minValue) {
            TruthOrDareCanvas.lastSoundId = -1;
            if ((this.maxValue - this.minValue) / 1000 >= interval + 5) {
               TruthOrDareCanvas.pendingSound = TruthOrDareCanvas.truthMode ? 5 : 4;
            }
         }

         if (this.linkedWidget != null) {
            // The label shows (maxValue - position)/1000 through formatTime; its background flips
            // between no fill and a colour at each non-zero whole thousand remaining.
            this.linkedWidget.setText(TruthOrDareCanvas.formatTime((this.maxValue - this.position) / 1000));
            if ((this.maxValue - this.minValue - this.position) % 1000 == 0 && (this.maxValue - this.minValue - this.position) / 1000 != 0) {
               this.linkedWidget.backgroundColor = this.linkedWidget.backgroundColor == 16711935
                     ? this.linkedWidget.linkedWidget == null ? -16746749 : -7471104
                     : 16711935;
            }

            if (this.linkedWidget.linkedWidget != null) {
               // Percent remaining: span 60000 and position 15000 give 100 - 25 = 75, appended as
               // widened ASCII digits to resource 85.
               int percent = 100 - 100 * this.position / (this.maxValue - this.minValue);
               this.linkedWidget.linkedWidget.setText(TruthOrDareCanvas.concatBytes(TruthOrDareCanvas.getResourceBytes(2, 85), toWide(Integer.toString(percent).getBytes())));
            }
         }

         // A tick always returns 8, so the gauge area is added to dirtyRect.
         return 8;
      }

      return result;
   }

   /**
    * Maps key events 1..10 to indices 0..9, event 0 to 10 and event 11 to 11, matching keyChars;
    * the first pressed event in this order wins, and -1 means none.
    */
   private final int readKey() {
      this.pressedKey = -1;
      if (TruthOrDareCanvas.isPressed(1)) {
         this.pressedKey = 0;
      } else if (TruthOrDareCanvas.isPressed(2)) {
         this.pressedKey = 1;
      } else if (TruthOrDareCanvas.isPressed(3)) {
         this.pressedKey = 2;
      } else if (TruthOrDareCanvas.isPressed(4)) {
         this.pressedKey = 3;
      } else if (TruthOrDareCanvas.isPressed(5)) {
         this.pressedKey = 4;
      } else if (TruthOrDareCanvas.isPressed(6)) {
         this.pressedKey = 5;
      } else if (TruthOrDareCanvas.isPressed(7)) {
         this.pressedKey = 6;
      } else if (TruthOrDareCanvas.isPressed(8)) {
         this.pressedKey = 7;
      } else if (TruthOrDareCanvas.isPressed(9)) {
         this.pressedKey = 8;
      } else if (TruthOrDareCanvas.isPressed(10)) {
         this.pressedKey = 9;
      } else if (TruthOrDareCanvas.isPressed(0)) {
         this.pressedKey = 10;
      } else if (TruthOrDareCanvas.isPressed(11)) {
         this.pressedKey = 11;
      }

      return this.pressedKey;
   }

   // Widens single-byte characters to little-endian UTF-16 bytes.
   public static final byte[] toWide(byte[] data) {
      // Each byte becomes the low byte of a character with a zero high byte, so only values 0..255
      // can be stored; the result is twice as long.
      byte[] wide = new byte[data.length * 2];

      for(int idx = 0; idx < data.length; ++idx) {
         wide[idx * 2] = data[idx];
         wide[idx * 2 + 1] = 0;
      }

      return wide;
   }

   /**
    * Every return after the narrow copy must put a wide array back into text, because paint,
    * getText and the next call read text as UTF-16. While editing, position and textLength are
    * direct indices into the narrow bytes.
    */
   private final int updateTextField() {
      int result = 4;
      // The blink timer is unpaused on every update of the field.
      TruthOrDareCanvas.timerSlotPaused[this.blinkTimer] = false;
      // Timer 41 toggles the cursor every 500, but not while a character is pending; a key in the
      // same frame is still read.
      if (TruthOrDareCanvas.isPressed(41) && this.committed) {
         TruthOrDareCanvas.setTimerSlot(this.blinkTimer, 0, 500, 41, false);
         TruthOrDareCanvas.timerSlotPaused[this.blinkTimer] = false;
         this.cursorVisible = !this.cursorVisible;
         TruthOrDareCanvas.dirtyRect.setBounds(this.bounds);
      }

      // When timer 42 fires after the multi-tap delay, the pending character is committed and the
      // cursor is shown again.
      if (TruthOrDareCanvas.isPressed(42)) {
         this.cursorVisible = true;
         TruthOrDareCanvas.setTimerSlot(this.blinkTimer, 0, 500, 41, false);
         TruthOrDareCanvas.timerSlotPaused[this.blinkTimer] = false;
         this.committed = true;
         result = 8;
      }

      // Editing needs event 40; without it, only the timer effects above apply.
      if (!TruthOrDareCanvas.isPressed(40)) {
         return result;
      }

      // Edit a single-byte copy of the text; it is widened again before returning.
      byte[] narrow = new byte[this.text.length / 2];
      // The original wide buffer is kept so the mode-switch path can put it back unchanged.
      byte[] wide = this.text;
      for(int idx = 0; idx < narrow.length; ++idx) {
         narrow[idx] = this.text[idx * 2];
      }

      this.text = narrow;
      // Key 11 cycles input mode 0, 1, 2 and back, puts the matching resource text in widget 456,
      // commits any pending character and forgets the last key, so the next press starts a new
      // character.
      if (TruthOrDareCanvas.isPressed(11)) {
         TruthOrDareCanvas.inputMode = (TruthOrDareCanvas.inputMode + 1) % 3;
         Widget modeLabel;
         if ((modeLabel = TruthOrDareCanvas.findWidget(456)) != null) {
            byte[] modeText;
            if (TruthOrDareCanvas.inputMode == 0) {
               modeText = TruthOrDareCanvas.getResourceBytes(2, 18);
            } else if (TruthOrDareCanvas.inputMode == 1) {
               modeText = TruthOrDareCanvas.getResourceBytes(2, 19);
            } else {
               modeText = TruthOrDareCanvas.getResourceBytes(2, 20);
            }

            modeLabel.setText(modeText);
            TruthOrDareCanvas.dirtyRect.union(modeLabel);
         }

         if (!this.committed) {
            this.cursorVisible = true;
            this.committed = true;
            TruthOrDareCanvas.setTimerSlot(this.blinkTimer, 0, 500, 41, false);
            TruthOrDareCanvas.timerSlotPaused[this.blinkTimer] = false;
         }

         this.minValue = -1;
         TruthOrDareCanvas.setTimerSlot(this.tapTimer, 0, 1000, 42, false);
         TruthOrDareCanvas.timerSlotPaused[this.tapTimer] = false;
         this.text = wide;
         return 8;
      }

      // Event 14 deletes the character before the cursor by shifting the tail left: "abc" at
      // position 2 becomes "ac" with length 2 and position 1. At position 0 nothing changes and 16
      // is returned.
      if (TruthOrDareCanvas.isPressed(14)) {
         int status = 16;
         if (this.position > 0) {
            int pos = this.position;
            while(pos != this.textLength) {
               this.text[pos - 1] = this.text[pos++];
            }

            --this.textLength;
            --this.position;
            this.cursorVisible = true;
            this.committed = true;
            TruthOrDareCanvas.setTimerSlot(this.blinkTimer, 0, 500, 41, false);
            TruthOrDareCanvas.timerSlotPaused[this.blinkTimer] = false;
            status = 8;
         }

         Widget counter;
         // Widget 457, if present, gets a number text built from the free character count, narrow
         // capacity minus textLength.
         if (status == 8 && (counter = TruthOrDareCanvas.findWidget(457)) != null) {
            counter.setText(TruthOrDareCanvas.buildNumberText(17, this.text.length - this.textLength));
            TruthOrDareCanvas.dirtyRect.union(counter);
         }

         this.text = toWide(this.text);
         return status;
      }

      // A keypad key either cycles the pending character or inserts a new one; minValue remembers
      // the last key and maxValue the index into tapChars.
      if ((this.pressedKey = this.readKey()) != -1) {
         // Flag 8 empties the initial text on the first key and is then cleared, so this happens
         // once.
         if ((this.flags & 8) != 0) {
            this.textLength = 0;
            this.flags &= -9;
         }

         // Repeating a key cycles only when it has more than one choice and the character is still
         // uncommitted. Once committed, the index restarts at 0 and a fresh copy of the first
         // choice is inserted below.
         if (this.pressedKey == this.minValue) {
            if (this.tapChars.length() > 1) {
               if (!this.committed) {
                  // Same key again: cycle the last character.
                  this.maxValue = (this.maxValue + 1) % this.tapChars.length();
                  char ch = this.tapChars.charAt(this.maxValue);
                  this.text[this.position - 1] = (byte)ch;
                  this.cursorVisible = false;
                  TruthOrDareCanvas.setTimerSlot(this.tapTimer, 0, 1000, 42, false);
                  TruthOrDareCanvas.timerSlotPaused[this.tapTimer] = false;
                  this.text = toWide(this.text);
                  return 8;
               }

               this.maxValue = 0;
            }
         } else {
            // A full buffer takes no new character and reports 16.
            if (this.textLength == this.text.length) {
               this.text = toWide(this.text);
               return 16;
            }

            this.tapChars = "";
            if (this.pressedKey != -1) {
               int count;
               if ((count = keyChars[this.pressedKey].length()) == 0) {
                  this.tapChars = "";
               } else {
                  // Builds the choices: modes 0 (only with flag 1) and 1 give the letters of keys
                  // 1..8 in lower or upper case, or a space with flag 4; mode 2 with flag 2 gives
                  // digits; key 0 with flag 16 outside mode 2 gives its punctuation without '1'.
                  // Key 1 yields "abc", "ABC" or "2".
                  for(int idx = 0; idx < count; ++idx) {
                     char ch = keyChars[this.pressedKey].charAt(idx);
                     if ((this.flags & 1) != 0 && TruthOrDareCanvas.inputMode == 0 || TruthOrDareCanvas.inputMode == 1) {
                        if (this.pressedKey >= 1 && this.pressedKey <= 8 && (ch < '0' || ch > '9')) {
                           if (TruthOrDareCanvas.inputMode == 0) {
                              this.tapChars += ch;
                           } else if (TruthOrDareCanvas.inputMode == 1) {
                              this.tapChars += Character.toUpperCase(ch);
                           }
                        } else if (ch == ' ' && (this.flags & 4) != 0) {
                           this.tapChars += ch;
                        }
                     }

                     if (TruthOrDareCanvas.inputMode == 2 && (this.flags & 2) != 0 && ch >= '0' && ch <= '9') {
                        this.tapChars += ch;
                     }

                     if (this.pressedKey == 0 && (this.flags & 16) != 0 && TruthOrDareCanvas.inputMode != 2 && ch != '1') {
                        this.tapChars += ch;
                     }
                  }
               }
            }

            // The key is remembered even when it gives no choices in the current mode.
            this.minValue = this.pressedKey;
            this.maxValue = 0;
         }

         // Inserts the first choice at the cursor in a fresh buffer, shifting the tail right by
         // one; the byte that falls off the end lies past textLength, so no used character is
         // lost. The character stays uncommitted until timer 42 fires.
         if (this.textLength < this.text.length && this.tapChars.length() > 0) {
            byte[] inserted = new byte[this.text.length];
            System.arraycopy(this.text, 0, inserted, 0, this.position);
            ++this.textLength;
            char ch = this.tapChars.charAt(0);
            inserted[this.position] = (byte)ch;
            System.arraycopy(this.text, this.position, inserted, this.position + 1, this.text.length - (this.position + 1));
            this.text = inserted;
            TruthOrDareCanvas.setTimerSlot(this.tapTimer, 0, 1000, 42, false);
            TruthOrDareCanvas.timerSlotPaused[this.tapTimer] = false;
            this.cursorVisible = false;
            this.committed = false;
            ++this.position;
            Widget counter;
            if ((counter = TruthOrDareCanvas.findWidget(457)) != null) {
               counter.setText(TruthOrDareCanvas.buildNumberText(17, this.text.length - this.textLength));
               TruthOrDareCanvas.dirtyRect.union(counter);
            }

            this.text = toWide(this.text);
            return 8;
         }

         // The key has no choices in this mode, so nothing is typed.
         this.text = toWide(this.text);
         return 16;
      }

      // Event 40 without a recognised key marks the field dirty and hides the cursor.
      TruthOrDareCanvas.dirtyRect.setBounds(this.bounds);
      this.cursorVisible = false;
      this.text = toWide(this.text);
      return 4;
   }

   /**
    * Clears owner so the child counts as nested, then appends it with no bounds check on the fixed
    * slots; the first focusable child gets focus.
    */
   public final void addChild(Widget child) {
      child.owner = null;
      child.parent = this;
      this.children[this.childCount++] = child;
      if (this.focused == null && child.focusable) {
         this.focused = child;
      }

      // Splices the child into the ring between the last child and the first: a lone first child
      // points at itself, and after adding A then B, A and B point at each other both ways.
      child.next = this.children[0];
      int prevIndex;
      if ((prevIndex = this.childCount - 2) < 0) {
         prevIndex = 0;
      }

      child.previous = this.children[prevIndex];
      child.previous.next = child;
      child.next.previous = child;
      // The first child creates the scroll frame as a copy of this container placed at the origin,
      // so content starts at least the container's size; each child then widens it by union.
      if (this.content == null) {
         this.content = new Rect(this);
         this.content.setLocation(0, 0);
      }

      this.content.union(child);
      // Bit 33554432 is the content-below flag that paintChildren reads for the down arrow.
      if ((this.scrollFlags & 255) != 0 && child.getBottom() + this.content.x > this.height) {
         this.scrollFlags |= 33554432;
      }

      if (child.kind == 4 && (child.step & 8) != 0 && child.height < this.height) {
         child.align(this, 32);
      }

   }

   /**
    * Recomputes the arrow bits from the scroll frame: negative content.y means content above, and
    * a content bottom past the height means content below. Non-containers and containers without
    * children are left unchanged.
    */
   public final void updateScrollFlags() {
      if (this.kind != 1) {
         return;
      }

      if (this.content == null) {
         return;
      }

      if (this.content.y < 0) {
         this.scrollFlags |= 16777216;
      } else if ((this.scrollFlags & 16777216) != 0) {
         this.scrollFlags &= -16777217;
      }

      if (this.content.getBottom() > this.height) {
         this.scrollFlags |= 33554432;
         return;
      }

      if ((this.scrollFlags & 33554432) != 0) {
         this.scrollFlags &= -33554433;
      }
   }

   /**
    * Event 44 only asks for a repaint. With a focused child, event 40 moves focus along the ring,
    * vertically with events 13 and 12 under flag 32 or horizontally with 14 and 15 under flag 64.
    * Without focus, event 40 scrolls the content.
    */
   private final int updateContainer() {
      if (TruthOrDareCanvas.isPressed(44)) {
         return 8;
      }

      if (this.focused != null) {
         if (TruthOrDareCanvas.isPressed(40)) {
            if ((this.flags & 32) != 0) {
               if (TruthOrDareCanvas.isPressed(13)) {
                  Widget candidate;
                  // Walks forward to the next focusable child; arriving back at the focused one
                  // means there is no other, and 8 is returned with no change.
                  for(candidate = this.focused.next; candidate != this.focused && !candidate.focusable; candidate = candidate.next) {
                  }

                  if (candidate == this.focused) {
                     return 8;
                  }

                  this.focused = candidate;
                  if (this.focused.focusable) {
                     // Scrolls just enough to show the new focus: height 100, content.y 0 and a
                     // child spanning 90 to 110 give content.y -10. The top bit of flags animates
                     // the move over 500 through a timed timer instead of jumping.
                     if (this.focused.getBottom() > -this.content.y + this.height) {
                        if ((this.flags & Integer.MIN_VALUE) != 0) {
                           TruthOrDareCanvas.addTimedTimer(this.content, new Rect(this.content.x, this.height - this.focused.getBottom(), this.content.width, this.content.height), 5, 0, 500);
                        } else {
                           this.content.setLocation(0, this.height - this.focused.getBottom());
                        }
                     } else if (this.focused.y < -this.content.y) {
                        if ((this.flags & Integer.MIN_VALUE) != 0) {
                           TruthOrDareCanvas.addTimedTimer(this.content, new Rect(0, -this.focused.y, this.content.width, this.content.height), 5, 0, 500);
                        } else {
                           this.content.setLocation(0, -this.focused.y);
                        }
                     }
                  }

                  return 8;
               }

               if (TruthOrDareCanvas.isPressed(12)) {
                  Widget candidate;
                  for(candidate = this.focused.previous; candidate != this.focused && !candidate.focusable; candidate = candidate.previous) {
                  }

                  if (candidate == this.focused) {
                     return 8;
                  }

                  this.focused = candidate;
                  if (this.focused.focusable) {
                     if (this.focused.y < -this.content.y) {
                        if ((this.flags & Integer.MIN_VALUE) != 0) {
                           TruthOrDareCanvas.addTimedTimer(this.content, new Rect(this.content.x, -this.focused.y, this.content.width, this.content.height), 5, 0, 500);
                        } else {
                           this.content.setLocation(0, -this.focused.y);
                        }
                     } else if (this.focused.getBottom() > this.height - this.content.y) {
                        if ((this.flags & Integer.MIN_VALUE) != 0) {
                           TruthOrDareCanvas.addTimedTimer(this.content, new Rect(0, -this.focused.getBottom() + this.height, this.content.width, this.content.height), 5, 0, 500);
                        } else {
                           this.content.setLocation(0, -this.focused.getBottom() + this.height);
                        }
                     }
                  }

                  return 8;
               }
            } else if ((this.flags & 64) != 0) {
               if (TruthOrDareCanvas.isPressed(14)) {
                  Widget candidate;
                  for(candidate = this.focused.previous; candidate != this.focused && !candidate.focusable; candidate = candidate.previous) {
                  }

                  if (candidate == this.focused) {
                     return 8;
                  }

                  // Flag 8 places the candidate directly beside the focused child before the
                  // visibility check.
                  if ((this.flags & 8) != 0) {
                     candidate.setLocation(this.focused.x - candidate.width, this.focused.y);
                  }

                  // With the top bit set, both the focused and the new child slide by one width
                  // instead of the content scrolling.
                  if (candidate.x < -this.content.x) {
                     if ((this.flags & Integer.MIN_VALUE) != 0) {
                        Rect target;
                        (target = new Rect(this.focused)).translate(target.width, 0);
                        TruthOrDareCanvas.addTimedTimer(this.focused, target, 5, 0, 500);
                        target.setBounds(candidate);
                        target.translate(target.width, 0);
                        TruthOrDareCanvas.addTimedTimer(candidate, target, 5, 0, 500);
                     } else {
                        this.content.setLocation(-candidate.x, this.content.y);
                     }
                  } else if (candidate.getRight() > this.width - this.content.x) {
                     if ((this.flags & Integer.MIN_VALUE) != 0) {
                        TruthOrDareCanvas.addTimedTimer(this.content, new Rect(this.width - candidate.getRight(), this.content.y, this.content.width, this.content.height), 5, 0, 500);
                     } else {
                        this.content.setLocation(this.width - candidate.getRight(), this.content.y);
                     }
                  }

                  this.focused = candidate;
                  return 8;
               }

               if (TruthOrDareCanvas.isPressed(15)) {
                  Widget candidate;
                  for(candidate = this.focused.next; candidate != this.focused && !candidate.focusable; candidate = candidate.next) {
                  }

                  if (candidate == this.focused) {
                     return 8;
                  }

                  if ((this.flags & 8) != 0) {
                     candidate.setLocation(this.focused.getRight(), this.focused.y);
                  }

                  if (candidate.getRight() > -this.content.x + this.width) {
                     if ((this.flags & Integer.MIN_VALUE) != 0) {
                        Rect target;
                        (target = new Rect(this.focused)).translate(-target.width, 0);
                        TruthOrDareCanvas.addTimedTimer(this.focused, target, 5, 0, 500);
                        target.setBounds(candidate);
                        target.translate(-target.width, 0);
                        TruthOrDareCanvas.addTimedTimer(candidate, target, 5, 0, 500);
                     } else {
                        this.content.setLocation(this.width - candidate.getRight(), this.content.y);
                     }
                  } else if (candidate.x < -this.content.x) {
                     if ((this.flags & Integer.MIN_VALUE) != 0) {
                        TruthOrDareCanvas.addTimedTimer(this.content, new Rect(-candidate.x, this.content.y, this.content.width, this.content.height), 5, 0, 500);
                     } else {
                        this.content.setLocation(-candidate.x, this.content.y);
                     }
                  }

                  this.focused = candidate;
                  return 8;
               }

               // In a horizontal container, other input under event 40 returns 16 and is not
               // passed to the focused child.
               return 16;
            }
         }
      } else if (TruthOrDareCanvas.isPressed(40)) {
         // Content that fits in the view needs no scrolling and reports 16.
         if (this.content.height <= this.height) {
            return 16;
         }

         if (TruthOrDareCanvas.isPressed(13)) {
            if (this.content.getBottom() - this.height > 0) {
               if ((this.flags & 1024) != 0) {
                  this.content.translate(0, -(this.height - TruthOrDareCanvas.fontHeight(this.children[0].font)));
               } else {
                  this.content.translate(0, -TruthOrDareCanvas.fontHeight(this.children[0].font));
               }

               if (this.content.getBottom() < this.height) {
                  this.content.translate(0, this.height - this.content.getBottom());
               }

               return 8;
            }

            return 16;
         }

         if (TruthOrDareCanvas.isPressed(12)) {
            // Scrolling up clamps content.y at 0.
            if (this.content.y < 0) {
               if ((this.flags & 1024) != 0) {
                  this.content.translate(0, this.height - TruthOrDareCanvas.fontHeight(this.children[0].font));
               } else {
                  this.content.translate(0, TruthOrDareCanvas.fontHeight(this.children[0].font));
               }

               if (this.content.y > 0) {
                  this.content.translate(0, -this.content.y);
               }

               return 8;
            }

            return 16;
         }
      }

      if (this.focused != null) {
         // Input not used for focus or scrolling goes to the focused child, and its result is
         // returned.
         return this.focused.update();
      }

      return 4;
   }

   // Packs a sprite index, position and transform code into one int.
   public static final int packSprite(int index, int x, int y, int transform) {
      // Byte layout: index in bits 0-7, y in 8-15, x in 16-23 and transform code in 24-31; index
      // 5, x 10, y 20 and code 1 give 5 + 655360 + 5120 + 16777216 = 17437701.
      return index + (x << 16) + (y << 8) + (transform << 24);
   }

   public static final int spriteX(int packed) {
      return packed >> 16 & 255;
   }

   public static final int spriteY(int packed) {
      int y;
      // y bytes above 112 read as negative, so 250 gives -6 and a sprite can start above the
      // widget.
      if ((y = packed >> 8 & 255) > 112) {
         y -= 256;
      }

      return y;
   }

   public static final int spriteIndex(int packed) {
      // Code 255 marks a decoration, which has no sprite index.
      if (spriteTransform(packed) == 255) {
         return -1;
      } else {
         return packed & 255;
      }
   }

   public static final int spriteTransform(int packed) {
      // Codes 0 to 7 map to the transform values passed to drawPixels; any other code, including
      // 255, is returned unchanged.
      int code = packed >> 24 & 255;
      switch(code) {
      case 0:
         return 0;
      case 1:
         return 16384;
      case 2:
         return 8192;
      case 3:
         return 180;
      case 4:
         return 16654;
      case 5:
         return 270;
      case 6:
         return 90;
      case 7:
         return 16474;
      default:
         return code;
      }
   }

   /**
    * Draws one of a few fixed shapes at the packed offset, then restores the translation and clip.
    */
   private final void paintDecoration(Graphics graphics, int packed) {
      int offsetX = spriteX(packed);
      int offsetY = spriteY(packed);
      // Keeps only the top and low bytes: with code 255 on top, the cases are -16777216 plus low
      // byte 3, 7, 8 or 9. Other values draw nothing.
      int decoration = packed & ~16776960;
      Rect savedClip = new Rect(graphics);
      graphics.translate(offsetX, offsetY);
      switch(decoration) {
      case -16777213:
         graphics.clipRect(0, 0, 71, 3);
         graphics.setColor(-1772555);
         graphics.drawLine(0, 0, 70, 0);
         graphics.setColor(-12027264);
         graphics.fillRect(0, 1, 71, 1);
         graphics.setColor(-1772555);
         graphics.drawLine(0, 2, 70, 2);
         break;
      case -16777209:
      case -16777208:
         // Sprites 9 and 11 are loaded on demand before they are drawn.
         if (TruthOrDareCanvas.pixelCache[9] == null) {
            TruthOrDareCanvas.loadSprite(9, 0);
         }

         if (TruthOrDareCanvas.pixelCache[11] == null) {
            TruthOrDareCanvas.loadSprite(11, 0);
         }

         graphics.clipRect(0, 0, 60, 105);
         graphics.setColor(-2889753);
         graphics.fillRect(0, 0, 60, 105);
         // Low byte 7 draws one layout; low byte 8 draws the same shapes with transform 8192 and
         // the edge line at x 0 instead of x 59.
         if (decoration == -16777209) {
            drawSprite(9, 0, 0, 0);
            drawSprite(9, 0, 92, 0);
            graphics.setColor(-11904678);
            graphics.drawLine(59, 0, 59, 105);
            drawSprite(11, 48, 41, 0);
            break;
         }

         drawSprite(9, 0, 0, 8192);
         drawSprite(9, 0, 92, 8192);
         graphics.setColor(-11904678);
         graphics.drawLine(0, 0, 0, 105);
         drawSprite(11, 0, 41, 8192);
         break;
      case -16777207:
         // Sprite 7 is loaded on demand, then drawn four times with different transforms after the
         // fill.
         if (TruthOrDareCanvas.pixelCache[7] == null) {
            TruthOrDareCanvas.loadSprite(7, 0);
         }

         graphics.clipRect(0, 0, 113, 113);
         graphics.setColor(12182498);
         graphics.fillRect(0, 0, 113, 113);
         drawSprite(7, 0, 104, 16384);
         drawSprite(7, 0, 0, 0);
         drawSprite(7, 0, 0, 90);
         drawSprite(7, 104, 0, 270);
         break;
      default:
         break;
      }

      graphics.translate(-offsetX, -offsetY);
      savedClip.setClip(graphics);
   }
}
