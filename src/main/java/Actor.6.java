import javax.microedition.lcdui.Graphics;

public final class Actor {

	public boolean needsRedraw;
	public Sprite sprite;
	public int frame;
	public int action;
	public int posX;
	public int posY;
	public int[] params;
	public int frame2;
	public int timer;
	public int baseAction;

	/** Draws the other actors, with actors 0 and 1 ordered by height, then the player. */
	private void drawGroup(Graphics g, Actor player, Actor[] allActors, int action) {
		if (action != 1) {
			for (int i = 0; i < allActors.length; i++) {
				// The flag read here is this actor's own needsRedraw, not the looped actor's. It
				// forces a full redraw of the group, as does redrawMode 0.
				if (needsRedraw || Game.redrawMode == 0)
					allActors[i].needsRedraw = true;
			}
			
			// Actor 1 is drawn before actor 0 only when it is higher on screen, so the lower actor
			// overlaps it. It is then drawn again after actor 0, so in that case it is drawn
			// twice.
			if (allActors[1].posY < allActors[0].posY)
				allActors[1].drawSprite(g);
			allActors[0].drawSprite(g);
			allActors[1].drawSprite(g);
			
			if (allActors[2].params[9] == 1)
				allActors[2].drawSprite(g);
			
			player.needsRedraw = true;
			player.drawSprite(g);
		}
	}

	/** Moves actor 1 vertically and places it on the line between actor 0 and the player. */
	private void updateFollower(Actor player, Actor[] allActors) {
		int fromY = allActors[0].posY;
		int toY = player.posY;
		// A negative step reverses the segment ends so that solveInterpolation still runs from the
		// start height toward the end height.
		if (params[10] < 0) {
			fromY = player.posY;
			toY = allActors[0].posY;
		}
		
		int y = allActors[1].posY + params[10];
		// This maps the new y onto the line from (p[11], fromY) to (p[12], toY) to get x.
		int x = solveInterpolation(params[11], fromY, params[12], toY, y);
		allActors[1].flush();
		allActors[1].setPosition(x, y);
		
		allActors[0].animate();
		allActors[1].animate();
	}

	/** Prepares the tapping phase that moves actor 0 toward actor 2. */
	private void setupScroll(Actor player, Actor[] allActors) {
		Game.startTimer(params[0], false);
		params[4] = 0;
		
		allActors[0].setAction(baseAction + Game.selectedIndex);
		allActors[0].setState(3);
		player.setState(3);
		
		GameScreen.enableKeyLog();
		Game.showGuide(allActors[3].params[1], 3);
	}

	/** Moves actor 0 toward actor 2 for each queued key press; ends the turn when done or when time is up. */
	private void scrollDungeon(Actor keyState, Actor[] actorList) {
		actorList[0].animate();
		keyState.animate();

		int incr_rate = 0;
		
		// count queued presses of the two action keys
		int len = GameScreen.getQueueSize();
		for (int i = 0; i < len; i++) {
			int key = GameScreen.getQueuedKey(i);
			if (key == 16384 || key == 32)
				++incr_rate;
		}
		
		GameScreen.clearKeyQueue();
		
		// each press covers an equal share of the remaining distance
		if (incr_rate > 0 && !Game.isTimeUp()) {
			// Each press covers an equal share of the distance that is left. With a 200 px gap,
			// p[1]=10 and p[4]=6, one press moves 200/4=50 px. p[4] must stay below p[1] or the
			// divisor is zero. Integer division drops the remainder, so the snap below closes any
			// gap that is left.
			int delta = (actorList[0].posY - actorList[2].posY) / (params[1] - params[4]) * incr_rate;
			actorList[0].flush();
			actorList[0].posY -= delta;
			params[4] += incr_rate;
		}
		
		// p[4] can pass p[1] when several presses come in one frame. The test is >= so an
		// overshoot still ends the phase.
		boolean done = (params[4] >= params[1]);
		if (done) {
			// This snap hides the rounding loss of the per-press steps.
			actorList[0].posY = actorList[2].posY;
			Game.result = Game.rollResult(params[2], params[3]);
			
			keyState.setData(9, 1);
			keyState.flush();
		}
		
		if (Game.isTimeUp() || done) {
			if (Game.isTimeUp()) {
				// A result already rolled means the target was reached before time ran out, so the
				// fall-back animation is skipped.
				if (Game.result != 0)
					return;
				
				if (keyState.action != keyState.baseAction + 3 + 0) {
					keyState.setAction(keyState.baseAction + 3 + 0);
					keyState.setState(3);
				}
				
				// let actor 0 fall back down before the turn ends
				if (actorList[0].posY < 320) {
					actorList[0].posY += 40;
					return;
				}
				actorList[0].flush();
				actorList[0].posY = 320;
			}
			
			endTurn(keyState, true);
		}
	}

