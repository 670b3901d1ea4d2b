import javax.microedition.lcdui.Graphics;

public final class Actor {

	public Sprite sprite;
	public int[] params;
	public int action, baseAction, frame;
	public int posX, posY, homeX, homeY;
	public int frame2, active;
	public boolean needsRedraw;

	private final void startLevel(Actor roads, Actor[] player) {
		final int numberOfLevels = params[0];
		int levelIndex = 1;

		// Step over the entries of the earlier levels to reach this level's entry
		for (int i = 0; i != numberOfLevels; i++) {
			// Each level entry occupies its own slot plus params[2] foe slots after it, so the
			// walk adds params[2] + 1 per earlier level. With params[0] = 0 the loop is skipped
			// and the first entry at index 1 is used.
			levelIndex += player[levelIndex].params[2] + 1;
		}

		params[1] = levelIndex;
		params[6] = 0;

		// params[2] holds the entry's slot count minus one; startLevel's foe loop and the later
		// loops bounded by params[1] + 2 + params[2] all depend on this count.
		params[2] = player[levelIndex].params[2] - 1;
		Game.placeSprite(player[levelIndex].params[1],
				player[levelIndex].posX, player[levelIndex].posY,
				1, params[0]);
		Game.focusOn(roads);

		Game.focusOn(player[0]);

		// The slot right after the level entry is the one attached to roads; foes start at
		// params[1] + 2, so this offset must match the foe loops.
		Game.focusOn(player[params[1] + 1]);
		player[params[1] + 1].attachTo(roads);

		final int numberOfFoes = params[2];
		for (int i = params[1] + 2; i < params[1] + 2 + numberOfFoes; i++) {
			Game.focusOn(player[i]);
			player[i].setState(3);
		}

		roads.posY = 290;
		params[8] = 0;
		params[7] = roads.posX;

		final int deltaY = 48 - Game.scrollY;
		// The starting scroll distance to 48 is divided by params[5], so params[5] must be nonzero
		// here.
		Game.scrollTo(deltaY / params[5], true);

	}

