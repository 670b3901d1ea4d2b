import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int kind;
	public boolean needsRedraw;
	public Sprite sprite;
	public int frame;
	public int action;
	public int posX;
	public int posY;
	public int[] params;
	public int frame2;
	public int speed;
	public int active;
	public int baseAction;
	public int homeX;
	public int homeY;

	/**
	 * While params[10] is -1, speeds up while either key is held, moves the
	 * head scene[10] with its trail scene[9] and scene[8], and grades a
	 * landing between scene[6] and scene[7]. Afterwards plays scene[12] or
	 * ends the turn.
	 */
	private void updateCar(Actor car, Actor[] scene) {
		Actor player = scene[6];
		int playerFront = player.posY + player.params[6];
		int playerRear = playerFront + player.params[8];
		if (params[10] == -1) {
			if ((GameScreen.keysHeld & 8192) == 0 && (GameScreen.keysHeld & 64) == 0) {
				// Releasing both keys lowers the step by 3 each tick, and holding either key
				// raises it by 3.
				params[7] -= 3;
			} else {
				params[7] += 3;
				params[8] = 1;
			}
			// The step never drops below 2, so params[5] keeps growing by at least 2 each tick.
			if (params[7] < 2) { params[7] = 2; }
			params[5] += params[7];
			params[2] += params[5];
			params[3] += params[6];
			Actor base = scene[10];
			Actor tip = scene[9];
			Actor arm = scene[8];
			// The trail moves back to front, so the arm takes the tip's old place and the tip
			// takes the head's old place before the head moves on.
			arm.flush(); arm.posX = tip.posX; arm.posY = tip.posY; arm.animate();
			tip.flush(); tip.posX = base.posX; tip.posY = base.posY; tip.animate();
			// params[2] and params[3] hold the head position in sixteenths of a pixel, so shifting
			// right by 4 gives pixels; for example 1600 becomes 100.
			base.flush(); base.posX = params[2] >> 4; base.posY = params[3] >> 4; base.animate();
			scene[params[11]].animate();
			Actor opp = scene[7];
			opp.flush();
			int lowerY = playerRear + 20;
			// params[9] latches on, so scene[7] is switched to state 1 only the first time the
			// head rises above lowerY.
			if (base.posY < lowerY && params[9] == 0) {
				opp.setState(1);
				params[9] = 1;
			}
			if (params[9] != 0) {
				// dy is clamped at -20, which limits how far scene[7] can move from its home for a
				// given params[1].
				int dy = base.posY - lowerY; if (dy < -20) { dy = -20; }
				// The divisor is playerRear - lowerY, which is always -20, so the offset is dy *
				// params[1] / -20. The offset grows as the head climbs above lowerY, up to
				// params[1] at dy = -20.
				opp.posX = opp.homeX - dy * params[1] / (playerRear - lowerY);
			}
			opp.animate();
			if (overlaps(base, opp)) {
				params[4] = 1;
				opp.setCell(2);
				opp.setState(3);
			}
			boolean collided = overlaps(base, scene[params[11]]);
			if (!collided && params[4] == 0 && base.posY > playerFront && base.posY <= playerRear) {
				// grade the landing by its position across the zone
				int zx = player.posX + player.params[5];
				int zr = opp.posX + opp.params[5];
				int zw = zr + opp.params[7];
				// The bounds keep zw - zx positive before the division.
				if (base.posX > zx && base.posX <= zw) {
					// bar is the landing's place across the zone in percent; for example, with zx
					// 100, zw 300 and a head x of 150, bar is 25, which gives mode 3.
					int bar = (base.posX - zx) * 100 / (zw - zx);
					if (bar <= 25) { Engine.mode = 3; } else if (bar <= 50) { Engine.mode = 2; } else { Engine.mode = 1; }
					car.setData(9, 1);
					params[10] = 1;
					scene[12].setState(1);
				}
			}
			// Once the head is at or below the player's rear edge, or the arm is still on screen,
			// the turn ends only on a collision; otherwise the head has left, and the turn ends.
			if (base.posY >= playerRear || arm.isOnScreen()) {
				if (collided) { params[10] = 0; }
			} else {
				params[10] = 0;
			}
		}
		if (params[10] > 0) {
			scene[12].animate();
			if (scene[12].isAtLastFrame()) { params[10] = 0; return; }
		} else if (params[10] == 0) { endTurn(car, true); }
	}

	/**
	 * Draws this mode's sprites; phase 1 draws only scene[6].
	 */
	private void paintScene(Graphics graphics, Actor car, Actor[] scene, int phase) {
		if (phase == 1) {
		Actor track = scene[6];
		track.needsRedraw = true;
		track.drawSprite(graphics);
		} else {
		if (params[10] > 0) { scene[12].needsRedraw = true; scene[12].drawSprite(graphics); }
		scene[7].needsRedraw = true; scene[7].drawSprite(graphics);
		Actor obstacle = scene[params[11]];
		obstacle.needsRedraw = true; obstacle.drawSprite(graphics);
		// The trail is hidden once the head hits scene[7], once a landing is graded, or while a
		// mode is set.
		if (params[4] == 0 && params[10] <= 0 && Engine.mode == 0) {
			scene[8].needsRedraw = true; scene[8].drawSprite(graphics);
			scene[9].needsRedraw = true; scene[9].drawSprite(graphics);
			scene[10].needsRedraw = true; scene[10].drawSprite(graphics);
		}
		scene[11].needsRedraw = true; scene[11].drawSprite(graphics);
		car.needsRedraw = true; car.drawSprite(graphics);
		}
	}

	/**
	 * Resets this mode: places the car at scene[3], moves scene[1] and
	 * scene[2] to x 480, hides scene[5], and sets the view and the scroll.
	 */
	private void resetRace(Actor car, Actor[] scene) {
		scene[3].posX = 0; car.setPosition(scene[3].posX, scene[3].posY);
		params[8] = 0;
		// When the engine reports that it is finished, the run count is forced to 27 before it is
		// copied into params[11].
		if (Engine.isFinished()) { params[0] = 27; }
		params[11] = params[0];
		scene[1].posX = 480; scene[2].posX = 480;
		scene[5].setData(9, 0);
		params[12] = 0;
		car.setState(3);
		for (int i = 1; i < scene.length; i++) { scene[i].setState(3); }
		Engine.setView(scene[0].params[1], scene[0].posX, scene[0].posY, 0, 0);
		// rowD and rowA are the midpoints of the ranges params[3..4] and params[1..2]. The scroll
		// is 25 plus rowD scaled by params[0] / rowA.
		int rowD = 240 + params[3] + ((params[4] - params[3]) >> 1);
		int rowA = params[1] + ((params[2] - params[1]) >> 1);
		Engine.setScroll(25 + rowD * params[0] / rowA, true);
	}



	/**
	 * Moves the car between the rows of scene[3] and scene[4] on a key press,
	 * sends scene[1] and scene[2] in again once both have left the screen,
	 * collects scene[5], and ends the turn on a hit or when the count in
	 * params[11] runs out.
	 */
	private void moveCar(Actor car, Actor[] scene) {
		if (GameScreen.keysPressed != 0) {
			// A key press only starts a move when the car sits exactly on a row, so presses made
			// while moving are ignored.
			if (car.posY == scene[3].posY) { params[8] = 15; }
			else if (car.posY == scene[4].posY) { params[8] = -15; }
		}
		if (params[8] != 0) {
			car.posY += params[8];
			// Each move is clamped to the two rows, and params[8] is zeroed when the car arrives.
			if (car.posY < scene[3].posY) { car.posY = scene[3].posY; params[8] = 0; }
			else if (car.posY > scene[4].posY) { car.posY = scene[4].posY; params[8] = 0; }
		}

		boolean runnersOffscreen = !scene[1].isOnScreen() && !scene[2].isOnScreen();
		if (runnersOffscreen) {
			// New runners are sent only after both have left the screen. When the count is used
			// up, the win waits for the car to stop between rows.
			if (params[11] <= 0 && !Engine.isFinished()) {
				if (params[8] == 0) {
					car.setData(9, 1);
					Engine.mode = 1 + params[12];
					int armIndex = 3 + (scene[3].posY == car.posY ? 1 : 0);
					scene[armIndex].setCell(scene[armIndex].baseAction + 1);
					scene[armIndex].setState(3);
					endTurn(car, true);
				}
			} else {
				// segment grows from params[3] toward params[4], and chainD shrinks from params[2]
				// toward params[1], as params[11] rises against params[0]. Each is linear in that
				// ratio.
				int segment = params[3] + (params[4] - params[3]) * params[11] / params[0] + scene[1].params[7];
				int chainD = params[2] - (params[2] - params[1]) * params[11] / params[0];
				// pick one of four patterns by the weights in params[5..7]
				int kind = GameScreen.nextRandom() % 100;
				if (kind < params[5]) {
					kind = 1;
				} else if ((kind -= params[5]) < params[6]) {
					kind = 2;
				} else if ((kind -= params[6]) < params[7]) {
					kind = 3;
				} else {
					kind = 4;
				}
				if (kind < 3) {
					// Patterns 1 and 2 swap which runner leads when the car is in, or heading to,
					// the matching row.
					if (!((params[8] > 0 || car.posY == scene[4].posY) && kind == 1) && !((params[8] < 0 || car.posY == scene[3].posY) && kind == 2)) {
						scene[2].posX = 240; scene[1].posX = scene[2].posX + segment;
					} else {
						scene[1].posX = 240; scene[2].posX = scene[1].posX + segment;
					}
					params[9] = params[10] = chainD;
				} else {
					int pull = chainD + 5, overlap = segment;
					// approach is clamped at 0, so the trailing runner never starts left of x 240.
					int approach = pull * (240 - scene[3].posX - overlap) / chainD + scene[3].posX - 0 - 240;
					if (approach < 0) { approach = 0; }
					if (!((params[8] < 0 || car.posY == scene[3].posY) && kind == 3) && !((params[8] > 0 || car.posY == scene[4].posY) && kind == 4)) {
						scene[2].posX = 240; params[10] = chainD; scene[1].posX = scene[2].posX + approach; params[9] = pull;
					} else {
						scene[1].posX = 240; params[9] = chainD; scene[2].posX = scene[1].posX + approach; params[10] = pull;
					}
				}
				// In the last two rounds, scene[5] is placed just before or after the runner that
				// is further right.
				if (params[11] <= 2) {
					int idx = (scene[1].posX > scene[2].posX ? 1 : 2), bar = frameWidth(scene[5].sprite, scene[5].action, scene[5].frame2);
					if (kind < 3) { scene[5].posX = frameCoord(scene[idx].sprite, scene[idx].action, scene[idx].frame2, scene[idx].posX, scene[idx].posY, 0) - bar; }
					else { scene[5].posX = frameCoord(scene[idx].sprite, scene[idx].action, scene[idx].frame2, scene[idx].posX, scene[idx].posY, 1) + bar; }
					scene[5].setData(9, 1);
				}
				if (params[11] < params[0]) { Engine.stepScroll(); }
				if (params[11] > 0) { params[11]--; }
			}
		}

		scene[1].posX -= params[9]; scene[2].posX -= params[10];
		if (scene[5].params[9] == 1) {
			// scene[5] moves with the faster of the two runner speeds.
			scene[5].posX -= params[9] > params[10] ? params[9] : params[10];
			boolean hit = overlaps(car, scene[5]);
			if (hit) { params[12]++; scene[5].setData(9, 0); }
		}
		Engine.scrollBy(params[1], 0, false);

		boolean collided = overlaps(car, scene[1]) || overlaps(car, scene[2]);
		if (collided) {
			// The hit row follows where the car is, or where it is heading: scene[3] for the lower
			// row or an upward move, and scene[4] otherwise. This is the reverse of the choice in
			// scrollLanes.
			int actId = 3 + (params[8] == 0 && scene[4].posY == car.posY || params[8] < 0 ? 0 : 1);
			scene[actId].setCell(scene[actId].baseAction + 2);
			scene[actId].setState(3);
			endTurn(car, true);
		}
		car.animate();
		for (int i = 1; i < scene.length; i++) { scene[i].animate(); }

	}

	/**
	 * Draws this mode's scene; phase 1 draws the background and, when shown,
	 * scene[5] only.
	 */
	private static void paintIntro(Graphics graphics, Actor car, Actor[] scene, int phase) {
		if (phase == 1) { Engine.drawBackground(graphics); }
		for (int i = 1; i < scene.length; i++) { scene[i].needsRedraw = true; }
		if (phase != 1) {
		scene[3].drawSprite(graphics);
		scene[1].drawSprite(graphics);
		scene[2].drawSprite(graphics);
		scene[4].drawSprite(graphics);
		}
		if (scene[5].params[9] == 1) { scene[5].drawSprite(graphics); }
		if (phase != 1) { car.needsRedraw = true; car.drawSprite(graphics); }
	}

	/**
	 * Slides scene[3] and the car right until scene[3] reaches scene[4],
	 * then moves the car down to the row of scene[4].
	 */
	private void slideStart(Actor car, Actor[] scene) {
		if (scene[3].posX < scene[4].posX) {
			scene[3].flush();
			car.flush();
			scene[3].posX += 6; car.posX += 6;
			// Reaching scene[4] snaps scene[3] to it and starts the car's downward move of 15 per
			// tick.
			if (scene[3].posX >= scene[4].posX) { scene[3].posX = scene[4].posX; params[8] = 15; }
		} else {
			car.posY += params[8];
			if (car.posY > scene[4].posY) { car.posY = scene[4].posY; params[8] = 0; }
		}
		Engine.scrollBy(params[1], 0, false);
		car.animate();
		scene[3].animate();
		scene[4].animate();
	}

	/**
	 * Pushes scene[3] or scene[4] right until it is 40 pixels past its home,
	 * then switches it to its last action, while the car and scene[1] and
	 * scene[2] move left by params[9].
	 */
	private void scrollLanes(Actor car, Actor[] scene) {
		int actId = 3 + (params[8] == 0 && scene[4].posY == car.posY || params[8] < 0 ? 1 : 0);
		car.flush();
		for (int i = 1; i < scene.length; i++) { scene[i].flush(); }
		// The lane piece advances 5 per tick until it is 40 past home, then switches to its last
		// action once.
		if (scene[actId].posX - scene[actId].homeX < 40) { scene[actId].posX += 5; }
		else if (scene[actId].action != scene[actId].baseAction + 3) {
			scene[actId].setCell(scene[actId].baseAction + 3);
			scene[actId].setState(1);
		}
		scene[1].posX -= params[9]; scene[2].posX -= params[9];
		car.posX -= params[9];
		car.animate();
		for (int i = 1; i < scene.length; i++) { scene[i].animate(); }
	}

	/**
	 * Moves the car and the one of scene[3] and scene[4] in its row right by 5.
	 */
	private static void shiftPlayer(Actor car, Actor[] scene) {
		int actId = 3 + (scene[3].posY == car.posY ? 0 : 1);
		scene[actId].flush();
		car.flush();
		scene[actId].posX += 5; car.posX += 5;
		car.animate();
		scene[3].animate();
		scene[4].animate();
	}

	/**
	 * Sets up this mode: scroll, view and course length, hides scene[5..8],
	 * and lowers the first row of the level map from the column of scene[1] on.
	 */
	private void initLevel(Actor car, Actor[] scene) {
		Engine.setScroll(params[4], false);
		params[3] = params[1];
		params[6] = 0;
		car.setState(3);
		Engine.setView(scene[0].params[1], scene[0].posX, scene[0].posY, 0, 0);
		params[8] = 176;
		// The map is 32 pixels per column and the screen is 240 wide, so the scroll limit leaves
		// the last screen in view.
		params[7] = Engine.levels[Engine.levelIndex][0].length * 32 - 240;
		Engine.scrollX = 0;
		scene[1].posX = (Engine.levels[Engine.levelIndex][0].length - 2) * 32 - params[0];
		for (int i = 0; i < 4; i++) { scene[5 + i].posY = -20; }
		// The first map row is first flattened to its column 0 value. It then drops by 2 at
		// scene[1]'s column and by 1 after it.
		for (int i = 0; i < Engine.levels[Engine.levelIndex][0].length; i++) { Engine.levels[Engine.levelIndex][0][i] = Engine.levels[Engine.levelIndex][0][0]; }
		int fruit = scene[1].posX / 32; Engine.levels[Engine.levelIndex][0][fruit] -= 2;
		for (int i = fruit + 1; i < Engine.levels[Engine.levelIndex][0].length; i++) { Engine.levels[Engine.levelIndex][0][i]--; }
		for (int i = 0; i < 3; i++) { scene[2 + i].setState(3); }
	}

	/**
	 * Moves the car right by its speed params[3], which decays over time and
	 * is cut further while a key is held; when the car stops or reaches
	 * params[8], grades the stop and ends the turn.
	 */
	private void advanceTrack(Actor car, Actor[] scene) {
		int outcome = 0;
		car.animate();
		car.setPosition(car.posX + params[3], car.posY);
		if (car.posX >= params[8]) {
			car.setPosition(params[8], car.posY); outcome = 2;
			scene[9].posX = car.posX; scene[9].posY = car.posY;
			scene[9].setState(1);
		}
		else {
			// The speed drops by 1 every params[5] ticks.
			params[6]++; if (params[6] == params[5]) { params[6] = 0; params[3]--; }
			if (params[3] > 0) {
				if (GameScreen.keysHeld != 0) { params[3] -= params[2]; car.setCell(car.baseAction + 3); car.setState(3); }
				else { car.setCell(car.baseAction + 0); car.setState(3); }
			}
			else {
				params[3] = 0;
				// A stop within params[0] of params[8] is graded; stopping short gives mode 0 and
				// shows scene[5..8].
				if (car.posX > params[8] - params[0]) { outcome = 1; }
				else { outcome = 2; for (int i = 0; i < 4; i++) { scene[5 + i].posY = scene[5 + i].homeY; scene[5 + i].setState(1); if (i > 0) { scene[5 + i].posX = scene[5].posX + (scene[1].posX - scene[5].posX) / 4 * i; } } }
			}
		}
		if (outcome != 0) {
			if (outcome == 2) { Engine.mode = 0; }
			else {
				int bar = params[8] - car.posX;
				// For example, with params[0] at 100, a gap under 20 gives mode 3, and a gap under
				// 50 gives mode 2.
				if (bar < params[0] / 5) { Engine.mode = 3; }
				else if (bar < params[0] / 2) { Engine.mode = 2; }
				else { Engine.mode = 1; }
			}
			car.params[9] = 2; endTurn(car, true);
		}
	}

	/**
	 * Draws this mode's sprites, or only the background in phase 1.
	 */
	private static void paintRoad(Graphics graphics, Actor car, Actor[] scene, int phase) {
		if (phase != 1) {
		Actor record = scene[1];
		record.needsRedraw = true; record.drawSprite(graphics);
		Actor start = scene[2];
		for (int i = 0; i < 3; i++) { start = scene[2 + i]; start.needsRedraw = true; start.drawSprite(graphics); }
		for (int i = 0; i < 4; i++) { Actor fan = scene[5 + i]; fan.needsRedraw = true; fan.drawSprite(graphics); }
		Actor player = car; player.needsRedraw = true; player.drawSprite(graphics);
		Actor landing = scene[9]; landing.needsRedraw = true; landing.drawSprite(graphics);
		}
		else { Engine.drawBackground(graphics); }
	}

	/**
	 * Scrolls the level, keeps scene[1] at its place on the map, animates
	 * scene[2..4], and calls Engine.setMode(7) once the scroll reaches params[7].
	 */
	private void updateTraffic(Actor[] scene) {
		Engine.scrollBy(15, 0, false);
		scene[1].posX = (Engine.levels[Engine.levelIndex][0].length - 2) * 32 - params[0] - Engine.scrollX;
		if (scene[3].action != scene[3].baseAction - 1) {
			for (int i = 0; i < 3; i++) { scene[2 + i].animate(); }
			if (Engine.scrollX >= 200) { scene[3].setCell(scene[3].baseAction - 1); scene[3].setState(1); }
		}
		else {
			for (int i = 0; i < 3; i++) {
				if (i != 1) { scene[2 + i].posX -= 4; }
				// The middle piece jumps 10 only on the last frame of scene[3]'s action.
				if (scene[3].frame2 == scene[3].frameCount() - 1 && i == 1) { scene[2 + i].posX -= 10; }
				scene[2 + i].animate();
			}
		}
		if (Engine.scrollX >= params[7]) {
			Engine.scrollX = params[7]; scene[1].posX = (Engine.levels[Engine.levelIndex][0].length - 2) * 32 - params[0] - Engine.scrollX; Engine.setMode(7);
		}
	}

	/**
	 * Shows the status unless autoPlay is set, and animates scene[5..9].
	 */
	private static void updateBackdrop(Actor[] scene) {
		if (!Engine.autoPlay) { Engine.showStatus(); }
		for (int i = 0; i < 4; i++) { scene[5 + i].animate(); }
		scene[9].animate();
	}

	/**
	 * Finds block params[10] in scene, puts the car into it, and marks every
	 * piece in line with the centre piece by the side it lies on, keeping the
	 * nearest one in each of the four directions in params[6..9].
	 */
	private void scanNeighbours(Actor car, Actor[] scene) {
		params[11] = 0;
		// Blocks are laid out one after another, each taking params[2] + 4 slots, so this walks to
		// the start of block params[10].
		for (int i = 0; i < params[10]; i++) { params[11] += scene[params[11]].params[2] + 4; }
		params[12] = params[11] + 3;
		int limit = scene[params[11]].params[2];
		params[13] = params[12] + limit;
		params[4] = 0;
		car.setPosition(scene[params[11] + 1].params[1], scene[params[11] + 1].params[2] + 48);
		// The car replaces slot 2 of the block.
		scene[params[11] + 2] = car;
		params[12]--; limit++; int max = params[13], center = params[12];
		car.setState(3);
		for (int i = 0; i < limit; i++) {
			scene[center].setState(3);
			// The piece that shares max's position becomes the centre in params[5].
			if (scene[center].posX == scene[max].posX && scene[center].posY == scene[max].posY) { params[5] = center; }
			if (scene[center].action == 6) { scene[center].params[9] = scene[center].posX - params[3] / 2; }
			if (scene[center].action == 7) { scene[center].params[9] = scene[center].posY - params[3] / 2; }
			center++;
		}
		int base = params[5], index = params[12];
		// clear the nearest pieces found by the previous scan
		for (int i = 6; i <= 9; i++) {
			if (params[i] != -1) { scene[params[i]].setCell(0); params[i] = -1; }
		}
		for (int i = 0; i < limit; i++) {
			while (true) {
				// The skip loop has no bound; it relies on a later slot holding an action other
				// than 6 or 7 that is not the centre.
				if (scene[index].action != 6 && scene[index].action != 7 && index != base) { break; }
				index++;
			}
			if (index == max) { break; }
			// Pieces within params[17] across count as in line; only those exactly aligned can
			// become the nearest one in a direction.
			if (scene[index].posX > scene[base].posX - params[17] && scene[index].posX < scene[base].posX + params[17]) {
				if (scene[base].posY > scene[index].posY) {
					if (scene[index] != car) { scene[index].setCell(3); }
					if (params[6] == -1) { if (scene[index].posX == scene[base].posX) { params[6] = index; } }
					else if (scene[index].posX == scene[base].posX && scene[index].posY > scene[params[6]].posY) { params[6] = index; }
				}
				else {
					if (scene[index] != car) { scene[index].setCell(2); }
					if (params[7] == -1) { if (scene[index].posX == scene[base].posX) { params[7] = index; } }
					else if (scene[index].posX == scene[base].posX && scene[index].posY < scene[params[7]].posY) { params[7] = index; }
				}
			}
			if (scene[index].posY > scene[base].posY - params[17] && scene[index].posY < scene[base].posY + params[17]) {
				if (scene[base].posX > scene[index].posX) {
					if (scene[index] != car) { scene[index].setCell(5); }
					if (params[8] == -1) { if (scene[index].posY == scene[base].posY) { params[8] = index; } }
					else if (scene[index].posY == scene[base].posY && scene[index].posX > scene[params[8]].posX) { params[8] = index; }
				}
				else {
					if (scene[index] != car) { scene[index].setCell(4); }
					if (params[9] == -1) { if (scene[index].posY == scene[base].posY) { params[9] = index; } }
					else if (scene[index].posY == scene[base].posY && scene[index].posX < scene[params[9]].posX) { params[9] = index; }
				}
			}
			index++;
		}
		Engine.setView(scene[params[11]].params[1], scene[params[11]].posX, scene[params[11]].posY, params[11], 0);
		Engine.setScroll(params[0], false);
	}
}