	/** Draws the player (or the overlay in phase 1) and actor 0. */
	private static void drawStage(Graphics g, Actor player, Actor[] allActors, int action) {
		if (action == 1)
			Game.drawOverlay(g);
		else {
			player.needsRedraw = true;
			player.drawSprite(g);
		}
		
		if (action == 0 || (action == 2 && Game.result == 0)) {
			allActors[0].needsRedraw = true;
			allActors[0].drawSprite(g);
		}
	}

	/** Puts the actor back into its idle animation and clears the meter. */
	private void resetActor(Actor keyState) {
		keyState.setAction(keyState.baseAction + 0);
		keyState.setState(3);
		
		params[5] = 0;
		params[6] = 0;
		
		Game.startTimer(params[0], false);
		
		if (params[2] == 0)
			GameScreen.enableKeyLog();
	}

	/** Fills the meter (p[6]) from queued presses or alternating key holds; ends the turn when full or when time is up. */
	private void updateAnimation(Actor player, Actor[] allActors) {
		int incr_rate = 0;
		
		// The switch to the active animation runs once. Stale key presses are dropped at that
		// moment so earlier input does not count.
		if (player.action != player.baseAction + 3 + 0) {
			player.setAction(player.baseAction + 3 + 0);
			player.setState(3);
			
			if (params[2] == 0)
				GameScreen.clearKeyQueue();
		}
		
		if (params[2] == 0) {
			int len = GameScreen.getQueueSize();
			
			// count queued presses of the two action keys
			for (int i = 0; i < len; i++) {
				int key = GameScreen.getQueuedKey(i);
				
				if (key == 16384 || key == 32)
					++incr_rate;
			}
			
			GameScreen.clearKeyQueue();
		} else {
			// the two key groups have to be held in turn
			if (params[5] == 0) {
				if (((GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0) &&
					((GameScreen.keysHeld & 0x2000) == 0 && (GameScreen.keysHeld & 0x40) == 0)
				) {
					incr_rate += 1;
					params[5] = 1;
				}
			} else {
				if (((GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0) &&
					((GameScreen.keysHeld & 0x1000) == 0 && (GameScreen.keysHeld & 0x10) == 0)
				) {
					incr_rate += 1;
					params[5] = 0;
				}
			}
		}
		
		if (incr_rate > 0) {
			player.animate();
			
			params[6] += incr_rate;
			// The meter is clamped so drawWipe never reveals more than the full height.
			if (params[6] > params[1])
				params[6] = params[1];
		}
		
		boolean done = false;
		if (params[6] >= params[1]) {
			Game.result = Game.rollResult(params[3], params[4]);
			done = true;
			
			player.setData(9, 1);
			
			allActors[1].setAction(allActors[1].baseAction + 2);
			allActors[1].setState(3);
		} else if (Game.isTimeUp()) {
			done = true;
			
			allActors[1].setAction(allActors[1].baseAction + 3);
			allActors[1].setState(3);
		}
		
		if (done) {
			if (params[2] == 0)
				GameScreen.disableKeyLog();
			
			endTurn(player, true);
		}
	}

	/** Draws the player and actor 1, then reveals actor 0 in proportion to the meter. */
	private void drawWipe(Graphics g, Actor player, Actor[] allActors, int action) {
		if (action != 1) {
			player.needsRedraw = true;
			player.drawSprite(g);
			
			allActors[1].needsRedraw = true;
			allActors[1].drawSprite(g);
		}
		
		if (action == 0) {
			Actor t = allActors[0];
			
			g.setColor(0xffffff);
			g.fillRect(t.posX + t.params[5], t.posY + t.params[6], t.params[7], t.params[8]);
			
			// clip away the part that the meter has not filled yet
			int extent = t.params[8] * params[6] / params[1];
			g.setClip(t.posX + t.params[5], t.posY + extent, t.params[7], t.params[8] - extent);
			
			t.needsRedraw = true;
			t.drawSprite(g);
			
			// The clip is reset to the full 240x320 screen so later drawing is not cut.
			g.setClip(0, 0, 240, 320);
		}
	}

	/** Sets up the arc of actor 1 that starts at the player. */
	private void setupLayout(Actor player, Actor[] allActors) {
		allActors[1].posX = 120;
		
		// arc: left x, base y, width, height
		params[5] = 60;
		params[6] = player.posY + player.params[6];
		params[7] = 120;
		params[8] = params[6] - allActors[1].posY;
		
		params[9] = allActors[1].posY;
		
		// direction of flight
		params[10] = 1;
		
		params[11] = 5;
		params[12] = 5;
		
		params[13] = 0;
		
		// The player's hit box is centred on its x.
		player.params[5] = 0 - (player.params[7] >> 1);
		player.params[9] = 2;
		
		allActors[0].setState(3);
		allActors[1].setState(3);
		player.setState(3);
		
		Game.showGuide(allActors[2].params[1], 2);
		Game.startTimer(params[0], false);
	}

	/** Moves the player and actor 0, flies actor 1 along its arc and handles hits and landings. */
	private void updateLayout(Actor player, Actor[] allActors) {
		boolean done = Game.isTimeUp();
		
		int posX = player.posX;
		int action = player.action;
		
		if ((GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0) {
			player.flush();
			posX -= 5;
			
			params[11] = 0;
			
			params[12]++;
			// p[12] counts the frames since the last left input. The swing animation is only
			// chosen within 5 frames of it; after that the walk is shown.
			if (params[12] < 5 && player.action != player.baseAction + 3 + 2)
				action = player.baseAction + 3 + 2;
			else if (player.action != player.baseAction + 3 + 2 || player.isAtLastFrame())
				action = player.baseAction + 3 + 0;
		} else if ((GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0) {
			player.flush();
			posX += 5;
			
			if (player.action != player.baseAction + 3 + 2 || player.isAtLastFrame())
				action = player.baseAction + 3 + 1;
			
			params[11]++;
			params[12] = 0;
		} else {
			// A swing that is running is never cut short. Its action changes only at the last
			// frame.
			if (player.action != player.baseAction + 3 + 2 || player.isAtLastFrame())
				action = player.baseAction;
			
			params[11]++;
			params[12]++;
		}
		
		boolean sheetChanged = (player.action != action);
		if (sheetChanged) {
			player.setAction(action);
			
			if (action == player.baseAction + 3 + 2)
				player.setState(1);
			else
				player.setState(3);
		}
		
		int movL = frameCoord(player.sprite, player.action, player.frame2, posX, player.posY, 0);
		int movR = frameCoord(player.sprite, player.action, player.frame2, posX, player.posY, 1);
		int movB = frameCoord(player.sprite, player.action, player.frame2, posX, player.posY, 2);
		
		// The hit box is recomputed from the frame edges only when the sheet changes, so it stays
		// fixed during an animation.
		if (sheetChanged) {
			player.params[5] = 0 - (player.params[7] >> 1);
			
			if (player.action == player.baseAction + 3 + 0)
				player.params[5] = movL - posX;
			else if (player.action == player.baseAction + 3 + 1)
				player.params[5] = movR - player.params[7] - posX;
			
			player.params[6] = movB - player.posY;
		}
		
		// keep the player on the right half of the screen
		if (movR > 240)
			posX = 240 - (movR - posX);
		else if (movL < 120)
			posX = 120 + (posX - movL);
		
		player.posX = posX;
		
		// delayed start of a new arc
		if (params[13] > 0) {
			--params[13];
			if (params[13] == 0) {
				allActors[1].flush();
				allActors[1].setPosition(params[5], params[6]);
				params[9] = allActors[1].posY;
				
				params[5] = allActors[0].posX;
				params[7] = GameScreen.abs(player.posX - allActors[0].posX);
			}
		}
		
		// action0 starts at baseAction, so actor 0 falls back to idle unless it moves this frame.
		int action0 = allActors[0].baseAction;
		
		if (action0 < allActors[0].baseAction + 3 + 2 || allActors[0].isAtLastFrame()) {
			// x where actor 1 is going to land
			int dodgeX;
			if (params[10] < 0)
				dodgeX = params[5];
			else
				dodgeX = params[5] + params[7];
			
			// Actor 0 only chases landings in x 0..179 and stops at 120.
			if (dodgeX >= 0 && dodgeX < 180) {
				if (dodgeX >= 120)
					dodgeX = 120;
				
				int lost = 0;
				if (params[10] > 0)
					lost = allActors[1].posX - params[5];
				else
					lost = params[5] + params[7] - allActors[1].posX;
				
				// actor 0 only reacts once the flight has covered p[3] percent
				if (lost * 100 / params[7] >= params[3]) {
					allActors[0].flush();
					
					// Snap is decided before the move. The actor lands exactly on dodgeX only if
					// it was within one step both before and after, which stops it from jittering
					// around the target.
					boolean snap = (GameScreen.abs(allActors[0].posX - dodgeX) < params[2]);
					
					if (dodgeX > allActors[0].posX) {
						allActors[0].posX += params[2];
						action0 = allActors[0].baseAction + 3 + 0;
					} else if (dodgeX < allActors[0].posX) {
						allActors[0].posX -= params[2];
						action0 = allActors[0].baseAction + 3 + 1;
					}
					
					if (snap && GameScreen.abs(allActors[0].posX - dodgeX) < params[2])
						allActors[0].posX = dodgeX;
				}
			}
			
			if (allActors[0].action != action0) {
				allActors[0].setAction(action0);
				allActors[0].setState(3);
				
				int dMovL = frameCoord(allActors[0].sprite, allActors[0].action, allActors[0].frame2, allActors[0].posX, allActors[0].posY, 0);
				int dMovR = frameCoord(allActors[0].sprite, allActors[0].action, allActors[0].frame2, allActors[0].posX, allActors[0].posY, 1);
				int dMovB = frameCoord(allActors[0].sprite, allActors[0].action, allActors[0].frame2, allActors[0].posX, allActors[0].posY, 2);
				
				// This tests the player's sheetChanged, not actor 0's. Actor 0's box is only
				// refreshed when both changed in the same frame.
				if (sheetChanged) {
					allActors[0].params[5] = 0 - (allActors[0].params[7] >> 1);
					
					if (allActors[0].action == allActors[0].baseAction + 3 + 0)
						allActors[0].params[5] = dMovL - allActors[0].posX;
					else if (allActors[0].action == allActors[0].baseAction + 3 + 1)
						allActors[0].params[5] = dMovR - allActors[0].params[7] - allActors[0].posX;
					
					allActors[0].params[6] = dMovB - allActors[0].posY;
				}
			}
		}
		
		// move actor 1 along its arc
		if (params[13] == 0) {
			int loc = params[9];
			int left_1;
			// The arc is split at its peak. On each half the stored y in p[9] steps by p[1] in the
			// flight direction, and x is solved from the line between that half's base and the
			// peak.
			if (allActors[1].posX >= params[5] + (params[7] >> 1)) {
				int rt_pos = loc + params[1] * params[10];
				left_1 = solveInterpolation(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], rt_pos);
				
				// passed the top of the arc
				if (rt_pos < params[6] - params[8]) {
					rt_pos = interpolate(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], left_1);
					
					player.setData(9, 2);
					allActors[0].setData(9, 1);
				}
				
				loc = rt_pos;
				params[9] = loc;
			} else {
				int rt_pos = loc - params[1] * params[10];
				left_1 = solveInterpolation(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], rt_pos);
				
				// passed the top of the arc
				if (rt_pos <= params[6] - params[8]) {
					rt_pos = interpolate(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], left_1);
					
					player.setData(9, 2);
					allActors[0].setData(9, 1);
				}
				
				loc = rt_pos;
				params[9] = loc;
			}
			
			int craft_loc = params[6] - arcValue(params[7], params[8], left_1 - params[5]);
			allActors[1].flush();
			allActors[1].setPosition(left_1, craft_loc);
		}
		
		player.animate();
		allActors[0].animate();
		allActors[1].animate();
		
		// the player sends actor 1 back
		if (player.params[9] == 2) {
			// A return can only happen once actor 1 is above a line 25% of the way down the
			// hitter's box.
			if (allActors[1].posY + allActors[1].params[6] <= player.posY + player.params[6] + player.params[8] * 25 / 100) {
				boolean hit = collides(player, allActors[1]);
				if (hit) {
					int tsx = 40, tsy = 47;
					
					if (player.action == player.baseAction + 3 + 2) {
				        tsx = 60;
				        tsy = 32;
					} else if (player.action == player.baseAction + 3 + 1 && params[11] < 5) {
				        tsx = 23;
				        tsy = 32;
					} else if (allActors[1].posX <= player.posX + player.params[5] + 40 * player.params[7] / 100) {
				        tsx = 50;
				        tsy = 35;
					}
					
					// new arc size as a percentage of the screen
					params[7] = tsx * 240 / 100;
					params[8] = tsy * 242 / 100;
					
					params[5] = player.posX - params[7];
					params[6] = player.posY + player.params[6];
					
					allActors[1].posY = player.posY + player.params[6];
					params[10] = -1;
					
					player.setData(9, 1);
				}
			}
		}
		
		// actor 0 sends actor 1 back
		if (allActors[0].params[9] == 1) {
			if (allActors[1].posY + allActors[1].params[6] <= allActors[0].posY + allActors[0].params[6] + allActors[0].params[8] * 25 / 100) {
				boolean hit = collides(allActors[0], allActors[1]);
				if (hit) {
					// shot type: random below p[4], else chosen by distance
					int weapon = 0;
					
		            // When the roll is below p[4], the shot is random (0..2). Otherwise, -1 picks
		            // the shot whose landing spot is farthest from the player. Offsets outside x
		            // 121..240 count as distance 0.
		            int priorityRandom = GameScreen.nextRandom() % 100;
		            if (priorityRandom < params[4])
		                weapon = priorityRandom % 3;
					else
		                weapon = -1;
					
					int tsx = 40, tsy = 47, ts_sp = allActors[0].action;
					
					// distance from the landing spot of each shot to the player
		            int distCont = 0;
					int baseX = allActors[0].posX + 144;
					if (baseX > 120 && baseX <= 240)
						distCont = GameScreen.abs(baseX - player.posX);
					
					int distLaser = 0;
					baseX = allActors[0].posX + 55;
					if (baseX > 120 && baseX <= 240)
						distLaser = GameScreen.abs(baseX - player.posX);
					
					int distMini = 0;
					baseX = allActors[0].posX + 96;
					if (baseX > 120 && baseX <= 240)
						distMini = GameScreen.abs(baseX - player.posX);
					
		            if (weapon == 0 || (weapon < 0 && distCont >= distLaser && distCont >= distMini)) {
				        tsx = 60;
				        tsy = 32;
				        ts_sp = allActors[0].baseAction + 3 + 2;
					} else if (weapon == 1 || (weapon < 0 && distLaser >= distMini)) {
				        tsx = 23;
				        tsy = 32;
				        ts_sp = allActors[0].baseAction + 3 + 3;
					}
		            
					// new arc size as a percentage of the screen
					params[7] = tsx * 240 / 100;
					params[8] = tsy * 242 / 100;
					
		            params[5] = allActors[0].posX;
					params[6] = allActors[0].posY + allActors[0].params[6];
					
					allActors[1].posY = allActors[0].posY + allActors[0].params[6];
					params[10] = 1;
					
					allActors[0].setData(9, 0);
					
					if (ts_sp != allActors[0].action) {
						allActors[0].setAction(ts_sp);
						allActors[0].setState(1);
					}
				}
			}
		}
        
		// actor 1 has landed
		if (params[13] == 0 && allActors[1].posY > player.posY) {
            // && binds tighter than ||, so the test is (p[5]>0 and x<120) or the arc ends past
            // 240.
            if (params[5] > 0 && allActors[1].posX < 120 || params[5] + params[7] > 240) {
                if (Game.isRallyMode()) {
					Game.nextRally();
					
					params[7] = GameScreen.abs(player.posX - allActors[0].posX);
					params[8] = 77;
					
					params[5] = allActors[0].posX;
					params[6] = allActors[0].posY + allActors[0].params[6];
					
					params[10] = 1;
					
					allActors[0].setData(9, 0);
					// The next arc starts after 10 frames.
					params[13] = 10;
                } else {
					Game.result = Game.rollResult(50, 50);
					allActors[0].setAction(allActors[0].baseAction + 2);
                }
			} else if (Game.isRallyMode()) {
				params[7] = GameScreen.abs(player.posX - allActors[0].posX);
				params[8] = 77;
				
				params[5] = player.posX;
				params[6] = player.posY + player.params[6];
				
				params[10] = -1;
				player.setData(9, 1);
				
				params[13] = 10;
			} else
				allActors[0].setAction(allActors[0].baseAction + 1);
			
			allActors[1].posY = player.posY;
			
			if (!Game.isRallyMode()) {
				allActors[0].setState(3);
				
				endTurn(player, true);
				return;
			}
		} else if (done) {
			Game.result = 1;
			allActors[0].setAction(allActors[0].baseAction + 2);
			
			endTurn(player, true);
			
			// endTurn may clear Game.result, and the action is changed after that.
			if (Game.isRallyMode() && Game.result == 0)
				allActors[0].setAction(allActors[0].baseAction + 1);
		}
	}