	private final void moveCharacters(Actor roads, Actor[] player) {
		int xTarget = roads.posX;
		int yTarget = roads.posY;
		// The line roads may rise to: its home y measured from the current scroll offset.
		int movement = roads.homeY - Game.scrollY;
		int dy = 0;
		boolean playerMoving = false;

		if (roads.action == roads.baseAction + 3) {
			if (roads.active == 0) {
				roads.setCell(roads.baseAction + 4);
				roads.setState(3);
				endTurn(roads, false);
				params[8] = -1;
			} else {
				dy = 5;
				Game.scrollBy(0, dy, false);
				yTarget -= dy;
				player[0].setPosition(player[0].posX, player[0].posY - dy);
			}
			playerMoving = true;
		} else {
			// While roads is below its line it climbs by params[5] per tick and is clamped at the
			// line. After that the view scrolls down to 48 instead, and only then does roads climb
			// freely toward this actor's y.
			if (roads.posY > movement) {
				yTarget += params[5];
				if (yTarget < movement) {
					yTarget = movement;
				}
			} else if (Game.scrollY > 48) {
				dy = params[5];
				Game.scrollBy(0, dy, false);
				// Scrolling by params[5] can overshoot 48; the absolute scroll snaps it back so
				// the view never rests above 48.
				if (Game.scrollY < 48) {
					Game.scrollBy(0, 48, true);
				}
				player[0].setPosition(player[0].posX, player[0].posY - dy);
			} else {
				yTarget += params[5];
				if (roads.posY <= this.posY) {

					roads.setData(9, 2);

					if (params[6] > 1) {
						Game.cursorPos = 3;
					} else {
						// params[6] counts foes caught this level, which sets cursorPos here.
						// Example: 0 caught gives 1, 1 gives 2, and 2 or more gives 3.
						Game.cursorPos = 1 + params[6];
					}

					player[0].setCell(player[0].baseAction + 2);
					player[0].setState(3);

					endTurn(roads, true);
				}
			}

			if ((GameScreen.keysHeld & 0x1000) != 0
					|| (GameScreen.keysHeld & 0x10) != 0) {
				xTarget -= 8;
				final int left = frameCoord(roads.sprite, roads.action, roads.frame,
						xTarget, roads.posY, 0);
				if (left < 0) {
					// Mirror of the left clamp: right is the frame's right edge at the proposed x,
					// so shifting by (right - 240) keeps the frame inside the 240-wide screen.
					// Example: right 250 at xTarget 200 gives 190.
					xTarget = 0 + (xTarget - left);
				}
			} else if ((GameScreen.keysHeld & 0x2000) != 0
					|| (GameScreen.keysHeld & 0x40) != 0) {
				xTarget += 8;
				final int right = frameCoord(roads.sprite, roads.action, roads.frame,
						xTarget, roads.posY, 1);
				if (right > 240) {
					xTarget = 240 - (right - xTarget);
				}
			}
		}

		roads.animate();
		roads.setPosition(xTarget, yTarget);

		if (!playerMoving) {
			if (player[params[1] + 1].pushBy(roads, dy)) {
				roads.setCell(roads.baseAction + 1);
				roads.setState(1);
			} else if (roads.active == 0) {
				roads.setCell(roads.baseAction);
				roads.setState(3);
			}
		}

		int foeStart = params[1] + 2;
		// Only the first params[2] - params[3] foes chase and can hit roads; the remaining
		// params[3] slots can only be picked up, which raises params[6].
		int canMove = params[2] - params[3]; // Can move
		for (int foeLoop = foeStart; foeLoop < foeStart + params[2]; foeLoop++) {
			// Moving foes drift toward the remembered x of roads
			xTarget = player[foeLoop].posX;
			if (!playerMoving) {
				if (params[4] > 0 && roads.posY - player[foeLoop].posY < 242) {
					if (foeLoop - foeStart < canMove) {
						if (xTarget > params[7]) {
							xTarget -= params[4];
						} else {
							xTarget += params[4];
						}
					}
				}
				// params[8] counts ticks, so the x the foes chase is refreshed every fifth tick
				// and they lag behind roads.
				if (params[8] % 5 == 0) {
					params[7] = roads.posX;
				}
			}
			player[foeLoop].animate();
			player[foeLoop].setPosition(xTarget,
					player[foeLoop].posY - dy);

			if (playerMoving) {
				continue;
			}

			boolean collision = collides(roads, player[foeLoop]);
			if (foeLoop - foeStart < canMove) {
				if (collision) {
					roads.setCell(roads.baseAction + 3);
					roads.setState(1);
					player[foeLoop].setCell(player[foeLoop].baseAction + 1);
					player[foeLoop].setState(1);
				}
			} else if (collision && player[foeLoop].params[9] > 0) {
				params[6]++;
				// Clearing params[9] keeps the same foe from being counted again on later ticks.
				player[foeLoop].params[9] = 0;
				player[foeLoop].finishState();
			}
		}
		params[8]++;
	}

	private static void animateAll(Actor[] player) {
		for (int i = 0; i < player.length; i++) {
			player[i].animate();
		}
		Game.redraw();
	}

