import javax.microedition.lcdui.Graphics;

public final class Actor
{
  public int kind;
  public boolean needsRedraw;
  public Sprite sprite;
  public int frame;
  public int action;
  public int posX;
  public int posY;
  public int[] params;
  public int frame2;
  public int timer;
  public int state;
  public int counter;
  public int offsetX;
  public int offsetY;

  public final void applyKind(Actor target, Actor[] actors)
  {
  	switch (kind)
  	{
  		case 53:
  			updateMotion(target, actors);
  			break;

  		case 54:
  			planBlock(target, actors);
  			break;

  		case 55:
  			unloadIfIdle();
  			break;

  		case 59:
  			moveChain(target, actors);
  			break;

  		case 60:
  			slideTo(target, actors);
  			break;

  		case 65:
  			scrollLanes(target, actors);
  			break;

  		case 67:
  			updateBackdrop(actors);
  			break;

  		case 72:
  			updateAnimation2(target, actors);
  			break;

  		case 76:
  			updateGroup(actors);
  			break;

  		case 52:
  		case 57:
  		case 63:
  		case 74:
  			updateAll(actors);
  			break;

  		// Any kind without an update case stops animation globally rather than only for this
  		// actor.
  		default:
  			Game.animating = false;
  			break;
  	}
  }

  public final void drawSprite(Graphics graphics)
  {
  	if (sprite == null) return;

  	// Drawing happens once per needsRedraw; the flag is cleared afterwards, so nothing repaints
  	// until it is set again. A null sprite returns early and leaves the flag set.
  	if (needsRedraw)
  	{
  		// A non-negative frame takes priority over action; kind 37 labels draw only when both are
  		// negative.
  		if (frame >= 0)
  		{
  			sprite.drawModule(graphics, frame, posX, posY, 0, 0, 0);
  		}
  		else if (action >= 0)
  		{
  			paint(graphics);
  		}
  		else
  		{
  			if (kind == 37)
  			{
  				drawLabel(graphics);
  			}
  		}
  		needsRedraw = false;
  	}
  }

  public final void paintByKind(Graphics graphics, Actor target, Actor[] actors, int newState)
  {
  	Game.prepareGraphics(graphics);
  	switch (kind)
  	{
  		case 50:
  			drawRow(graphics, target, actors, newState);
  			break;

  		case 51:
  			drawBoard(graphics, target, actors, newState);
  			break;

  		case 52:
  			drawSlot(graphics, target, actors, newState);
  			break;

  		case 53:
  			drawCell(graphics, target, actors, newState);
  			break;

  		case 54:
  			drawRow2(graphics, target, actors, newState);
  			break;

  		case 55:
  			drawLane(graphics, target, actors, newState);
  			break;

  		case 56:
  			paintFrame(graphics, target, actors, newState);
  			break;

  		case 57:
  			paintAll(graphics, target, actors, newState);
  			break;

  		case 58:
  			renderFrame(graphics, target, actors, newState);
  			break;

  		case 59:
  			drawChain(graphics, target, actors, newState);
  			break;

  		case 60:
  			drawGroup(graphics, target, actors, newState);
  			break;

  		case 61:
  			drawWipe(graphics, target, actors, newState);
  			break;

  		case 62:
  			drawGroup2(graphics, target, actors, newState);
  			break;

  		case 63:
  			drawAll(graphics, target, actors, newState);
  			break;

  		case 64:
  			drawPair(graphics, target, actors, newState);
  			break;

  		case 65:
  			paintIntro(graphics, target, actors, newState);
  			break;

  		case 66:
  			drawAll2(graphics, target, actors, newState);
  			break;

  		case 67:
  			paintRoad(graphics, target, actors, newState);
  			break;

  		case 68:
  			paintScene(graphics, target, actors, newState);
  			break;

  		case 69:
  			paintAll2(graphics, target, actors, newState);
  			break;

  		case 70:
  			paintGroup(graphics, target, actors, newState);
  			break;

  		case 71:
  			paintFormation(graphics, target, actors, newState);
  			break;

  		case 72:
  			drawLayers(graphics, target, actors, newState);
  			break;

  		case 73:
  			drawAll3(graphics, target, actors, newState);
  			break;

  		case 74:
  			drawSection(graphics, target, actors, newState);
  			break;

  		case 75:
  			paintMainSprites(graphics, target, actors, newState);
  			break;

  		case 76:
  			paintLevel(graphics, target, actors, newState);
  			break;

  		case 77:
  			paintSprites(graphics, target, actors, newState);
  			break;

  		case 78:
  			drawStart(graphics, target, actors, newState);
  			break;

  		case 79:
  			drawFrame(graphics, target, actors, newState);
  			break;

  		case 80:
  			drawBackground(graphics, target, actors, newState);
  			break;

  		case 81:
  			drawStage(graphics, target, actors, newState);
  			break;
  	}
  	// Cleared after any kind, including kinds with no case, so an unknown kind still counts as
  	// painted.
  	needsRedraw = false;
  }