	/** Draws the player (or the overlay in phase 1) and then every other actor. */
	private void drawAll(Graphics g, Actor player, Actor[] allActors, int action) {
		if (action == 1) {
			Game.drawOverlay(g);
			return;
		}
		
		player.needsRedraw = true;
		player.drawSprite(g);
		
		for (int i = 0; i < allActors.length; i++) {
			if (needsRedraw || Game.redrawMode == 0)
				allActors[i].needsRedraw = true;
			
	        allActors[i].drawSprite(g);
		}
	}

	/** Advances actor 1 one step along the arc described by p[5]..p[10]. */
	private void recomputeSlot(Actor[] allActors) {
		int loc = params[9];
		int left_1;
        if (allActors[1].posX >= params[5] + (params[7] >> 1)) {
            int rt_pos = loc + params[1] * params[10];
            left_1 = solveInterpolation(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], rt_pos);
            
            // passed the top of the arc
            if (rt_pos < params[6] - params[8])
	            rt_pos = interpolate(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], left_1);
			
			loc = rt_pos;
            params[9] = loc;
		} else {
            int rt_pos = loc - params[1] * params[10];
            left_1 = solveInterpolation(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], rt_pos);
            
            // passed the top of the arc
            if (rt_pos <= params[6] - params[8])
	            rt_pos = interpolate(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], left_1);
			
			loc = rt_pos;
            params[9] = loc;
        }
		
        int craft_loc = params[6] - arcValue(params[7], params[8], left_1 - params[5]);
        allActors[1].flush();
        allActors[1].setPosition(left_1, craft_loc);
		
		allActors[1].animate();
        allActors[0].animate();
	}

	/** Resets the scene state and marks the selected pair among actors 6 to 17. */
	private void resetScene(Actor player, Actor[] allActors) {
		player.setState(3);
		
		params[4] = -1;
		params[5] = 0;
		params[6] = -1;
		
		params[8] = 0;
		params[15] = -1200;
		params[19] = 0;
		params[18] = 0;
		
        for (int loc = 0; loc < 12; loc++) {
            // Actors 6..17 are six pairs. The pair numbered selectedIndex is flagged, but never in
            // rally mode.
            boolean opt = loc / 2 == Game.selectedIndex && !Game.isRallyMode();
            allActors[6 + loc].setData(9, opt ? 1 : 0);
        }
        
		Game.showGuide(allActors[5].params[1], 5);
		
		// The timer covers p[1]+p[2] units of p[0] each.
		int tempo = params[0] * (params[1] + params[2]);
		Game.startTimer(tempo, false);
	}

}