	private final void gatherFoes(Actor roads, Actor[] player) {
		final int foeStart = params[1] + 2;
		final int foeEnd = foeStart + (params[2] - params[3]);
		// params[8] == 0 means the gather has not started. Placement then sets it to 6, and the
		// else branch counts it down to 1, dividing the remaining distance by the steps still
		// left.
		if (params[8] == 0) {
			int visible = 0;
			for (int i = foeStart; i < foeEnd; i++) {
				if (player[i].action == player[i].baseAction && player[i].isOnScreen()) {
					visible++;
				}
			}
			// Bring hidden foes in until four are shown, one per screen edge
			int i = foeStart;
			// This loop keeps going until four foes are visible. If too few hidden foes remain, i
			// runs past foeEnd.
			while (visible < 4) {
				if (player[i].action == player[i].baseAction && !player[i].isOnScreen()) {
					visible++;
					final int w = frameWidth(player[i].sprite, player[i].action, player[i].frame);
					final int h = frameHeight(player[i].sprite, player[i].action, player[i].frame);
					int x;
					int y;
					switch (visible) {
						case 1:
							// Edge by count: 1 top, 2 right, 3 bottom, default left. Positions are
							// random along the edge and kept inside 240 x 242 from y 48. The
							// random modulus needs w < 240 and h < 242.
							x = 0 + GameScreen.nextRandom() % (240 - w);
							y = 48 - (h >> 1);
							break;
						case 2:
							x = 240 - w;
							y = 48 + GameScreen.nextRandom() % (242 - h);
							break;
						case 3:
							x = 0 + GameScreen.nextRandom() % (240 - w);
							y = 290 - (h >> 1);
							break;
						default:
							x = 0;
							y = 48 + GameScreen.nextRandom() % (242 - h);
							break;
					}
					player[i].setPosition(x, y);
				}
				i++;
			}
			Game.urls[Game.row][3][0].setPosition(roads.posX, roads.posY);
			Game.redraw();
			params[8] = 6;
		} else if (params[8] > 1) {
			// Move each shown foe a step closer to roads
			for (int i = foeStart; i < foeEnd; i++) {
				if (player[i].action == player[i].baseAction && player[i].isOnScreen()) {
					// Integer division truncates, so after the last step a small remainder of the
					// distance may be left. When stepY is 0 the x is stepped directly, because the
					// line solver has no vertical change to work with.
					final int stepY = (roads.posY - player[i].posY) / params[8];
					int x;
					if (stepY == 0) {
						x = player[i].posX + (roads.posX - player[i].posX) / params[8];
					} else {
						x = solveInterpolation(player[i].posX, player[i].posY,
								roads.posX, roads.posY, player[i].posY + stepY);
					}
					player[i].flush();
					player[i].setPosition(x, player[i].posY + stepY);
				}
			}
			params[8]--;
		}
		if (Game.urls[Game.row][3][0].action == Game.urls[Game.row][3][0].baseAction
				&& Game.urls[Game.row][3][0].isAtLastFrame()) {
			Game.urls[Game.row][3][0].setCell(Game.urls[Game.row][3][0].baseAction + 1);
			Game.urls[Game.row][3][0].setState(3);
		}
		for (int i = foeStart; i < foeEnd + params[3]; i++) {
			player[i].animate();
		}
	}

	private final void drawChase(Graphics g, Actor roads, Actor[] player, int mode) {
		if (mode == 1) {
			Game.drawScreen(g);
			return;
		}
		if (mode != 2 || Game.cursorPos == 0) {
			roads.needsRedraw = true;
			roads.drawSprite(g);
		}
		if (player[0].isOnScreen()) {
			player[0].needsRedraw = true;
			player[0].drawSprite(g);
		}
		final int last = params[1] + 2 + params[2] - 1;
		// Foes are drawn back to front. Only the chasing ones, those above last - params[3], are
		// forced to redraw.
		for (int i = last; i >= params[1] + 2; i--) {
			if (player[i].isOnScreen()) {
				if (i <= last - params[3]) {
					player[i].needsRedraw = true;
				}
				player[i].drawSprite(g);
			}
		}
	}

	private final void startSequence(Actor roads, Actor[] player) {
		params[9] = 0;
		// Sequence actors are laid out in blocks of params[5] per row. The index formula must stay
		// the same as the one in updateSequence.
		final int first = 1 + params[5] * (params[1] + (params[0] - 2));
		player[first].setState(1);
		player[first].sprite.counter = 0;
		if (params[3] == 0) {
			for (int i = 1; i < params[0] - 1; i++) {
				player[first + i].setState(1);
			}
		}
		final int x = player[first + params[3]].posX;
		final int last = first + params[3] + params[2] - 1;
		roads.setPosition(x, params[4] + frameCoord(player[last].sprite, player[last].action,
				player[last].frame, player[last].posX, player[last].posY, 3));
		params[6] = GameScreen.nextRandom() % 2;
		player[0].setCell(params[6]);
		player[0].posY = 242;
		Game.scrollTo(params[8], false);
	}

