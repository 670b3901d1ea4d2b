import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int kind;
	public Sprite sprite;
	public int action;
	public int frame;
	public int posX;
	public int posY;
	public int[] params;
	public int frame2;
	public int speed;
	public int active;
	public int baseAction;
	public int homeX;
	public int homeY;
	public boolean needsRedraw;

	private void updateMovement(Actor lb, Actor[] lbs) {
		int x = lb.posX;
		int y = lb.posY;
		int newAction = lb.action;
		boolean moved = false;
		boolean hit = false;

		if (((GameScreen.keysHeld & 4096) != 0) || ((GameScreen.keysHeld & 16) != 0)) {
			x -= 9;
			newAction = lb.baseAction + 3 + 3;
			moved = true;
		} else if (((GameScreen.keysHeld & 8192) != 0) || ((GameScreen.keysHeld & 64) != 0)) {
			x += 9;
			newAction = lb.baseAction + 3 + 1;
			moved = true;
		}

		if (((GameScreen.keysHeld & 1024) != 0) || ((GameScreen.keysHeld & 4) != 0)) {
			y -= 9;
			newAction = lb.baseAction + 3 + 2;
			moved = true;
		} else if (((GameScreen.keysHeld & 2048) != 0) || ((GameScreen.keysHeld & 256) != 0)) {
			y += 9;
			newAction = lb.baseAction + 3 + 0;
			moved = true;
		}

		int time;
		boolean bonusActive = Game.isBonusActive();
		if (bonusActive) {
			this.params[19] += 100;
			time = this.params[19];
		} else {
			time = Game.currentTime();
		}
		// start the next wave once none is running and its start time has come
		if (this.params[6] == -1 && time >= this.params[5] && this.params[4] < this.params[0] - 1) {
			if (!bonusActive) {
				this.params[4]++;
			}
			this.params[5] = time;
			this.params[6] = GameScreen.nextRandom() % 3;
			this.params[8] = 1;
			if (this.params[4] >= this.params[0] - 1) {
				this.params[8] = this.params[3];
				if (this.params[8] == 4) {
					this.params[6] = 2;
				}
			} else if (this.params[4] == this.params[0] - 2 && this.params[3] == 4) {
				this.params[8] = 2;
			}
			if (this.params[8] == 2 && this.params[6] == 2) {
				this.params[6] = GameScreen.nextRandom() % 2;
			}
			this.params[7] = GameScreen.nextRandom() % 2;
			this.params[9] = this.params[1];
			if (this.params[8] > 1) {
				this.params[9] /= 2;
			}
			this.params[12] = 1;
			switch (this.params[6]) {
				case 0:
					this.params[11] = y;
					this.params[13] = frameCoord(lbs[0].sprite, 0, lbs[0].frame2, 0, 0, 0);
					this.params[14] = frameCoord(lbs[0].sprite, 0, lbs[0].frame2, 0, 0, 1);
					break;

				case 1:
					this.params[11] = x;
					this.params[13] = frameCoord(lbs[0].sprite, 2, lbs[0].frame2, 0, 0, 2);
					this.params[14] = frameCoord(lbs[0].sprite, 2, lbs[0].frame2, 0, 0, 3);
					break;

				case 2: {
					// The diagonal target row lies at least 48 pixels from the player, picked from
					// whichever side of the 48..290 field has more room. With y=100, above=52 and
					// below=190, so the offset is drawn from 0..189 and raised to 48 if smaller.
					int above = y - 48;
					int below = 290 - y;
					int range = above > below ? above : below;
					int offset = GameScreen.nextRandom() % range;
					if (offset < 48) {
						offset = 48;
					}
					if (this.params[8] < 4) {
						this.params[10] = y + (GameScreen.nextRandom() % 2 == 0 ? offset : -offset);
					} else {
						this.params[10] = y - offset;
					}
					// params[11] is the row the line from (0, params[10]) through the player
					// reaches at x=240, so the diagonal passes exactly through the player's
					// position at launch.
					this.params[11] = interpolate(0, this.params[10], x, y, 240);
					this.params[16] = x;
					this.params[17] = y;
					this.params[13] = frameCoord(lbs[0].sprite, 7, lbs[0].frame2, 0, 0, 2);
					this.params[14] = frameCoord(lbs[0].sprite, 7, lbs[0].frame2, 0, 0, 3);
				}
				break;
			}
		}
		// Elapsed time since launch drives every position below, so positions are recomputed from
		// scratch each frame rather than stepped.
		int elapsed = time - this.params[5];
		int count = this.params[8];

		// Every actor in the wave is flushed before being moved so its previous screen area is
		// redrawn.
		for (int l = 0; l < count; ++l) {
			lbs[0 + l].flush();
		}
		if (elapsed < this.params[9]) {
			switch (this.params[6]) {
				case 0: {
					if (count == 1) {
						// Moves from just off the left edge (-params[14]) to just past the right;
						// with params[9]=1000 and elapsed=500 it sits about halfway. params[7]==0
						// mirrors it to run right to left.
						int posA = (240 - this.params[13] + this.params[14]) * elapsed / this.params[9] - this.params[14];

						if (this.params[7] == 0) {
							posA = 240 - posA;
						}

						lbs[0].setPosition(posA, this.params[11]);
					} else {
						// With two actors, each crosses only half the width in the doubled
						// duration, so they move toward each other from opposite edges and meet in
						// the middle.
						int posA = (240 + this.params[14]) * elapsed / (2 * this.params[9]) - this.params[14];
						lbs[0].setPosition(posA, this.params[11]);
						lbs[1].setPosition(240 - posA, this.params[11]);
					}
					// params[12] is a one-shot flag set at launch so the animation cell and state
					// are assigned only on the first frame of a wave.
					if (this.params[12] == 1) {
						if (count == 1) {
							lbs[0].setCell(this.params[7] == 1 ? 0 : 1);
							lbs[0].setState(3);
						} else {
							lbs[0].setCell(0);
							lbs[1].setCell(1);
							lbs[0].setState(3);
							lbs[1].setState(3);
						}
						this.params[12] = 0;
					}
				}

				break;
				case 1: {
					if (count == 1) {
						int posB = (242 - this.params[13] + this.params[14]) * elapsed / this.params[9] - this.params[14];

						if (this.params[7] == 0) {
							posB = 290 - posB;
						}
						lbs[0].setPosition(this.params[11], posB);
					} else {
						int posB = (242 + this.params[14]) * elapsed / (2 * this.params[9]) - this.params[14];
						lbs[0].setPosition(this.params[11], posB);
						lbs[1].setPosition(this.params[11], 290 - posB);
					}
					if (this.params[12] == 1) {
						if (count == 1) {
							lbs[0].setCell(this.params[7] == 1 ? 2 : 3);
							lbs[0].setState(3);
						} else {
							lbs[0].setCell(2);
							lbs[1].setCell(3);
							lbs[0].setState(3);
							lbs[1].setState(3);
						}
						this.params[12] = 0;
					}
				}

				break;
				case 2: {
					if (count == 1) {
						int px = (240 + this.params[14]) * elapsed / this.params[9] - this.params[14];
						int py = interpolate(0, this.params[10], 240, this.params[11], px);
						if (this.params[7] == 0) {
							px = 240 - px;
						}
						lbs[0].setPosition(px, py);
					} else if (count == 4) {
						// In the four-actor wave, travel is measured from the stored start point
						// params[16], so the lead actor converges on where the player stood at
						// launch.
						int px = (this.params[16] + this.params[14]) * elapsed / this.params[9] - this.params[14];
						int py = interpolate(0, this.params[10], 240, this.params[11], px);
						lbs[0].setPosition(px, py);
						// the other three mirror the first one around the start point
						int mirrorX = this.params[16] + (240 - this.params[16]) * (this.params[16] - px) / this.params[16];
						int mirrorY = this.params[17] + (242 - this.params[17]) * (this.params[17] - py) / this.params[17];
						lbs[1].setPosition(mirrorX, py);
						lbs[2].setPosition(px, mirrorY);
						lbs[3].setPosition(mirrorX, mirrorY);
					}

					if (this.params[12] == 1) {
						if (count == 1) {
							int cell = this.params[7] == 1 ? this.params[10] < this.params[11] ? 6 : 4 : this.params[10] < this.params[11] ? 7 : 5;
							lbs[0].setCell(cell);
							lbs[0].setState(3);
						} else if (count == 4) {
							lbs[0].setCell(6);
							lbs[1].setCell(7);
							lbs[2].setCell(4);
							lbs[3].setCell(5);

							for (int l = 0; l <= 3; ++l) {
								lbs[l].setState(3);
							}
						}
						this.params[12] = 0;
					}
				}
				break;
			}

			for (int l = 0; l < count; ++l) {
				Actor actor = lbs[0 + l];
				actor.animate();
				if (overlaps(lb, lbs[l])) {
					hit = true;
				}
			}
		} else {
			// When the wave's duration has run out, the next wave is scheduled params[2] after
			// now, and params[6]=-1 marks that no wave is running.
			Game.advance();
			this.params[6] = -1;
			this.params[5] = time + this.params[2];
			if (count > 1) {
				// A multi-actor wave leaves a smoke effect in slot 4 at the first actor's last
				// position; cell 8 is used for pairs and 9 for the four-actor wave.
				this.params[15] = elapsed;

				Actor smoke = lbs[4];
				if (smoke.active != 0) {
					smoke.flush();
				}

				smoke.setPosition(lbs[0].posX, lbs[0].posY);
				smoke.setCell(count == 2 ? 8 : 9);
				smoke.setState(2);
			}
			for (int l = 0; l < count; ++l) {
				Actor actor = lbs[0 + l];
				actor.flush();
				// Finished wave actors are parked off screen at (-100,-100) so later overlap
				// checks cannot hit them.
				actor.setPosition(-100, -100);
				actor.animate();
			}
			this.params[8] = 0;
		}

		if (lbs[4].active != 0) {
			lbs[4].animate();
		}
		if (moved) {
			lb.flush();

			int lx1 = frameCoord(lb.sprite, lb.action, lb.frame2, x, y, 0);
			int lx2 = frameCoord(lb.sprite, lb.action, lb.frame2, x, y, 1);

			// Clamps x so the player's frame stays inside the 240-wide area starting at this
			// actor's posX; the shift uses the frame extent, not the anchor.
			if (lx2 > this.posX + 0 + 240) {
				x = this.posX + 0 + 240 - (lx2 - x);
			} else if (lx1 < this.posX + 0) {
				x = this.posX + 0 + (x - lx1);
			}

			lb.posX = x;
			lx1 = frameCoord(lb.sprite, lb.action, lb.frame2, x, y, 2);
			lx2 = frameCoord(lb.sprite, lb.action, lb.frame2, x, y, 3);

			// The vertical play area runs from 28 to 290, clamped by frame extent in the same way.
			if (lx2 > 290) {
				y = 290 - (lx2 - y);
			} else if (lx1 < 28) {
				y = 28 + (y - lx1);
			}

			lb.posY = y;
			lb.setPosition(x, y);

			if (!Game.isBonusActive()) {
				for (int l = 0; l < 2; ++l) {
					// Only the two pickups in the current lane's slots are checked. Collecting one
					// counts in params[18] and clears its data flag so it is neither drawn nor
					// counted again.
					Actor enemy = lbs[6 + Game.lane * 2 + l];
					if (enemy.params[9] == 1 && overlaps(lb, enemy)) {
						this.params[18]++;
						enemy.setData(9, 0);
						enemy.flush();
					}
				}
			}
			if (lb.action != newAction) {
				lb.setCell(newAction);
				lb.setState(3);
			} else {
				lb.animate();
			}
		}

		// A hit ends the turn at once. Otherwise the turn ends only after the last wave has
		// finished and the timer is done, with the result graded by pickups: one gives 2, two give
		// 3, any other count gives 1.
		if (hit || this.params[4] >= this.params[0] - 1 && this.params[6] == -1 && Game.isDone()) {
			if (!hit) {
				lb.setData(9, 1);
				if (this.params[18] == 1) {
					Game.result = 2;
				} else if (this.params[18] == 2) {
					Game.result = 3;
				} else {
					Game.result = 1;
				}
			}
			endTurn(lb, true);
		}
	}

	private void drawGroup2(Graphics dc, Actor lb, Actor[] plbs, int pass) {
		if (pass == 1) {
			Game.drawOverlay(dc);
			return;
		}

		int count = this.params[8];
		for (int i = 0; i < count; ++i) {
			Actor actor = plbs[i];
			actor.needsRedraw = true;
			actor.drawSprite(dc);
		}
		if (plbs[4].active != 0) {
			Actor actor = plbs[4];
			actor.needsRedraw = true;
			actor.drawSprite(dc);
		}
		for (int l = 0; l < 2; ++l) {
			Actor actor = plbs[6 + Game.lane * 2 + l];
			if (actor.params[9] == 1) {
				actor.needsRedraw = true;
				actor.drawSprite(dc);
			}
		}

		lb.needsRedraw = true;
		lb.drawSprite(dc);
	}

	private void resetAll(Actor[] lbs) {
		this.params[7] = 0;
		this.params[8] = 0;
		this.params[9] = -1;
		this.params[10] = -1;
		this.params[11] = -1;
		this.params[12] = this.params[3];

		lbs[1].setState(3);
		Game.setTimer(this.params[1], false);
		GameScreen.enableKeyLog();
	}

	private void handleFire(Actor lb, Actor[] lbs) {
		boolean pressed = false;

		if (lb.action < lb.baseAction + 3) {
			lb.setCell(lb.baseAction + 3 + 0);
			lb.finishState();
			GameScreen.clearKeyQueue();
			if (this.params[2] > 0) {
				// The first press deadline is one interval of the total duration split into
				// params[2]+1 parts, pulled earlier by a lead time.
				this.params[9] = this.params[1] / (this.params[2] + 1) - this.params[3] / (2 * this.params[2]);
			}
		}
		lbs[1].animate();
		int queueSize = GameScreen.getQueueSize();
		for (int l = 0; l < queueSize; ++l) {
			int queuedKey = GameScreen.getQueuedKey(l);
			if (queuedKey == 32 || queuedKey == 16384) {
				if (this.params[7] < this.params[0]) {
					++this.params[7];
					if (this.params[7] == 1) {
						lbs[1].setCell(2);
						lbs[1].setState(3);
					}
				}
				pressed = true;
			}
		}
		GameScreen.clearKeyQueue();
		int time = Game.currentTime();

		if (time >= this.params[9] && this.params[8] < this.params[2]) {
			int share;
			++this.params[8];
			this.params[10] = time;
			// The next deadline is the following equal slice of params[1]. With params[1]=3000 and
			// params[2]=2, the deadlines fall at 1000, 2000 and 3000.
			this.params[9] = (this.params[8] + 1) * this.params[1] / (this.params[2] + 1);

			lbs[0].setCell(0);
			lbs[0].setState(1);
			if (this.params[8] == this.params[2]) {
				share = this.params[12];
			} else {
				int slice;
				// The remaining budget in params[12] is split across the windows still to come. A
				// random share between half and one and a half of a slice is capped by what
				// remains, and the last window takes the rest. If slice is 0, the modulo throws.
				slice = this.params[12] / (this.params[2] - this.params[8] + 1);

				share = slice / 2 + GameScreen.nextRandom() % slice;
				if (share > this.params[12]) {
					share = this.params[12];
				}
			}

			this.params[12] -= share;
			this.params[11] = time + share;
		}

		if (this.params[9] >= 0 && this.params[9] < this.params[1] && this.params[9] - time < this.params[4]) {
			if (lbs[0].action != lbs[0].baseAction + 3) {
				lbs[0].setCell(3);
				lbs[0].setState(1);
			}
		} else if (time >= this.params[10] && time < this.params[11]) {
			if (lbs[0].action != lbs[0].baseAction + 4) {
				lbs[0].setCell(4);
				lbs[0].setState(1);
			}
		} else if (lbs[0].action != lbs[0].baseAction + 0) {
			lbs[0].setCell(0);
			lbs[0].setState(1);
		}

		lbs[0].animate();
		if (lbs[1].action == 2) {
			// Maps the press count onto the meter's frames, so reaching params[0] presses shows
			// the last frame.
			int frameIndex = (lbs[1].frameCount() - 1) * this.params[7] / this.params[0];
			lbs[1].setFrame(frameIndex);
		}

		if (pressed) {
			if (this.params[7] > this.params[0]>>1 && lb.action != lb.baseAction + 3 + 1) {
				lb.setCell(lb.baseAction + 3 + 1);
			}
			lb.setState(1);
		}

		lb.animate();
		boolean done = false;

		// A press inside the open window ends the turn with the success cell. Reaching the full
		// press count instead resolves the outcome through Game.
		if (time >= this.params[10] && time < this.params[11] && pressed) {
			lbs[0].setCell(1);
			lbs[0].setState(1);
			done = true;
		} else if (this.params[7] == this.params[0]) {
			lbs[1].setCell(5);
			lbs[1].setState(3);
			lbs[1].posY = lbs[1].homeY;

			Game.result = Game.resolveOutcome(this.params[5], this.params[6]);
			lb.setData(9, 1);
			done = true;
		}

		if (done || Game.isDone()) {
			GameScreen.disableKeyLog();
			endTurn(lb, true);
		}
	}

	private static void drawPair(Graphics dc, Actor lb, Actor[] lbs, int pass) {
		if (pass == 1) {
			return;
		}

		Actor actor = lbs[0];
		actor.needsRedraw = true;
		actor.drawSprite(dc);
		actor = lbs[1];
		actor.needsRedraw = true;
		// Clips to the meter's rectangle stored in its params 5..8 so only the filled part is
		// drawn, then restores the full 240x320 screen clip.
		dc.setClip(actor.posX + actor.params[5], actor.homeY + actor.params[6], actor.params[7], actor.params[8]);
		actor.drawSprite(dc);
		dc.setClip(0, 0, 240, 320);
		lb.needsRedraw = true;
		lb.drawSprite(dc);
	}

	private static void refreshFirst(Actor[] lbs) {
		Actor actor = lbs[1];
		actor.animate();
	}

	private void startRound(Actor lb, Actor[] lbs) {
		Game.setCounter(lbs[0].params[1], 0);
		Game.setTimer(this.params[0], false);
		this.params[7] = 1;
		this.params[9] = 0;
		this.params[8] = this.params[1];

		lbs[7].setState(3);
		lbs[4].setState(3);
		lbs[5].setState(3);
		lbs[6].setState(3);

		lb.setCell(lb.baseAction + 3 + 0);
		lb.setState(3);
	}

	private void updateRound(Actor lb, Actor[] lbs) {
		boolean c = false;
		lb.animate();

		lbs[7].animate();
		lbs[4].animate();
		lbs[5].animate();
		lbs[6].animate();

		if (GameScreen.keysPressed != 0 && this.params[9] == 0) {
			this.params[9] = -1;
			lb.setCell(lb.baseAction + 3 + 1);
			lb.setState(1);
		}
		lbs[7].flush();

		if (this.params[9] == 0) {
			// swing back and forth around the home position
			lb.flush();
			lb.posX += this.params[7] * this.params[3];
			// The swing reverses at params[6] pixels either side of homeX and is clamped there so
			// it never overshoots.
			if (lb.posX - lb.homeX >= this.params[6]) {
				lb.posX = lb.homeX + this.params[6];
				this.params[7] = -1;
			}
			if (lb.homeX - lb.posX >= this.params[6]) {
				lb.posX = lb.homeX - this.params[6];
				this.params[7] = 1;
			}
			lbs[7].posX = lb.posX;
		} else {
			// params[9] is the drop direction: 0 means held, 1 means moving down, -1 means moving
			// up, 25 pixels per frame.
			lbs[7].posY += this.params[9] * 25;
			boolean c2 = false;
			for (int l = 0; l < this.params[1]; ++l) {
				if (overlaps(lbs[7], lbs[4 + l])) {
					c2 = true;
					if (lbs[4 + l].params[9] > 0) {
						this.params[9] = 1;
						lbs[4 + l].setCell(lbs[4 + l].baseAction + 1);
						lbs[4 + l].setState(1);
						lbs[4 + l].flush();
					} else if (lbs[7].posY <= lbs[4].posY + 22) {
						c = true;
						lbs[7].setData(9, 0);
					}
				}
			}
			if (!c2 && lbs[7].posY <= lbs[4].posY + lbs[4].sprite.frameHeight(0)) {
				this.params[9] = 1;
			}
			if (overlaps(lbs[7], lb)) {
				this.params[9] = 0;
				lb.setCell(lb.baseAction + 3 + 0);
				lb.setState(3);
			}
		}
		// Each target is counted down only once, because its data flag is cleared as soon as it
		// has become inactive.
		if (lbs[4].active == 0 && lbs[4].params[9] > 0) {
			lbs[4].setData(9, 0);
			--this.params[8];
		}
		if (lbs[5].active == 0 && lbs[5].params[9] > 0) {
			lbs[5].setData(9, 0);
			--this.params[8];
		}
		if (lbs[6].active == 0 && lbs[6].params[9] > 0) {
			lbs[6].setData(9, 0);
			--this.params[8];
		}
		if (this.params[8] == 0) {
			c = true;
			Game.result = Game.resolveOutcome(this.params[4], this.params[5]);
			lb.params[9] = 2;
			for (int l = 8; l < 14; ++l) {
				lbs[l].setState(3);
			}
		}
		if (c || Game.isDone()) {
			endTurn(lb, true);
		}
	}

	private static void moveTowardTargets(Actor[] lbs) {
		for (int l = 8; l < 14; ++l) {
			int dist;
			lbs[l].animate();
			int dx = lbs[l + 6].posX - lbs[l].posX;
			int dy = lbs[l + 6].posY - lbs[l].posY;
			if (dx != 0) {
				dist = GameScreen.abs(dx);
				// Steps 3 pixels toward the paired target in slot l+6 and snaps the last 2 or
				// fewer, so it never oscillates around the target.
				if (dist <= 2) {
					lbs[l].posX = lbs[l + 6].posX;
				} else if (dx < 0) {
					lbs[l].posX -= 3;
				} else {
					lbs[l].posX += 3;
				}
			}
			if (dy != 0) {
				dist = GameScreen.abs(dy);
				if (dist <= 2) {
					lbs[l].posY = lbs[l + 6].posY;
				} else if (dy < 0) {
					lbs[l].posY -= 3;
				} else {
					lbs[l].posY += 3;
				}
			}
		}
	}

	private void drawAll2(Graphics dc, Actor lb, Actor[] lbs, int pass) {
		if (pass == 1) {
			Game.drawOverlay(dc);
		}

		if (pass != 2) {
			for (int l = 0; l < 8; ++l) {
				// Kind-21 actors are drawn only while their data flag is set. Slot 7 is drawn only
				// while it is in flight (params[9] != 0).
				if (lbs[l].kind != 21 || lbs[l].kind == 21 && lbs[l].params[9] > 0) {
					if (l != 7 || l == 7 && this.params[9] != 0) {
						Actor actor = lbs[l];
						actor.needsRedraw = true;
						actor.drawSprite(dc);
					}
				}
			}
		}

		if (pass != 1) {
			lb.needsRedraw = true;
			lb.drawSprite(dc);
		}
		if (pass == 2 && Game.result > 0) {
			for (int l = 8; l < 14; ++l) {
				Actor actor = lbs[l];
				actor.needsRedraw = true;
				actor.drawSprite(dc);
			}
		}
	}

	private void startGame(Actor lb, Actor[] lbs) {
		// The positions are stored shifted left by 4, a fixed-point form with 16 units per pixel.
		this.params[2] = lbs[10].posX << 4;
		this.params[3] = lbs[10].posY << 4;
		this.params[7] = 0;
		this.params[8] = 0;
		this.params[4] = 0;
		this.params[9] = 0;
		// Both timestamps start one full params[0] in the past, so the first checks against them
		// are already satisfied.
		this.params[5] = -this.params[0];
		this.params[6] = -this.params[0];
		this.params[10] = -1;
		this.params[11] = 0 + Game.lane;
		lbs[this.params[11]].setState(3);
		lbs[7].setCell(1);
		lbs[7].finishState();
		Game.setTimer(1900, false);

		paintScene(Game.graphics, lb, lbs, 1);
	}

}
