import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas drawing: board cells, banner, markers, aiming arc and elapsed time.

public final class GameCanvas2 {

	/**
	 * Positions and angles here are fixed point with 10 fractional bits; every ">> 10" turns one
	 * into whole pixels or degrees, so 5 << 10 means 5.
	 */
	private static final int maxLevel;
	private static final int BORDER_MARGIN;
	private static final int CELL_PADDING;
	private static final int HUD_HEIGHT;
	private int[] itemTypes;
	private int itemCount;
	private int[] itemXPositions; 
	private int[] itemYPositions; 
	private static Image spriteImage;
	private int spriteWidth;
	private int spriteHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static int shadowOffsetY;
	private static int shadowOffsetX;
	private static int screenWidth;
	private static int screenHeight;
	private static int markerFixed;
	private static int boardWidth;
	private static int imageHeightSmall;
	private static int smallBandSize;
	private static int boardPixelHeight;
	private int offsetX = 0;
	private int posY = 0;
	private int boxWidth;
	private int panelHalfFixed;
	private int bandSize;
	private int spriteCount;
	private int launchCount;
	private int[] carX;
	private int[] carY;
	private boolean[] carFinished;
	private int[] itemModes;
	private Image[] tileImages;
	private Image backgroundImage;
	private static int padding;
	private int frameCounter;
	protected Command backCommand;
	private int bottomPadding;
	private int soundCount;
	private int musicState;
	private int fadeTicks;
	private int fadeLevel;
	private int balance;
	private static int gridOffsetX;
	private static int offsetY;
	private int tileHeight;
	private Image overlayImage;
	private int boardColumns;
	private int boardRows;
	private int[] trackTypes;
	private int[] delays;
	private int lineHeight;
	private int[] obstacleX;
	private int[] obstacleY; 
	private int obstacleCount;
	private int angle; 
	private static final int arcRange; 
	private int jumpStep;
	private boolean bannerBelow;
	private boolean isJumping;
	private static int startCellColor;
	private static int finishCellColor;
	protected static boolean soundEnabled;
	private static int colorEdge;
	private int savedClipX;
	private int savedClipY;
	private int savedClipWidth;
	private int savedClipHeight;
	private Image[] blankCellImages;