	private final void updateSequence(Actor roads, Actor[] player) {
		final int first = 1 + params[5] * (params[1] + (params[0] - 2));
		int current = first + params[9];
		// Once past step params[3], params[0] - 2 extra actors lie between steps and are skipped.
		// At step params[3] those extras run together with it.
		if (params[9] > params[3]) {
			current += params[0] - 2;
		}
		if (player[current].isAtLastFrame()) {
			if (params[9] + 1 < params[1]) {
				if (params[9] == params[3]) {
					current += params[0] - 2;
					roads.setCell(roads.baseAction + 3);
					roads.setState(1);
				}
				params[9]++;
				player[current + 1].setState(1);
				if (params[3] == params[9]) {
					for (int i = 1; i < params[0] - 1; i++) {
						player[current + 1 + i].setState(1);
					}
				}
			} else {
				needsRedraw = true;
				drawSequence(Game.graphics, roads, player, 1);
				roads.setCell(roads.baseAction + 4);
				roads.setState(3);
				player[0].setState(3);
				Game.setPhase(0);
				params[9] = 0;
			}
		} else {
			player[current].animate();
			if (params[3] == params[9]) {
				for (int i = 1; i < params[0] - 1; i++) {
					player[current + i].animate();
				}
			}
		}
		if (roads.active == 0) {
			roads.needsRedraw = true;
		}
	}

