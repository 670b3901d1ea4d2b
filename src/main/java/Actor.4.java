import javax.microedition.lcdui.Graphics;

// Models one moving game object and its per-frame logic.
public final class Actor {
	public boolean needsRedraw;
	public Sprite sprite;
	public int frame;
	public int action;
	public int active;
	public int posX;
	public int baseAction;
	public int posY;
	public int homeX;
	public int homeY;
	public int[] params;
	public int frame2;

	private void updateAi(Actor self, Actor[] actors) {
		int startX = 0;
		int startY = 0;
		boolean moved = false;
		boolean collided = false;
		int prevAction = 0;
		boolean roundOver = false;
		roundOver = Game.isRoundOver();
		prevAction = self.action;
		for (int i = 0; i < 5; i++) {
			actors[i].animate();
			if (actors[i].active == 0) {
				actors[i].setCell(actors[i].baseAction);
				actors[i].setState(3);
			}
		}
		if (GameScreen.keysHeld != 0) {
			startX = self.posX;
			startY = self.posY;
			if ((GameScreen.keysHeld & 0x1000) != 0 || (GameScreen.keysHeld & 0x10) != 0 || (GameScreen.keysHeld & 2) != 0 || (GameScreen.keysHeld & 0x80) != 0) {
				startX -= 8;
				moved = true;
				prevAction = self.baseAction + 3 + 2;
			}
			if ((GameScreen.keysHeld & 0x2000) != 0 || (GameScreen.keysHeld & 0x40) != 0 || (GameScreen.keysHeld & 8) != 0 || (GameScreen.keysHeld & 0x200) != 0) {
				startX += 8;
				moved = true;
				prevAction = self.baseAction + 3 + 3;
			}
			if ((GameScreen.keysHeld & 0x400) != 0 || (GameScreen.keysHeld & 4) != 0 || (GameScreen.keysHeld & 2) != 0 || (GameScreen.keysHeld & 8) != 0) {
				startY -= 8;
				moved = true;
				prevAction = self.baseAction + 3 + 1;
			}
			if ((GameScreen.keysHeld & 0x800) != 0 || (GameScreen.keysHeld & 0x100) != 0 || (GameScreen.keysHeld & 0x80) != 0 || (GameScreen.keysHeld & 0x200) != 0) {
				startY += 8;
				moved = true;
				prevAction = self.baseAction + 3 + 0;
			}
			if (moved) {
				// Keep the moved actor inside this actor's area (params[0] wide, params[1] high).
				if (startX < posX) {
					startX = posX;
				} else if (startX > posX + params[0]) {
					startX = posX + params[0];
				}
				if (startY < posY) {
					startY = posY;
				} else if (startY > posY + params[1]) {
					startY = posY + params[1];
				}
				if (self.action != prevAction) {
					self.setCell(prevAction);
					self.setState(3);
				} else {
					self.animate();
				}
				self.setPosition(startX, startY);
			}
		}
		// With no movement the actor is reset to its current state so a walking animation does not
		// keep running.
		if (!moved && self.action != self.baseAction) {
			self.setState(3);
		}
		// params[8] equal to params[9] means the previous target was reached, so a new target is
		// chosen; otherwise actors[0] keeps travelling from params[8] toward params[9].
		if (params[8] == params[9]) {
			int idx1 = 0;
			int idx2 = 0;
			int idx3 = 0;
			int dist1 = -1;
			int dist2 = -1;
			int lastIdx = params[8];
			for (int i = 0; i < 3; i++) {
				// Cycles through indices 1..4 only, wrapping 4 back to 1, so with params[8] in
				// 1..4 the three passes visit every other actor once.
				lastIdx = lastIdx >= 4 ? 1 : lastIdx + 1;
				// Rank the three other path actors (indices 1..4 excluding the current one) by
				// lineDistance from self to the line from actors[params[8]] to each candidate;
				// idx1 gets the largest, idx3 the smallest.
				int dist = lineDistance(self.posX, self.posY, actors[params[8]].posX, actors[params[8]].posY, actors[lastIdx].posX, actors[lastIdx].posY);
				if (dist > dist1) {
					idx3 = idx2;
					idx2 = idx1;
					dist2 = dist1;
					idx1 = lastIdx;
					dist1 = dist;
				} else if (dist > dist2) {
					idx3 = idx2;
					idx2 = lastIdx;
					dist2 = dist;
				} else {
					idx3 = lastIdx;
				}
			}
			// params[4] and params[5] are percent weights: e.g. params[4]=50, params[5]=30 picks
			// idx1 for rolls 0..49, idx2 for 50..79 and idx3 for 80..99.
			int roll = GameScreen.nextRandom() % 100;
			if (roll < params[4]) {
				params[9] = idx1;
			} else if (roll < params[4] + params[5]) {
				params[9] = idx2;
			} else {
				params[9] = idx3;
			}
			// The speed in params[3] is stored unsigned first and then negated when the target
			// lies left of the source, so the sign always follows the travel direction.
			params[3] = GameScreen.abs(params[3]);
			if (actors[params[9]].posX < actors[params[8]].posX) {
				params[3] = 0 - params[3];
			}
			int x1 = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame2, actors[params[9]].posX, actors[params[9]].posY, 0);
			int x2 = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame2, actors[params[9]].posX, actors[params[9]].posY, 1);
			int y = frameCoord(actors[params[9]].sprite, actors[params[9]].action, actors[params[9]].frame2, actors[params[9]].posX, actors[params[9]].posY, 2);
			actors[5].flush();
			// actors[5] is centred horizontally between the two frame x coordinates, e.g. 10 and
			// 30 give 20.
			actors[5].posX = x1 + x2 >> 1;
			actors[5].posY = y;
			actors[5].setState(2);
			actors[params[8]].setCell(actors[params[8]].baseAction + 1);
			actors[params[8]].setState(1);
		} else {
			// A vertical segment has no slope to interpolate on, so y advances by the unsigned
			// speed, signed toward the target.
			if (actors[params[8]].posX == actors[params[9]].posX) {
				startX = actors[0].posX;
				int m = GameScreen.abs(params[3]);
				if (actors[params[9]].posY < actors[params[8]].posY) {
					m = 0 - m;
				}
				startY = actors[0].posY + m;
			} else {
				startX = actors[0].posX + params[3];
				startY = interpolate(actors[params[8]].posX, actors[params[8]].posY, actors[params[9]].posX, actors[params[9]].posY, startX);
			}
			boolean atCeiling = false;
			// Each target index has its own arrival test on one axis, so arrival means reaching or
			// passing the target along its approach side.
			if (params[9] == 2) {
				atCeiling = startY <= actors[2].posY;
			} else if (params[9] == 3) {
				atCeiling = startX <= actors[3].posX;
			} else if (params[9] == 4) {
				atCeiling = startY >= actors[4].posY;
			} else {
				atCeiling = startX >= actors[1].posX;
			}
			if (atCeiling) {
				startX = actors[params[9]].posX;
				startY = actors[params[9]].posY;
				int targetDist = squaredDistance(actors[params[8]].posX, actors[params[8]].posY, actors[params[9]].posX, actors[params[9]].posY);
				int ownerDist = squaredDistance(actors[params[9]].posX, actors[params[9]].posY, self.posX, self.posY);
				// Switching source to the target needs self within 48 percent of the squared
				// source-target distance; as squared values, that is about 0.69 of the straight
				// distance.
				int threshold = 48 * targetDist / 100;
				if (ownerDist <= threshold) {
					params[8] = params[9];
				}
			}
			actors[0].setPosition(startX, startY);
			// On contact the stage is drawn from params[6]..params[7] and actors[0] snaps back
			// onto self.
			if ((collided = checkCollision(self, actors[0])) != false) {
				Game.stage = Game.randomStage(params[6], params[7]);
				self.setData(9, 1);
				actors[0].setPosition(self.posX, self.posY);
			}
		}
		actors[5].animate();
		if (roundOver || collided) {
			endTurn(self, true);
		}
	}

	private void paintFrame(Graphics g, Actor self, Actor[] actors, int phase) {
		boolean drawProjAfter = false;
		self.needsRedraw = true;
		if (phase == 1) {
			Game.drawHud(g);
		}
		for (int i = 1; i < 5; i++) {
			if (needsRedraw || phase == 1 || Game.mode == 0) {
				actors[i].needsRedraw = true;
			}
			if (i < 4) {
				boolean collide = false;
				// Self is drawn before an actor it can pass that lies lower on screen, so the
				// lower sprite overlaps it; index 2 is excluded from this ordering.
				if (self.needsRedraw && phase != 1 && i != 2 && (collide = canPass(self, actors[i])) && self.posY < actors[i].posY) {
					self.drawSprite(g);
					actors[i].needsRedraw = true;
				}
				actors[i].drawSprite(g);
			}
		}
		if (Game.mode == 0 || phase == 0 || phase == 1 && Game.stage == 0) {
			actors[0].needsRedraw = true;
		}
		if (self.posY + self.params[6] > actors[0].posY + actors[0].params[6] + (actors[0].params[8] >> 1)) {
			actors[0].drawSprite(g);
		}
		if (phase != 1) {
			self.drawSprite(g);
			// When self extends below actors[4], actors[4] is drawn after self with the clip set
			// to self's frame.
			if (frameCoord(self.sprite, self.action, self.frame2, self.posX, self.posY, 3) > frameCoord(actors[4].sprite, actors[4].action, actors[4].frame2, actors[4].posX, self.posY, 2) && !actors[4].needsRedraw) {
				drawProjAfter = true;
				actors[4].needsRedraw = true;
			}
			if (needsRedraw && actors[5].active != 0 && Game.mode == 1) {
				actors[5].needsRedraw = true;
			}
			actors[5].drawSprite(g);
		}
		actors[0].drawSprite(g);
		if (drawProjAfter && phase != 2) {
			setClipForFrame(g, self.sprite, self.action, self.frame2, self.posX, self.posY);
		}
		actors[4].drawSprite(g);
	}

	private void initRound2(Actor self, Actor[] actors) {
		params[6] = params[4];
		params[7] = params[5];
		params[10] = 0;
		params[9] = -1;
		params[11] = -1;
		self.setData(9, 2);
		for (int i = 0; i <= 3; i++) {
			actors[4].writeCell(i, 0, 0);
		}
		int idx = GameScreen.nextRandom() % 4;
		actors[idx].setCell(actors[idx].baseAction + 5);
		actors[idx].setState(1);
		Game.setTimer(actors[6].params[1], 6);
		Game.setFlag(params[2], false);
	}

	private void updateTargets(Actor self, Actor[] actors) {
		boolean roundOver = false;
		roundOver = Game.isRoundOver();
		boolean destroyed = false;
		int timer = Game.getTimer();
		int aliveCount = 0;
		for (int i = 0; i <= 3; i++) {
			int cellVal = actors[4].readCell(i, 0);
			if (cellVal != 0) {
				// A target expires once the elapsed timer reaches its stored duration; its slot
				// then holds the despawn animation length as a cooldown.
				if (timer - actors[4].readCell(i, 1) >= actors[4].readCell(i, 2)) {
					cellVal = 0;
					actors[4].writeCell(i, 0, cellVal);
					actors[4].writeCell(i, 2, animLength(actors[i].sprite, actors[i].action) + 0);
					actors[i].setState(4);
				}
			}
			if (cellVal == 0) {
				aliveCount++;
			}
		}
		if (params[11] == -1) {
			int maxResources = params[4] + params[5];
			int availRes = params[6] + params[7];
			int timeLeft = params[2] - (params[0] + (animLength(actors[0].sprite, 1) << 1));
			// Spawns only while fewer than params[3] targets are shown and remaining resources
			// exceed the share that time still allows, e.g. 10 total, half time left, spawn while
			// more than 5 remain.
			if (4 - aliveCount < params[3] && timer < timeLeft && availRes > (timeLeft - timer) * maxResources / timeLeft) {
				int startSlot = GameScreen.nextRandom() % 4;
				int scanIdx = startSlot;
				// Scans all four slots once from a random start, wrapping 3 to 0, and stops at the
				// first successful spawn.
				for (int j = 4; j > 0; j--) {
					if (actors[4].readCell(scanIdx, 0) == 0 && actors[4].readCell(scanIdx, 2) == 0) {
						// Chance rises with both remaining resources (up to 75) and elapsed time
						// (up to 25).
						int spawnChance = availRes * 75 / maxResources + timer * 25 / timeLeft;
						int spawnRoll = GameScreen.nextRandom() % 100;
						if (spawnRoll < spawnChance) {
							int fruitPct = 0;
							if (params[4] > 0) {
								fruitPct = params[6] * 100 / params[4];
							}
							int veggiePct = 0;
							if (params[5] > 0) {
								veggiePct = params[7] * 100 / params[5];
							}
							// The type whose remaining fraction is larger spawns, fruit winning
							// ties; nothing spawns once both are used up.
							int spawnType = fruitPct >= veggiePct ? 1 : 2;
							if (fruitPct > 0 || veggiePct > 0) {
								actors[4].writeCell(scanIdx, 0, spawnType);
								actors[scanIdx].setCell(actors[scanIdx].baseAction + spawnType);
								actors[scanIdx].setState(1);
								actors[4].writeCell(scanIdx, 1, timer);
								// Lifetime shrinks linearly from params[1] at the start to
								// params[0] at timeLeft.
								int duration = params[0] + (timeLeft - timer) * (params[1] - params[0]) / timeLeft;
								actors[4].writeCell(scanIdx, 2, duration);
								if (spawnType == 1) {
									params[6]--;
								} else {
									params[7]--;
								}
								break;
							}
						}
					}
					scanIdx = scanIdx >= 3 ? 0 : scanIdx + 1;
				}
			}
		}
		for (int i = 0; i <= 3; i++) {
			actors[i].animate();
			int ttype = actors[4].readCell(i, 0);
			int tdur = actors[4].readCell(i, 2);
			// The cooldown counts down one per frame only in empty slots, so a slot cannot respawn
			// straight after a target leaves.
			if (ttype == 0 && tdur > 0) {
				actors[4].writeCell(i, 2, tdur - 1);
			}
		}
		actors[5].animate();
		if (params[11] == -1) {
			if (self.params[9] == 2) {
				boolean moved = false;
				if ((GameScreen.keysPressed & 0x1000) != 0 || (GameScreen.keysPressed & 0x10) != 0) {
					params[9] = 3;
					moved = true;
				} else if ((GameScreen.keysPressed & 0x2000) != 0 || (GameScreen.keysPressed & 0x40) != 0) {
					params[9] = 1;
					moved = true;
				} else if ((GameScreen.keysPressed & 0x400) != 0 || (GameScreen.keysPressed & 4) != 0) {
					params[9] = 0;
					moved = true;
				} else if ((GameScreen.keysPressed & 0x800) != 0 || (GameScreen.keysPressed & 0x100) != 0) {
					params[9] = 2;
					moved = true;
				}
				if (moved) {
					// params[8] counts the remaining movement steps; 2 means two frames to reach
					// the chosen hole.
					params[8] = 2;
					self.setData(9, 1);
				}
			} else {
				int startX = self.posX;
				int startY = self.posY;
				self.animate();
				if (params[8] == 1) {
					Actor ref = null;
					if (params[9] < 0) {
						ref = self;
						startX = ref.homeX;
						startY = ref.homeY;
						self.setData(9, 2);
					} else {
						ref = actors[params[9]];
						startX = ref.posX;
						startY = ref.posY;
						int val = actors[4].readCell(params[9], 0);
						// Type 1 scores; type 2 or an empty hole ends the round through
						// params[11].
						if (val == 1) {
							params[10]++;
						} else if (val == 2) {
							params[11] = params[9];
						}
						if (val != 0) {
							actors[4].writeCell(params[9], 0, 0);
							actors[params[9]].setCell(actors[params[9]].baseAction + 3 + val - 1);
							actors[params[9]].setState(1);
							actors[4].writeCell(params[9], 2, animLength(actors[params[9]].sprite, actors[params[9]].action) + 0);
						} else {
							actors[params[9]].setCell(10);
							actors[params[9]].setState(1);
							params[11] = params[9];
						}
						params[9] = -1;
						params[8] = 2;
					}
				} else {
					Actor ref = params[9] < 0 ? self : actors[params[9]];
					// Moves a 1/params[8] share of the remaining vertical distance each frame, so
					// the last step lands exactly.
					startY += (ref.homeY - self.posY) / params[8];
					if (ref.homeX != self.posX) {
						startX = solveInterpolation(self.posX, self.posY, ref.homeX, ref.homeY, startY);
					}
					params[8]--;
				}
				self.setPosition(startX, startY);
			}
		}
		int t = actors[5].baseAction + (params[10] >= 1 ? 1 : 2);
		if (t != actors[5].action) {
			actors[5].setCell(t);
			actors[5].setState(3);
		}
		if (params[11] != -1 && actors[params[11]].active == 0) {
			destroyed = true;
		}
		if (roundOver || destroyed) {
			// Score thresholds map hits to stage 1, 2 or 3, and zero hits show the failure cell.
			if (roundOver && params[11] == -1) {
				if (params[10] >= 1) {
					Game.stage = 1;
					if (params[10] >= 3) {
						Game.stage = 3;
					} else if (params[10] >= 2) {
						Game.stage = 2;
					}
					actors[5].setCell(actors[5].baseAction + 1);
					int idx = GameScreen.nextRandom() % 4;
					actors[idx].setCell(actors[idx].baseAction + 9);
					actors[idx].setState(1);
				} else {
					actors[5].setCell(actors[5].baseAction + 2);
				}
			}
			endTurn(self, true);
			if (Game.stage == 0 && actors[5].action != actors[5].baseAction + 2) {
				actors[5].setCell(actors[5].baseAction + 2);
				actors[5].setState(3);
			}
		}
	}

	private void paintAll(Graphics g, Actor self, Actor[] actors, int phase) {
		if (phase == 1) {
			Game.drawHud(g);
		}
		for (int i = 0; i < actors.length; i++) {
			actors[i].needsRedraw = phase != 1;
			actors[i].drawSprite(g);
		}
		if (phase == 0) {
			if (needsRedraw) {
				self.needsRedraw = true;
			}
			self.drawSprite(g);
		}
	}

	private static void checkWin(Actor[] actors) {
		int defeated = 0;
		for (int i = 0; i <= 3; i++) {
			actors[i].animate();
			if (actors[i].active == 0) {
				defeated++;
			}
		}
		actors[5].animate();
		if (defeated == 4) {
			Game.endGame(0);
		}
	}

	private void startPhase(Actor self, Actor[] actors) {
		int arcHeight = params[2];
		params[4] = params[3];
		params[5] = params[0];
		params[7] = 0;
		params[8] = 0;
		params[9] = actors[0].posX;
		actors[3].needsRedraw = false;
		actors[0].setState(3);
		actors[2].setState(3);
		actors[2].needsRedraw = false;
		int range = actors[0].posX - self.posX;
		int startX = self.posX + (range >> 1);
		actors[2].setPosition(startX, params[5]);
		params[6] = 0 - arcHeight;
		actors[1].posX = actors[2].posX;
		actors[1].needsRedraw = false;
		Game.setTimer(actors[4].params[1], 4);
		int totalTime = 0;
		for (int i = 0; i < params[3]; i++) {
			// Estimated duration sums two crossings per round, each step being one unit slower as
			// the divisor grows.
			totalTime += ((actors[0].posX - self.posX) / arcHeight) << 1;
			arcHeight++;
		}
		Game.setFlag(totalTime, true);
	}

	private void advance(Actor self, Actor[] actors) {
		boolean hitTile = false;
		boolean hitRecoil = false;
		boolean blocked = false;
		// A negative params[6] on the first round starts with a fixed -6 step; positive steps use
		// 25 on the last round and 20 otherwise.
		int incX = params[6] < 0 && params[4] == params[3] ? -6 : params[6];
		if (params[6] > 0) {
			incX = params[4] <= 1 ? 25 : 20;
		}
		self.animate();
		if (self.active == 0 && self.action == self.baseAction + 3) {
			self.setCell(self.baseAction);
			self.setState(3);
		}
		actors[2].animate();
		if (actors[2].active == 0) {
			if (actors[2].action == actors[2].baseAction + 1) {
				actors[2].setCell(actors[2].baseAction + 2);
			}
			if (actors[2].action == actors[2].baseAction + 3) {
				actors[2].setCell(actors[2].baseAction + 0);
			}
			actors[2].setState(3);
		}
		actors[3].animate();
		int nx = actors[2].posX + incX;
		int ny = 0;
		if (incX < 0) {
			int arcH = params[9] - self.posX;
			int dy = self.posY - arcValue(arcH, self.posY - params[5], nx - self.posX);
			ny = dy;
		} else {
			ny = interpolate(actors[2].posX, actors[2].posY, actors[0].posX, params[10], nx);
		}
		actors[2].setPosition(nx, ny);
		if (params[4] > 0) {
			if (incX > 0) {
				if (nx >= actors[0].posX) {
					hitTile = true;
					actors[2].setPosition(actors[0].posX, actors[2].posY);
					params[4]--;
					if (params[4] == 0) {
						actors[0].setCell(actors[0].baseAction + 1);
						actors[0].setState(1);
						hitTile = false;
					} else {
						actors[0].animate();
						self.setData(9, 0);
						params[5] += params[1] / params[3];
						if (params[5] >= actors[2].posY) {
							// When the new height is at or above the projectile, the turn point
							// lies twice the target distance out.
							params[9] = (actors[0].posX << 1) + self.posX;
						} else {
							int offsetX = actors[0].posX - self.posX;
							int offsetY = self.posY - actors[2].posY;
							int rangeY = self.posY - params[5];
							params[9] = actors[0].posX + offsetY * offsetX / (rangeY << 1);
						}
						actors[2].setCell(actors[2].baseAction + 3);
						actors[2].setState(1);
						actors[3].setPosition(actors[2].posX, actors[2].posY);
						actors[3].setState(2);
					}
					// track is a third of the reach height; distLeft is clamped below 3*track so
					// pct stays under 100.
					int track = (self.posY - (self.posY + self.params[6] - actors[2].params[8] - actors[2].params[6])) / 3;
					int distLeft = actors[0].posY <= actors[2].posY ? 1 : actors[0].posY - actors[2].posY;
					if (distLeft >= track * 3) {
						distLeft = track * 3 - 1;
					}
					int pct = distLeft * 100 / (track * 3);
					// Both first tests use 75, so the +2 branch is never reached: under 75 adds 3,
					// otherwise 1.
					if (pct < 75) {
						params[8] += 3;
					} else if (pct < 75) {
						params[8] += 2;
					} else {
						params[8]++;
					}
				}
			} else {
				if (GameScreen.keysPressed != 0) {
					if (self.params[9] == 0) {
						if (params[4] == 1) {
							self.setCell(self.baseAction + 3 + 1);
						} else {
							self.setCell(self.baseAction + 3);
						}
						self.setState(1);
						self.setData(9, 2);
						params[7] = 3;
					}
				}
				if (params[7] > 0) {
					hitRecoil = checkCollision(self, actors[2]);
					params[7]--;
				}
				// Reaching self's x without a hit ends the turn; a hit inside the 3-frame window
				// reverses the projectile.
				blocked = nx <= self.posX;
				if (blocked && !hitRecoil) {
					endTurn(self, true);
				} else if (hitRecoil) {
					params[7] = 0;
					params[6]--;
					params[10] = self.posY - actors[2].posY <= 0 ? actors[0].posY : actors[0].posY + (actors[2].posY - self.posY);
					actors[2].setCell(actors[2].baseAction + 1);
					actors[2].setState(1);
				}
				if (blocked) {
					actors[2].setPosition(self.posX, self.posY);
				}
			}
		} else {
			actors[0].animate();
			// The projectile must pass 240 pixels beyond its frame origin before the stage is
			// scored.
			int boundary = actors[2].posX - frameCoord(actors[2].sprite, actors[2].action, actors[2].frame2, actors[2].posX, actors[2].posY, 0) + 240;
			if (nx > boundary) {
				// The stage is the average score per round.
				int nextStage = params[8] / params[3];
				Game.stage = nextStage;
				self.setData(9, 1);
				endTurn(self, true);
			}
		}
		actors[1].flush();
		actors[1].posX = actors[2].posX;
		// Any bounce reverses the horizontal step for the next frame.
		if (hitTile || hitRecoil) {
			params[6] *= -1;
		}
	}

}