  private void drawLabel(Graphics graphics)
  {
  	// Mode 3 toggles the palette on every redraw
  	if (params[4] == 3)
  	{
  		// Mode 3 flips params[5] between 0 and 1 on each call, so the palette alternates only
  		// while something keeps setting needsRedraw; any value above 0 counts as "on" and drops to
  		// 0.
  		params[5] = (params[5] > 0) ? 0 : 1;
  	}

  	sprite.palette = params[5];
  	GameScreen.drawTextSimple(graphics, sprite, params[3], params[4], posX, posY, 1);

  	// The dirty width is always 120 pixels regardless of the text, and the height is module 0's
  	// height, so longer or multi-line labels are only partly invalidated.
  	Game.invalidate(posX, posY, 120, sprite.moduleHeights[0]);
  }

  public static int interpolate(int i_0, int i_1, int i_2, int i_3, int i_4)
  {
      int i_5 = i_3 - i_1;
      int i_6 = i_2 - i_0;
      // A vertical line (equal x values) has no slope; the second y value is returned instead of
      // dividing by zero.
      if (i_6 == 0) return i_3;
      // Integer division truncates at each step, so the result can drift by one. With (0,0)-(10,5)
      // and x=4 the intercept is 0 and the result is 5*4/10 = 2.
      int i_7 = i_1 - i_5 * i_0 / i_6;
      return i_5 * i_4 / i_6 + i_7;
  }

  /** Inverse of interpolate(): given a point on the line through (x1,y1)-(x2,y2), return x for a given y. */
  public static int solveInterpolation(int x1, int y1, int x2, int y2, int y)
  {
    int dy = y2 - y1;
    int dx = x2 - x1;
    // Both a vertical and a horizontal line fall back to x2, since x cannot be solved for either.
    if (dx == 0) return x2;
    int b = y1 - (dy * x1) / dx;
    if (dy == 0) return x2;
    // With (0,0)-(10,5) and y=2 the intercept is 0 and the result is 2*10/5 = 4, matching
    // interpolate in reverse.
    return ((y - b) * dx) / dy;
  }

  /** Arc value: 4*h*(l*x - x*x) / (l*l) — parabola shape. */
  private static int arcValue(int l, int h, int x)
  {
    // l must not be 0. With l=10, h=8 and x=5 the result is 32*25/100 = 8, the peak; x=0 or x=l
    // gives 0. Large arguments can overflow int before the division.
    return ((4 * h) * (l * x - x * x)) / (l * l);
  }