	private final void updateRace(Actor player, Actor[] enemy) {
		player.animate();

		enemy[2].animate();
		enemy[3].animate();
		enemy[0].animate();
		enemy[1].animate();

		if (GameScreen.keysPressed != 0 && player.params[9] != 1) {
			player.setCell(player.baseAction + 3);
			player.setState(2);

			player.setData(9, 1);

			enemy[2].action = 6;

			// Rate the timing by how far across the screen enemy 0 has come
			if (params[13] == params[12] && enemy[0].posX <= 240
					&& enemy[0].posX >= -(frameWidth(enemy[0].sprite, enemy[0].action, enemy[0].frame))) {
				int distanceA = 100 * (240 - (enemy[0].posX
						+ (frameWidth(enemy[0].sprite, enemy[0].action, enemy[0].frame) >> 1))) / 240;
				if (params[11] < 0) {
					distanceA = 100 - distanceA;
				}
				if (distanceA < 45) {
					Game.cursorPos = 3;
				} else if (distanceA < 75) {
					Game.cursorPos = 2;
				} else {
					Game.cursorPos = 1;
				}
			} else {
				Game.cursorPos = 0;
			}

			if (enemy[0].isOnScreen()) {
				final int fA = frameWidth(enemy[1].sprite, enemy[1].action, enemy[1].frame);
				final int f0 = frameWidth(enemy[0].sprite, enemy[0].action, enemy[0].frame);
				if (params[11] < 0) {
					if (enemy[0].posX > 43) {
						params[11] = 1;
						if (enemy[0].posX > 240 - f0) {
							enemy[0].posX = 240 - f0;
						}
						if (enemy[0].posX < 0) {
							enemy[0].posX = 0;
						}
						enemy[0].action = 5;
						enemy[1].posX = enemy[0].posX + (32 - fA >> 1);
					} else {
						enemy[0].action = 4;
					}
				} else if (params[11] > 0) {
					if (enemy[0].posX < 43) {
						params[11] = -1;
						enemy[0].action = 4;
						if (enemy[0].posX > 240 - f0) {
							enemy[0].posX = 240 - f0;
						}
						if (enemy[0].posX < 0) {
							enemy[0].posX = 0;
						}
						enemy[1].posX = enemy[0].posX + 20 + (32 - fA >> 1);
					} else {
						enemy[0].action = 5;
					}
				}
			}

			int f0 = frameWidth(enemy[1].sprite, enemy[1].action, enemy[1].frame);

			if (Game.cursorPos == 0) {
				final int targetWidth = frameWidth(enemy[1].sprite, enemy[0].action, enemy[0].frame);
				Game.urls[Game.row][3][0].posX = (enemy[0].posX);
				if (params[11] > 0) {
					Game.urls[Game.row][3][0].posX += (targetWidth);
				} else if (params[11] < 0) {
					Game.urls[Game.row][3][0].posX += (targetWidth);
				}
				Game.urls[Game.row][3][0].posY = 230;
				if (params[11] > 0) {
					enemy[0].action = 11;
					enemy[1].posX = (enemy[0].posX + 5 + (32 - f0 >> 1));
				} else if (params[11] < 0) {
					enemy[0].action = 10;
					enemy[1].posX = (enemy[0].posX + 20 + (32 - f0 >> 1));
				}
				// Setting params[4] to 1000 starts the miss flicker. It runs until params[4]
				// reaches 1024 and then ends the turn.
				params[4] = (1000);
			} else {
				if (params[11] > 0) {
					enemy[0].setCell(1);
				} else if (params[11] < 0) {
					enemy[0].setCell(0);
				}
				enemy[1].finishState();
				enemy[3].posX = (enemy[0].posX);
				f0 = (frameHeight(enemy[3].sprite, enemy[3].action, enemy[3].frame));
				enemy[3].posY = (Game.menuRows[Game.row][1].posY - f0);
				enemy[2].finishState();
			}
			enemy[0].setState(3);
			params[17] = (enemy[3].posX);
			params[18] = (enemy[3].posY);
		} else {
			if (params[4] == 1) {
				enemy[2].setState(3);
				enemy[3].setState(3);
			}

			if (player.params[9] == 1
					&& (enemy[0].isOnScreen()
							|| enemy[1].isOnScreen())) {
				if (Game.cursorPos != 0) {
					int dy = 0;
					final int deltaY = enemy[3].posY;
					// Move enemy 3 up along a line toward its end point
					if (deltaY > player.posY + 20) {
						enemy[3].posY -= 7;
						dy = solveInterpolation(params[17], params[18],
								115 - (frameWidth(enemy[3].sprite, enemy[3].action, enemy[3].frame)),
								(player.posY + 20), enemy[3].posY);
						enemy[3].posX = dy;
						if (enemy[3].posY < player.posY + 20) {
							enemy[3].posY = (player.posY + 20);
							enemy[3].posX = 115 - (frameWidth(enemy[3].sprite, enemy[3].action, enemy[3].frame));
						}
					} else {
						enemy[3].needsRedraw = true;
						endTurn(player, true);
					}
				} else if (params[4] < 1024) {
					// Flicker between two frames
					if (params[4] % 6 < 2) {
						enemy[3].needsRedraw = false;
						enemy[2].needsRedraw = false;
						enemy[1].needsRedraw = false;
						if (params[11] < 0) {
							enemy[0].action = 0;
						} else if (params[11] > 0) {
							enemy[0].action = 1;
						}
						enemy[0].needsRedraw = true;
					} else {
						if (params[11] < 0) {
							enemy[0].action = 10;
						} else if (params[11] > 0) {
							enemy[0].action = 11;
						}
						enemy[0].needsRedraw = true;
					}
				} else {
					enemy[3].finishState();
					enemy[2].finishState();
					enemy[1].finishState();
					if (params[11] < 0) {
						enemy[0].action = 0;
					} else if (params[11] > 0) {
						enemy[0].action = 1;
					}
					enemy[0].needsRedraw = true;
					endTurn(player, true);
				}
			} else if (player.params[9] == 1
					&& player.isAtLastFrame()
					&& player.action == player.baseAction + 3) {
				endTurn(player, true);
			}

			if (params[4] >= params[10] - 1
					&& player.params[9] != 1) {
				int f0 = (params[11] < 0 ? (params[7])
							: (-params[7]));
				enemy[0].posX += f0;
				enemy[1].posX += f0;
			}

			if (!enemy[0].isOnScreen()
					&& params[4] >= params[10] - 1
					&& player.params[9] != 1) {

				// params[4] becomes 0 after the ++ at the end of this method, which restarts the
				// wait for the next pass. params[9] counts the passes that remain.
				params[4] = -1;
				params[9]--;

				if (params[9] <= 0) {
					Game.scrollTo(0, true);
					endTurn(player, true);
				}

				final int random = GameScreen.nextRandom();
				// params[8] is the percent chance of showing the correct slot. Otherwise a
				// different slot is picked, always offset by 1 to params[16] - 2, so it never
				// equals params[12]. params[16] must be nonzero.
				if (random % 100 > params[8]
						&& (params[14] >= 0 || params[9] != 1)) {
					if (params[16] < 3) {
						params[13] = (params[12] + 1) % params[16];
					} else {
						params[13] = (params[12] + 1 + GameScreen.nextRandom() % (params[16] - 2)) % params[16];
					}
				} else {
					params[13] = (params[12]);
					params[14] = 1;
				}

				enemy[1].action = (params[13] + params[15]);
				int f0 = frameWidth(enemy[1].sprite, enemy[1].action, enemy[1].frame);
				final int f0y = frameHeight(enemy[1].sprite, enemy[1].action, enemy[1].frame);

				if (params[11] > 0) {
					params[11] = (-1);
					enemy[0].action = (4);
					enemy[0].setState(3);
					// The enemy is respawned just off the far side, 3 px past its own width on the
					// left or at 243 on the right, so it enters moving toward the other edge.
					enemy[0].posX = (-(frameWidth(enemy[0].sprite, enemy[0].action, enemy[0].frame) + 3));
					enemy[1].posX = (enemy[0].posX + 20 + (32 - f0 >> 1));
					enemy[1].posY = (enemy[0].posY + (24 - f0y >> 1));
					enemy[1].setState(3);
				} else {
					params[11] = (1);
					enemy[0].action = (5);
					enemy[0].setState(3);
					enemy[0].posX = (243);
					enemy[1].posX = (enemy[0].posX + (32 - f0 >> 1));
					enemy[1].posY = (enemy[0].posY + (24 - f0y >> 1));
					enemy[1].setState(3);
				}
			}
		}

		params[4]++;
	}