	/**
	 * Draws one board cell at (cx, cy) of cellWidth by cellHeight; cell types 1 to 6 and 8 get a
	 * bevelled block, type 7 gets stripes, any other type draws nothing.
	 */
	private void drawBeveledBar(final Graphics g, final int cx, final int cy, final int cellType, int row, final boolean showLeadImage,final int skyStye) {
		int highlightColor;
		int edgeColor;
		int blankColor;
		int bgColor;
		boolean widenShadowX = false;
		boolean widenShadowY = false;
		// A shadow thinner than half the cell gets one extra pixel so the drop shadow still
		// reaches the neighbouring cell edge.
		if ((shadowOffsetX << 1) < cellWidth) {
			widenShadowX = true;
		}
		if ((shadowOffsetY << 1) < cellHeight) {
			widenShadowY = true;
		}
		// Rows past the end of delays reuse the last entry, so delays must hold at least one
		// element.
		if (row >= delays.length) {
			row = delays.length - 1;
		}
		final int width = cx + cellWidth;
		final int height = cy + cellHeight; 
		switch (cellType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
		   // full colors shaded block with depth cue
		   highlightColor = cellColor(cellType, 1);
		   bgColor = cellColor(cellType, 0);
		   edgeColor = cellColor(cellType, 3);
		   blankColor = cellColor(cellType, 4);
		   int foregroundColor = cellColor(cellType, 2);
		   
		   // skyStye 1 to 5 turn chosen shades white; 0 or any other value keeps the palette from
		   // cellColor.
		   if (skyStye==1) {
				  highlightColor = 0xFFFFFF;
				  bgColor = 0xFFFFFF;
		    }
		   
		   
		   else if (skyStye==2) {
				  highlightColor = 0xFFFFFF;
				  bgColor = 0xFFFFFF;
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (skyStye==3) {
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (skyStye==4) {
				  edgeColor = 0xFFFFFF;
				  blankColor = 0xFFFFFF;
				  foregroundColor = 0xFFFFFF;
		    }	
		   
		   else if (skyStye==5) {
				  edgeColor = 0xFFFFFF;
				  blankColor = 0xFFFFFF;
		    }	

		   

		   g.setColor(bgColor);
		   g.fillRect(cx, cy, cellWidth, cellHeight);
		   g.setColor(blankColor);
		   g.fillRect(width - shadowOffsetX, cy, shadowOffsetX, cellHeight);
		   // delays[row] is the bevel depth; trackTypes needs at least that many entries, each the
		   // inset of one bevel line.
		   final int stripeCount = delays[row];
		   final int lastBottomY = height - 1;
		   for (int i = 0; i < stripeCount; i++) {
		      final int inset = trackTypes[i];
		      g.setColor(highlightColor);
		      g.drawLine(cx + inset, cy + i, width - inset - 1, cy + i);
		      g.setColor(edgeColor);
		      g.drawLine(cx + inset, lastBottomY - (i + 1), width - inset - 1, lastBottomY - (i + 1));
		   }

		   // The face is filled inside the innermost bevel line; with no bevel the whole cell
		   // becomes the face.
		   if (stripeCount > 0) {
			  final int last = trackTypes[stripeCount - 1];
		      g.setColor(foregroundColor);
		      g.fillRect(cx + last, cy + last, cellWidth - (last << 1) - 1, cellHeight - (stripeCount << 1) - 1);
		   }
		   else {
		      g.setColor(foregroundColor);
		      g.fillRect(cx, cy, cellWidth, cellHeight);
		   }

		   g.setColor(0x00000000);
		   g.drawLine(cx, height - 1, width - 1, height - 1);
		   g.drawLine(width - 1, cy, width - 1, height - 1);
		   // The drop shadow sits to the right of and below the cell, so the cell to the right or
		   // below must be drawn first or it will cover the shadow.
		   if (showLeadImage) {
		      g.setColor(colorEdge);
		      g.fillRect(width, height - shadowOffsetY, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY);
		      g.fillRect(width, height, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY + (widenShadowY ? 1 : 0));
		      g.fillRect(width - shadowOffsetX, height, shadowOffsetX, shadowOffsetY + (widenShadowY ? 1 : 0));
		   }
		   return;
			case 7:
		   // horizontal stripe pattern on white background
		   g.setColor(0x00FFFFFF);
		   g.fillRect(cx, cy, cellWidth, cellHeight);
		   // skyStye sets where the stripes begin: step 3 puts the first line 1 pixel into the
		   // cell, then one line every 5 pixels.
		   final int step = 5 - skyStye;
		   g.setColor(0x00000000);
		   for (int hy = cy + step - 2; hy < height; hy += 5) {
		      // A line on the top edge (hy equal to cy) is skipped.
		      if (hy > cy) {
		         g.drawLine(cx, hy, width - 1, hy);
		      }
		   }

		   g.setColor(0x00000000);
		   g.drawLine(cx, height - 1, width - 1, height - 1);
		   g.drawLine(width - 1, cy, width - 1, height - 1);
		   if (showLeadImage) {
		      g.setColor(colorEdge);
		      g.fillRect(width, height - shadowOffsetY, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY);
		      g.fillRect(width, height, shadowOffsetX + (widenShadowX ? 1 : 0), shadowOffsetY + (widenShadowY ? 1 : 0));
		      g.fillRect(width - shadowOffsetX, height, shadowOffsetX, shadowOffsetY + (widenShadowY ? 1 : 0));
		   }
		   default:
		   return;
		}
	}

	/**
	 * Holds only one saved clip, so save and restore calls must not be nested.
	 */
	private void saveClip(final Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}

	private void restoreClip(final Graphics g) {
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	private void drawBanner(final Graphics g, int x, int y) {
		saveClip(g);
		// Clips to a boxWidth by bandSize window; when bannerBelow is set the image is moved up by
		// bandSize, so its lower band shows through the window.
		g.setClip(x, y, boxWidth, bandSize);
		if (bannerBelow) {
			y -= bandSize;
		}
		g.drawImage(backgroundImage, x, y, 20);
		restoreClip(g);
		if (isJumping) {
			g.setColor(0x00CCCCCC);
			g.fillRect(x - boardColumns, y - shadowOffsetY, boardColumns << 1, cellHeight << 1);
			g.fillRect(x - boardColumns + boxWidth - 1, y - shadowOffsetY, boardColumns << 1, cellHeight << 1);
		}
	}

	private void drawMarker(final Graphics g, int x, int y, final boolean isFixedPoint, final int direction) {
		if (isFixedPoint) {
			// The direction is a fixed point factor: with 1 << 10 the marker sits a full
			// panelHalfFixed right of the panel centre, with 0 on the centre.
			final int px = offsetX + panelHalfFixed + ((panelHalfFixed * direction) >> 10);
			int halfW = smallBandSize;
			x = (px >> 10) - halfW;
			y = (posY >> 10) - imageHeightSmall;
		}
		// Markers with a y outside soundCount to musicState are skipped.
		if ((y < soundCount) || (y > musicState)) {
			return;
		}
		// jumpStep chooses the image; any value other than 1, 2 or 500 draws no marker.
		switch (jumpStep) {
			case 1:
		   g.drawImage(blankCellImages[0], x, y, 20);
		   break;
			case 2:
		   g.drawImage(blankCellImages[1], x, y, 20);
		   break;
			case 500:
		   g.drawImage(blankCellImages[2], x, y, 20);
		   break;
			}
	}

	/**
	 * Draw order counts: tiles, obstacles, items, aiming arc, markers, banner, then the overlay on
	 * top after the translation is cleared.
	 */
	private void paintScene(final Graphics g) {
		int x;
		int y;
		int item;
		updateCells(false);

		g.setClip(0, 0, screenWidth, screenHeight);
		int row = fadeTicks;
		// Only tile rows fadeTicks to fadeLevel are drawn; tileImages must reach fadeLevel.
		for (; row <= fadeLevel; row++) {
			g.drawImage(tileImages[row], 0, offsetY + row * tileHeight, 20);
		}

		// Everything up to resetGraphics is drawn in board coordinates moved by gridOffsetX and
		// offsetY.
		g.translate(gridOffsetX, offsetY);
		item = obstacleCount - 1;
		for (; item >= 0; item--) {
			x = obstacleX[item] >> 10; 
			y = obstacleY[item] >> 10; 
			g.setColor(0xFFFFFF);
			g.fillRect(x, y, boardColumns, boardRows);
		}

		item = itemCount - 1;
		for (; item >= 0; item--) {
			final int type = itemTypes[item];
			x = itemXPositions[item] >> 10;
			y = itemYPositions[item] >> 10;
			saveClip(g);
			g.setClip(x, y, spriteWidth, spriteHeight);
			// The sprite sheet holds one column per item type and two rows for a two frame
			// animation chosen by frameCounter parity.
			g.drawImage(spriteImage, x - (type * spriteWidth), y - (spriteHeight * (frameCounter % 2)), 20);
			restoreClip(g);
		}

		if (launchCount > 0) {
			// Aiming arc, kept inside the allowed angle range.
			int a = angle;
			final int minA = (90 << 10) - (arcRange / 2);
			final int maxA = (90 << 10) + (arcRange / 2);
			// Arc half width is launchCount times 2 degrees in fixed point, e.g. launchCount 6
			// gives hw = 6 << 10, a 12 degree arc.
			int hw = ((launchCount / 2) << 10) << 2;
			hw = hw / 2; // half width in angle units
			// The arc centre is moved so both ends stay inside 90 degrees plus or minus arcRange /
			// 2.
			if (a + hw > maxA) {
				a = maxA - hw;
			} else if (a - hw < minA) {
				a = minA + hw;
			}
			final int arcRay = cellHeight << 2;
			// One extra degree on each side keeps narrow arcs visible, so 6 degrees half width
			// draws 14 degrees.
			final int startDeg = (a >> 10) - (hw >> 10) - 1;
			final int endDeg = (2 * (hw >> 10)) + 2;
			g.setColor(0xFF0000);
			g.fillArc(((offsetX + panelHalfFixed) >> 10) - arcRay, ((posY - (markerFixed / 2)) >> 10) - arcRay, arcRay << 1, arcRay << 1, startDeg, endDeg);
		}

		g.setColor(0xFF0000);
		item = spriteCount - 1;
		for (; item >= 0; item--) {
			drawMarker(g, carX[item] >> 10, carY[item] >> 10, carFinished[item], itemModes[item]);
		}

		g.setColor(0xFFFFFF);
		// If the banner would cross the bottom of the screen only its outline is pinned to the
		// bottom edge, and the image is drawn only while its top is on screen.
		if ((screenHeight - offsetY) < (y = (posY >> 10)) + bandSize) {
			g.drawRect(offsetX >> 10, screenHeight - bandSize - offsetY, boxWidth, bandSize);
			if (y < (screenHeight - offsetY)) {
				drawBanner(g, offsetX >> 10, posY >> 10);
			}
		} else {
			drawBanner(g, offsetX >> 10, posY >> 10);
			if (launchCount > 0) {
				drawMarker(g, (offsetX + panelHalfFixed - boardWidth) >> 10, (posY - markerFixed) >> 10, false, 0);
			}

			if ((screenHeight - offsetY) > y + bandSize) {
				g.setColor(0xFF00);
				g.setColor(0xFF0000 | startCellColor);
				// Fills from under the banner down to boardPixelHeight across the full screen
				// width; the x of -gridOffsetX undoes the translation.
				g.fillRect(-gridOffsetX, (posY >> 10) + bandSize, screenWidth, boardPixelHeight - ((posY >> 10) + bandSize));
			}
		}

		resetGraphics(g);

		// With a positive balance the overlay is drawn at the screen origin and the offset step
		// below is skipped.
		if (balance > 0) {
			g.drawImage(overlayImage, 0, 0, 20);
			return;
		}
		if (offsetY >= 0) {
			g.drawImage(overlayImage, 0, offsetY - bottomPadding, 20);
			g.setColor(0xFF00FF);
		}
	}

	private void drawArcIndicator(final Graphics g, final int centerX, final int centerY, final boolean isStartArc, final boolean outlineOnly) {
		final int arcWidth = lineHeight;
		final int arcHeight = lineHeight;
		int fillColor = 0;
		int outlineColor = 0;
		final int ARC_SPAN = 60;

		int startAngle;
		if (isStartArc) {
			fillColor = startCellColor;
			outlineColor = startCellColor;
			startAngle = 330;
		} else {
			fillColor = finishCellColor;
			outlineColor = finishCellColor;
			startAngle = 150;
		}

		final int arcX = centerX - (arcWidth / 2);
		final int arcY = centerY - (arcHeight / 2);
		if (outlineOnly) {
			g.setColor(outlineColor);
			g.drawArc(arcX, arcY, arcWidth, arcHeight, startAngle, ARC_SPAN);
			return;
		}
		g.setColor(fillColor);
		g.fillArc(arcX, arcY, arcWidth, arcHeight, startAngle, ARC_SPAN);
	}

	/**
	 * Splits millis into days, hours, minutes and seconds, e.g. 90061000 ms gives 1 day, 01:01:01;
	 * returns the pixel width drawn.
	 */
	private int drawElapsedTime(final long millis, final int x, final int baseY, final Graphics g) {
		long totalSeconds;
		totalSeconds = millis / 1000;
		long minutes;
		totalSeconds = minutes = totalSeconds;
		long hours;
		minutes = hours = minutes / 60;
		long days;
		hours = days = hours / 60;
		days = days / 24;
		final int totalSeconds2 = (int) (totalSeconds % 60);
		final int totalMinutes = (int) (minutes % 60);
		final int totalHours = (int) (hours % 24);

		minutes = x;
		// Days are drawn with up to 4 digits and are not wrapped; hours, minutes and seconds are
		// drawn with 2 digits each.
		minutes += drawNumber(g, (int) minutes, baseY, days, 4, false, false, false);
		final int timeX = (int) minutes;
		// Each number is followed by a unit glyph from drawChars and then padding pixels before
		// the next field.
		minutes += drawChars(g, 87, timeX, baseY, 20); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, totalHours, 2, false, true, true);
		minutes += drawChars(g, 88, (int) minutes, baseY, 20); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, totalMinutes, 2, false, true, true);
		minutes += drawChars(g, 89, (int) minutes, baseY, 20); 
		minutes += padding;
		minutes += drawNumber(g, (int) minutes, baseY, totalSeconds2, 2, false, true, true);
		minutes += drawChars(g, 90,(int) minutes, baseY, 20); 

		return (int) (minutes - x);
	}

	/**
	 * Undoes any translation and resets the clip to the full screen, so the next call draws in
	 * screen coordinates.
	 */
	private static void resetGraphics(final Graphics g) {
		g.translate(g.getTranslateX() * -1, g.getTranslateY() * -1);
		g.setClip(0, 0, screenWidth, screenHeight); 
	}

}