  /**
   * Squared distance from point (i1,i2) to the line through (i3,i4)-(i5,i6).
   * Returns (d*d)/(k*k+m*m) where d = k*i1 + m*i2 + c for the implicit line equation.
   */
  private static int lineDistance(int i1, int i2, int i3, int i4, int i5, int i6)
  {
    int k;
    int m;
    int c;
    if (i3 == i5)
    {
      k = 1;
      m = 0;
      c = -i3;
    }
    else if (i4 == i6)
    {
      k = 0;
      m = 1;
      c = -i6;
    }
    else
    {
      // The slope is scaled by 100 and truncated so it stays in integer math, which makes the
      // result approximate. It is also negated, so the line reads as k*x + 100*y + c = 0.
      k = 100 * (i6 - i4) / (i3 - i5);
      m = 100;
      c = -(k * i3 + m * i4);
    }
    int d = k * i1 + m * i2 + c;
    // The result is squared, so it compares against a squared threshold. d*d overflows int once d
    // passes about 46340.
    return (d * d) / (k * k + m * m);
  }

  /** Squared Euclidean distance from point (ax,ay) to (bx,by). */
  private static int squaredDistance(int ax, int ay, int bx, int by)
  {
      int dx = ax - bx;
      int dy = ay - by;
      return dx * dx + dy * dy;
  }

  /** Returns true if the collision boxes of two actors overlap. Uses params[5..8] as (x,y,w,h). */
  private static boolean overlapsBox(Actor a, Actor b)
  {
    return rectsOverlap(a.posX + a.params[5], a.posY + a.params[6],
        a.params[7], a.params[8],
        b.posX + b.params[5], b.posY + b.params[6],
        b.params[7], b.params[8]);
  }

  /** Returns true if the frame bounding boxes of two actors overlap. */
  private static boolean overlapsPath(Actor a, Actor b)
  {
    int ax = frameCoord(a.sprite, a.action, a.frame2, a.posX, a.posY, 0);
    int ay = frameCoord(a.sprite, a.action, a.frame2, a.posX, a.posY, 2);
    int aw = frameCoord(a.sprite, a.action, a.frame2, a.posX, a.posY, 1) - ax;
    int ah = frameCoord(a.sprite, a.action, a.frame2, a.posX, a.posY, 3) - ay;
    int bx = frameCoord(b.sprite, b.action, b.frame2, b.posX, b.posY, 0);
    int by = frameCoord(b.sprite, b.action, b.frame2, b.posX, b.posY, 2);
    int bw = frameCoord(b.sprite, b.action, b.frame2, b.posX, b.posY, 1) - bx;
    int bh = frameCoord(b.sprite, b.action, b.frame2, b.posX, b.posY, 3) - by;
    return rectsOverlap(ax, ay, aw, ah, bx, by, bw, bh);
  }