	private final void drawLevel(Graphics g, Actor room, Actor[] player, int mode) {
		if (mode == 2) {
			if (!player[0].isOnScreen()) {
				Game.urls[Game.row][3][0].needsRedraw = false;
			}
		} else if (mode == 1) {
			for (int i = 0; i < player.length; i++) {
				// Slots 0 to 3 and the current column's slot are not forced to redraw. Each other
				// slot is clipped to its own column, params[2] wide.
				if (i <= 3 || i == 4 + params[5]) {
					player[i].needsRedraw = false;
				} else {
					player[i].needsRedraw = true;
				}
				int X = params[2] * (i - 4);
				g.setClip(X, posY, params[2],
						params[1] * params[3]);
				player[i].drawSprite(g);
			}
		}

		g.setClip(params[2] * params[5], posY,
				params[2], params[3] * params[1]);
		for (int i = 0; i < params[1]; i++) {
			// Row params[6] draws the movable room. The other rows are painted from frames 4 to 7,
			// cycling every four rows.
			if (params[6] == i) {
				if (mode != 1) {
					room.flush();
					room.drawSprite(g);
				}
			} else {
				player[params[5] + 3 + 1].sprite.paintFrame(g, 4 + (i % 4), 0,
						(params[2] * params[5]), player[params[5] + 3 + 1].posY + (params[3] * i),
						0, 0, 0);
			}
		}
		if (Game.cursorPos != 0
				&& mode == 1) {
			player[3].needsRedraw = true;
		}
		g.setClip(0, 0, 240, 320);
		player[2].drawSprite(g);
		player[3].drawSprite(g);
		if (needsRedraw) {
			player[0].needsRedraw = true;
		}
		player[0].drawSprite(g);
		player[1].drawSprite(g);
	}

}