  /** Returns true if two axis-aligned rectangles (x,y,w,h) overlap. */
  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // Edges that only touch count as overlapping, because the tests use >=.
    return y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2;
  }

  /**
   * Checks whether two actors' collision boxes overlap horizontally, using x in place of the
   * second actor's own x for one of its edges. Collision boxes use params[5] and params[7] as (x,w).
   */
  private static boolean overlapsInLane(Actor first, Actor second, int x)
  {
    int i_4;
    int i_5;
    int i_6;
    int i_7;
    // One edge of second's box is taken from x and the other from second.posX. This covers the
    // horizontal span between the old and new position, so a fast move cannot jump past first.
    if (second.posX >= x)
    {
      i_4 = x + second.params[5];
      i_5 = first.posX + first.params[5] + first.params[7];
      i_6 = second.posX + second.params[5] + second.params[7];
      i_7 = first.posX + first.params[5];
    }
    else
    {
      i_4 = first.posX + first.params[5];
      i_5 = x + second.params[5] + second.params[7];
      i_6 = first.posX + first.params[5] + first.params[7];
      i_7 = second.posX + second.params[5];
    }

    return i_4 <= i_5 && i_6 >= i_7;
  }

  /** Sets a clip rectangle using the frame's bounding box (from tile tables). */
  public static void setClipForFrame(Graphics graphics, Sprite sprite, int spriteId, int frame, int originX, int originY)
  {
    int offset = (sprite.animStart[spriteId] + frame) * 5;
    byte xOffset = sprite.frameData[offset + 2];
    byte yOffset = sprite.frameData[offset + 3];
    // Each frame record is 5 bytes: byte 0 is a module index (unsigned), and bytes 2 and 3 are
    // signed x and y offsets. Each module record is 4 bytes: x, y, then unsigned width and height.
    int dataIndex = (sprite.frameData[offset] & 255) << 2;
    int clipX = xOffset + sprite.moduleData[dataIndex + 0];
    int clipY = yOffset + sprite.moduleData[dataIndex + 1];
    int clipW = sprite.moduleData[dataIndex + 2] & 255;
    int clipH = sprite.moduleData[dataIndex + 3] & 255;
    graphics.setClip(originX + clipX, originY + clipY, clipW, clipH);
  }

  // Frame bounding-box edges: 0 = left, 1 = right, 2 = top, 3 = bottom
  private static int frameCoord(Sprite sprite, int spriteId, int frame, int originX, int originY, int component)
  {
    int offset = (sprite.animStart[spriteId] + frame) * 5;
    byte xOffset = sprite.frameData[offset + 2];
    byte yOffset = sprite.frameData[offset + 3];
    int dataIndex = (sprite.frameData[offset] & 255) << 2;
    int clipX = xOffset + sprite.moduleData[dataIndex + 0];
    int clipY = yOffset + sprite.moduleData[dataIndex + 1];
    int clipW = sprite.moduleData[dataIndex + 2] & 255;
    int clipH = sprite.moduleData[dataIndex + 3] & 255;

    switch (component)
    {
      case 0: return originX + clipX;
      case 1: return originX + clipX + clipW;
      case 2: return originY + clipY;
      case 3: return originY + clipY + clipH;
    }
    // Any component outside 0..3 returns 0 rather than an edge.
    return 0;
  }

  private static int frameWidth(Sprite sprite, int spriteId, int frame)
  {
    return frameCoord(sprite, spriteId, frame, 0, 0, 1) - frameCoord(sprite, spriteId, frame, 0, 0, 0);
  }

  public static int frameHeight(Sprite sprite, int spriteId, int frame)
  {
    return frameCoord(sprite, spriteId, frame, 0, 0, 3) - frameCoord(sprite, spriteId, frame, 0, 0, 2);
  }

  /**
   * Measures the current text (up to the first line break, unless the entry marker is -1) using
   * the sprite's glyph tables. Stores the widest line width in params[7], the smallest glyph top
   * offset in params[9] and the text height in params[8].
   */
  public final void layoutText()
  {
  	byte[] stringData = GameScreen.tileData[this.params[3]];
  	int marker = GameScreen.getTileEntry(this.params[3], this.params[4]);
  	int length = GameScreen.getTileSpan(this.params[3], this.params[4], marker);
  	int offset = marker;
  	int end = offset + length;
  	boolean lineBreak = false;
  	int curWidth = 0;  // Max line width
  	// Despite its name, this accumulates horizontal advance for the current line.
  	int currentY = 0;  // X advance accumulator
  	int charWidth = 0;
  	// 320 works as a starting minimum and assumes no glyph top offset reaches it. Empty text
  	// leaves params[9] at 320 and params[8] at -320.
  	int startY = 320; // min glyph top offset (starts high)
  	// Despite its name, this holds the maximum glyph bottom (top offset plus height).
  	int lineStartX = 0; // max glyph bottom
  	for (int i = offset; i < end && !lineBreak; i++)
  	{
  		int c = stringData[i] & 255;
  		if (c > 32)
  		{
  			// c comes from a byte masked with 255, so it can never exceed 'ÿ' (255). This branch
  			// never maps to 0.
  			int mapped = (c > 'ÿ') ? 0 : c;
  			c = mapped;
  			c = Sprite.index[c] & 255;
  		}
  		else
  		{
  			if (c == 32)
  			{
  				// Space character width = moduleWidths[0] + spacing
  				currentY += this.sprite.moduleWidths[0] & 255;
  				// fontData[1] acts as a spacing value, and the -1 is applied per character.
  				currentY += this.sprite.fontData[1] - 1;
  				continue;
  			}
  			else if (c == 10)
  			{
  				lineBreak = true;
  			}
  		}

  		if (lineBreak)
  		{
  			// With marker -1, line breaks reset the line width but measuring continues through all
  			// lines; otherwise measuring stops at the first break.
  			if (marker == -1)
  			{
  				lineBreak = false;
  			}
  			currentY = 0;
  		}
  		else
  		{
  			// Char advance = moduleWidths[module] - fontData[c*4+1] + fontData[1] - 1
  			int advIdx = this.sprite.fontData[c << 2] & 255;
  			currentY += (this.sprite.moduleWidths[advIdx] & 255)
  					- this.sprite.fontData[(c << 2) + 1]
  					+ this.sprite.fontData[1]
  					- 1;
  			int glyphWidth = this.sprite.moduleHeights[advIdx] & 255;
  			charWidth = this.sprite.fontData[(c << 2) + 2];
  			if (charWidth < startY)
  			{
  				startY = charWidth;
  			}

  			if (charWidth + glyphWidth > lineStartX)
  			{
  				lineStartX = charWidth + glyphWidth;
  			}

  			if (currentY > curWidth)
  			{
  				curWidth = currentY;
  			}
  		}
  	}

  	// Pad by +1 (curWidth + 1)
  	this.params[7] = curWidth - -1;
  	// This value and the height below depend on the glyph offsets in fontData, not on the line
  	// count.
  	this.params[9] = startY;  // min glyph top offset
  	this.params[8] = lineStartX - startY; // height
  }

  private static int totalLength(Sprite sprite, int spriteId)
  {
    int sum = 0;
    int numParts = sprite.frameCount(spriteId);

    // Sums the durations of every frame in the animation, giving its full length in ticks.
    for (int part = 0; part < numParts; part += 1)
    {
      sum += sprite.frameDuration(spriteId, part);
    }

    return sum;
  }

  /** Checks if the actor's frame bounding box overlaps the viewport (0,48,240,242). */
  public final boolean isOnScreen()
  {
    // The same frame lookup as frameCoord, using action as the animation and frame2 as the frame
    // inside it.
    int clipStart = (sprite.animStart[action] + frame2) * 5;
    byte xOffset = sprite.frameData[clipStart + 2];
    byte yOffset = sprite.frameData[clipStart + 3];
    int clipData = (sprite.frameData[clipStart] & 255) << 2;
    int clipX = xOffset + sprite.moduleData[clipData + 0];
    int clipY = yOffset + sprite.moduleData[clipData + 1];
    int clipW = sprite.moduleData[clipData + 2] & 255;
    int clipH = sprite.moduleData[clipData + 3] & 255;

    // The viewport starts 48 pixels down and is 240x242, so it spans y 48..290. Touching an edge
    // still counts as visible.
    return rectsOverlap(posX + clipX, posY + clipY, clipW, clipH, 0, 48, 240, 242);
  }

  /** Checks if the actor's bounding box is visible in the viewport (0,48,240,242), using 'frame'. */
  public final boolean isVisibleAt()
  {
    // Here frame indexes moduleData directly, as a module with no frame offset, unlike isOnScreen.
    int clipStart = frame << 2;
    byte xOffset = sprite.moduleData[clipStart + 0];
    byte yOffset = sprite.moduleData[clipStart + 1];
    int clipW = sprite.moduleData[clipStart + 2] & 255;
    int clipH = sprite.moduleData[clipStart + 3] & 255;

    return rectsOverlap(posX + xOffset, posY + yOffset, clipW, clipH, 0, 48, 240, 242);
  }
}
