import javax.microedition.lcdui.Command;

public final class GameCanvas2 {
    private static final int SPIN_ANGLE_HIGH;
    private static final int SPIN_ANGLE_LOW;
    private static int[] layoutTable;
    private static final int BASE_WIDTH;
    private static final int BASE_HEIGHT;
    private static int paddleMaxSpeed;
    private static int spinStrength;
    private static int ballSpeedCap;
    private static int ballSpeedLimit;
    private static int ballAcceleration;
    private int[] brickHitCounts = new int[9];
    private int[] itemTypes;
    private int itemCount;
    private int[] itemX;
    private int[] itemY;
    private int[] itemVelocityY;
    private int itemWidth;
    private int itemHeight;
    private int[] itemKindPool;
    private static final int[] ITEM_DROP_CHANCE;
    private long score;
    private static final int[] BRICK_POINTS;
    private static int cellWidth;
    private static int cellHeight;
    private static int ballWidth;
    private static int boardOffsetY;
    private static int boardOffsetX;
    private static int ballHeight;
    private static int ballHalfWidth;
    private static int fieldWidth;
    private static int stuckBallLift;
    private int paddleX = 0;
    private int paddleY = 0;
    private int paddleWidth;
    private int paddleHalfWidth;
    private int fallMargin;
    private int ballCount;
    private int removedBalls;
    private int lostBalls;
    private int[] ballX;
    private int[] ballY;
    private int[] ballVelX;
    private int[] ballVelY;
    private int[] ballStepX;
    private int[] ballStepY;
    private int[] spinRate;
    private int[] ballSpeed;
    private int[] spinRemaining;
    private int[] spinAngle;
    private int[] ballIdleFrames;
    private boolean[] ballStuck;
    private int[] ballStuckOffset;
    private int[] ballBrickCombo;
    private int[] ballPaddleCombo;
    private boolean[] ballHitSinceBounce;
    private int[][] bricks;
    private int[][] brickStrength;
    private int[] cellLeft;
    private int[] cellTop;
    private int[] cellEdgeX;
    private int[] cellEdgeY;
    protected Command pauseCommand;
    private static int dropSpeedBase;
    private static int dropSpeedFactor;
    protected boolean running;
    private int[] pendingBalls;
    private int paddleHitTime;
    private int paddleBounceVelX;
    private int paddleBounceVelY;
    private int paddleBounceStepX;
    private int paddleBounceStepY;
    private int paddleBounceX;
    private int paddleBounceY;
    private int paddleHitOffset;
    private int paddleSpinRate;
    private int paddleSpinAmount;
    private int paddleBounceAngle;
    private int paddleBounceSpeed;
    private int[] hitCol;
    private int[] hitRow;
    private int[] hitX;
    private int[] hitY;
    private boolean[] hitFlipX;
    private boolean[] hitFlipY;
    private int[] hitStepX;
    private int[] hitStepY;
    private int[] hitTime;
    private int[] candidateCells;
    private static boolean positionalBounce;
    private int bestBrickCombo;
    private int bestPaddleCombo;
    private int paddleHits;
    private int bricksHit;
    private int ballsFallen;
    private int ballRetries;
    private int paddleVelocity;
    private int ballPower;
    private boolean stickyPaddle;
    private int lowestBallY;

    /**
     * Moves every free ball one frame, resolving brick and paddle contacts in up to six passes;
     * test enables the paddle check. Balls still pending after six passes are removed and counted
     * as lost.
     */
    private void updateBalls(boolean test) {
        try {
            int pendingCount = 0;
            lowestBallY = 0;
            for (int i = 0; i < ballCount; i++) {
                if (!ballStuck[i]) {
                    pendingBalls[pendingCount] = i;
                    pendingCount++;
                } else {
                    ballY[i] = paddleY - ballHeight;
                    lowestBallY = ballY[i];
                }
            }
            int passes = 0;
            while (pendingCount > 0) {
                // Give up on balls that still collide after too many passes
                if (++passes > 6) {
                    for (int j = pendingCount - 1; j >= 0; j--) {
                        removeSprite(j);
                        lostBalls++;
                        removedBalls++;
                    }
                    pendingCount = 0;
                    continue;
                }
                for (int p = pendingCount - 1; p >= 0; p--) {
                    int ball = pendingBalls[p];
                    boolean collided;
                    if (!ballStuck[ball]) {
                        int left = ballX[ball];
                        int right = left + ballWidth;
                        int top = ballY[ball];
                        int bottom = top + ballHeight;
                        int newLeft = left + ballStepX[ball];
                        int newRight = right + ballStepX[ball];
                        int newTop = top + ballStepY[ball];
                        int newBottom = bottom + ballStepY[ball];
                        int sweepLeft = Math.min(left, newLeft);
                        int sweepRight = Math.max(right, newRight);
                        int sweepTop = Math.min(top, newTop);
                        int sweepBottom = Math.max(bottom, newBottom);

                        // Collect the occupied cells covered by the swept rectangle
                        int firstCol = Math.max(sweepLeft / cellWidth, 0);
                        int lastCol = Math.min(sweepRight / cellWidth, 14);
                        int firstRow = Math.max(sweepTop / cellHeight, 0);
                        int lastRow = Math.min(sweepBottom / cellHeight, 29);
                        int cellCount = 0;
                        for (int col = firstCol; col <= lastCol; col++) {
                            for (int row = firstRow; row <= lastRow; row++) {
                                if (bricks[row][col] > 0) {
                                    candidateCells[cellCount] = row * 15 + col;
                                    cellCount++;
                                }
                            }
                        }

                        boolean hitSomething = false;
                        int hitTotal = 0;
                        int earliest = 999999999;
                        if (cellCount != 0) {
                            for (int k = cellCount - 1; k >= 0; k--) {
                                int cell = candidateCells[k];
                                int col = cell % 15;
                                int row = cell / 15;
                                int hitsBefore = hitTotal;
                                int cellLeftEdge = cellEdgeX[col];
                                int cellRightEdge = cellEdgeX[col + 1];
                                int cellTopEdge = cellEdgeY[row];
                                int cellBottomEdge = cellEdgeY[row + 1];
                                boolean canHitY = true;
                                boolean canHitX = true;
                                // Entry and exit times along X, in 1/1024 of the step
                                int contactX;
                                int enterX;
                                int exitX;
                                if (ballStepX[ball] > 0) {
                                    contactX = cellLeftEdge - ballWidth;
                                    // A side face shared with an occupied neighbour cannot be
                                    // struck, so a ball grazing a flat row of bricks bounces off
                                    // the row instead of off the inner joints.
                                    if (col > 0 && bricks[row][col - 1] > 0) {
                                        canHitX = false;
                                    }
                                    // Times are fractions of the remaining step scaled by 1024: 0
                                    // is the current position and 1024 the full step. With the
                                    // contact edge 5 units ahead and a step of 10, enterX is (5 <<
                                    // 10) / 10 = 512, halfway.
                                    enterX = ((contactX - ballX[ball]) << 10) / ballStepX[ball];
                                    exitX = ((cellRightEdge - ballX[ball]) << 10) / ballStepX[ball];
                                } else if (ballStepX[ball] < 0) {
                                    contactX = cellRightEdge;
                                    // Mirror of the rightward case: a face covered by the brick to
                                    // the right cannot take a side hit.
                                    if (col < 14 && bricks[row][col + 1] > 0) {
                                        canHitX = false;
                                    }
                                    enterX = ((cellRightEdge - ballX[ball]) << 10) / ballStepX[ball];
                                    exitX = ((cellLeftEdge - ballWidth - ballX[ball]) << 10) / ballStepX[ball];
                                } else {
                                    contactX = ballX[ball];
                                    enterX = 0;
                                    exitX = 999999999;
                                }
                                // Entry and exit times along Y
                                int contactY;
                                int enterY;
                                int exitY;
                                if (ballStepY[ball] > 0) {
                                    contactY = cellTopEdge - ballHeight;
                                    // A top face covered by the brick above cannot be hit from
                                    // above.
                                    if (row > 0 && bricks[row - 1][col] > 0) {
                                        canHitY = false;
                                    }
                                    enterY = ((contactY - ballY[ball]) << 10) / ballStepY[ball];
                                    exitY = ((cellBottomEdge - ballY[ball]) << 10) / ballStepY[ball];
                                } else if (ballStepY[ball] < 0) {
                                    contactY = cellBottomEdge;
                                    // A bottom face covered by the brick below cannot be hit from
                                    // below.
                                    if (row < 29 && bricks[row + 1][col] > 0) {
                                        canHitY = false;
                                    }
                                    enterY = ((cellBottomEdge - ballY[ball]) << 10) / ballStepY[ball];
                                    exitY = ((cellTopEdge - ballHeight - ballY[ball]) << 10) / ballStepY[ball];
                                } else {
                                    contactY = ballY[ball];
                                    enterY = 0;
                                    exitY = 999999999;
                                }
                                // The X and Y overlap intervals must intersect for the swept ball
                                // to touch the cell during this step.
                                if (exitX >= enterX && exitX >= enterY && exitY >= enterY && exitY >= enterX) {
                                    // The axis entered last is the face struck; equal entry times
                                    // with both faces open fall through to the corner case.
                                    if (canHitX && enterX > enterY) {
                                        // Side hit
                                        hitCol[hitTotal] = col;
                                        hitRow[hitTotal] = row;
                                        // The rest of the step after contact is kept so the ball
                                        // can finish its motion on a later pass.
                                        int remaining = 1024 - enterX;
                                        hitTime[hitTotal] = enterX;
                                        hitX[hitTotal] = contactX;
                                        hitY[hitTotal] = ballY[ball] + ((enterX * ballStepY[ball]) >> 10);
                                        hitStepX[hitTotal] = (remaining * ballStepX[ball]) >> 10;
                                        hitStepY[hitTotal] = (remaining * ballStepY[ball]) >> 10;
                                        hitFlipX[hitTotal] = true;
                                        hitFlipY[hitTotal] = false;
                                        hitTotal++;
                                    } else if (canHitY && enterY > enterX) {
                                        // Top or bottom hit
                                        hitCol[hitTotal] = col;
                                        hitRow[hitTotal] = row;
                                        int remaining = 1024 - enterY;
                                        hitTime[hitTotal] = enterY;
                                        hitY[hitTotal] = contactY;
                                        hitX[hitTotal] = ballX[ball] + ((enterY * ballStepX[ball]) >> 10);
                                        hitStepY[hitTotal] = (remaining * ballStepY[ball]) >> 10;
                                        hitStepX[hitTotal] = (remaining * ballStepX[ball]) >> 10;
                                        hitFlipY[hitTotal] = true;
                                        hitFlipX[hitTotal] = false;
                                        hitTotal++;
                                    } else if (canHitX && canHitY && enterX == enterY) {
                                        // Corner hit
                                        hitCol[hitTotal] = col;
                                        hitRow[hitTotal] = row;
                                        int remaining = 1024 - enterY;
                                        hitTime[hitTotal] = enterY;
                                        hitY[hitTotal] = contactY;
                                        hitX[hitTotal] = contactX;
                                        // Corner hits store unsigned step parts; the signs are set
                                        // again from the flipped velocity once the hit is applied.
                                        hitStepY[hitTotal] = Math.abs((remaining * ballStepY[ball]) >> 10);
                                        hitStepX[hitTotal] = Math.abs((remaining * ballStepX[ball]) >> 10);
                                        hitFlipY[hitTotal] = true;
                                        hitFlipX[hitTotal] = true;
                                        hitTotal++;
                                    }
                                }
                                // Tracks the earliest contact time; only hits at exactly that time
                                // are applied, so simultaneous hits on several bricks all take
                                // effect.
                                if (hitsBefore != hitTotal) {
                                    hitSomething = true;
                                    if (hitTime[hitTotal - 1] < earliest) {
                                        earliest = hitTime[hitTotal - 1];
                                    }
                                }
                            }
                        }

                        boolean paddleHit = false;
                        boolean reversedX = false;
                        // The paddle is checked only when test is set and the ball is moving down
                        // across the paddle line within this step.
                        if (test && sweepBottom > paddleY && ballVelY[ball] > 0) {
                            int ballBottom = ballY[ball] + ballHeight;
                            // Unlike the brick times, this divides by the velocity rather than the
                            // step, so contactTime has a different scale from enterX and enterY.
                            int contactTime = (paddleY - ballBottom) / ballVelY[ball];
                            int contactLeft = ballX[ball] + ((contactTime * ballVelX[ball]) >> 10);
                            int contactRight = contactLeft + ballWidth;
                            // The paddle's own motion is projected to the same contact time so a
                            // moving paddle can catch or miss the ball.
                            int paddleLeft = paddleX + ((contactTime * paddleVelocity) >> 10);
                            boolean onPaddle;
                            if (paddleLeft + paddleWidth >= contactLeft && paddleLeft <= contactRight) {
                                paddleSpinRate = 0;
                                paddleSpinAmount = 0;
                                int remaining = 1024 - contactTime;
                                paddleHitTime = contactTime;
                                paddleBounceY = paddleY - ballHeight - 1;
                                paddleBounceX = contactLeft;
                                int travelAngle = FixedMath.angle(ballStepX[ball], ballVelY[ball]);
                                int ballCenter = contactLeft + ballHalfWidth;
                                int paddleCenter = paddleLeft + paddleHalfWidth;
                                // Hit offset in 1/1024 units: 0 is a centred hit, and about plus
                                // or minus 1024 is a hit at the very edge.
                                paddleHitOffset = ((paddleCenter - ballCenter) << 10) / (paddleHalfWidth + ballHalfWidth);
                                int bounceAngle;
                                if (positionalBounce) {
                                    // Bounce angle depends on where the ball lands on the paddle
                                    int span = (paddleHalfWidth + ballHalfWidth) * 14 / 10;
                                    int sine = Trig.sin(((paddleCenter - ballCenter) << 10) / span * 90);
                                    // A centred hit gives 90 degrees (straight up), and off-centre
                                    // hits lean up to 85 degrees either way.
                                    bounceAngle = (90 << 10) - (((85 << 10) * -sine) >> 10);
                                    // Paddle speed as a fraction of paddleMaxSpeed in 1/1024
                                    // units; above 102 (about 10%) the hit adds spin.
                                    int speedRatio = (paddleVelocity << 10) / paddleMaxSpeed;
                                    int spin = (speedRatio * -1 * spinStrength) >> 10;
                                    if (Math.abs(speedRatio) > 102) {
                                        paddleSpinRate = -spin;
                                        int spinAmount = 0;
                                        paddleBounceAngle = bounceAngle;
                                        // Spin only acts when the angle is outside the
                                        // SPIN_ANGLE_LOW to SPIN_ANGLE_HIGH band; spinAmount is
                                        // the turn needed to bring it back to the band edge.
                                        if (spin > 0 && bounceAngle > SPIN_ANGLE_HIGH) {
                                            spinAmount = SPIN_ANGLE_HIGH - bounceAngle;
                                        } else if (spin < 0 && bounceAngle < SPIN_ANGLE_LOW) {
                                            spinAmount = SPIN_ANGLE_LOW - bounceAngle;
                                        }
                                        paddleSpinAmount = spinAmount;
                                    }
                                } else {
                                    int speedRatio = (paddleVelocity << 10) / paddleMaxSpeed;
                                    int spin = (speedRatio * -1 * spinStrength) >> 10;
                                    bounceAngle = travelAngle;
                                    if (Math.abs(speedRatio) > 102) {
                                        paddleSpinRate = -spin;
                                        int spinAmount = 0;
                                        paddleBounceAngle = travelAngle;
                                        if (spin > 0 && travelAngle > SPIN_ANGLE_HIGH) {
                                            spinAmount = SPIN_ANGLE_HIGH - travelAngle;
                                        } else if (spin < 0 && travelAngle < SPIN_ANGLE_LOW) {
                                            spinAmount = SPIN_ANGLE_LOW - travelAngle;
                                        }
                                        paddleSpinAmount = spinAmount;
                                    }
                                }
                                // Clamping to 5–185 degrees keeps the rebound from running level
                                // along the paddle.
                                int clampedAngle = Math.min(185 << 10, Math.max(5 << 10, bounceAngle));
                                int speed = FixedMath.hypot(ballVelX[ball], ballVelY[ball]);
                                paddleBounceSpeed = speed;
                                paddleBounceVelX = (Trig.cos(clampedAngle) * speed) >> 10;
                                // The new vertical velocity is always negative, so the ball always
                                // leaves the paddle upward.
                                paddleBounceVelY = -Math.abs((Trig.sin(clampedAngle) * speed) >> 10);
                                paddleBounceStepX = (paddleBounceVelX * remaining) >> 10;
                                paddleBounceStepY = (paddleBounceVelY * remaining) >> 10;
                                onPaddle = true;
                            } else {
                                onPaddle = false;
                            }
                            if (onPaddle) {
                                hitSomething = true;
                                // The paddle wins a tie with a brick, and a later paddle contact
                                // does not override an earlier brick hit.
                                if (paddleHitTime <= earliest) {
                                    paddleHit = true;
                                    earliest = paddleHitTime;
                                    // When the paddle reverses horizontal travel, the brick-hit X
                                    // flip must not undo it.
                                    if (paddleBounceVelX > 0 && ballVelX[ball] < 0) {
                                        reversedX = true;
                                    } else if (paddleBounceVelX < 0 && ballVelX[ball] > 0) {
                                        reversedX = true;
                                    }
                                    ballVelX[ball] = paddleBounceVelX;
                                    ballVelY[ball] = paddleBounceVelY;
                                    ballStepX[ball] = paddleBounceStepX;
                                    ballStepY[ball] = paddleBounceStepY;
                                    ballX[ball] = paddleBounceX;
                                    ballY[ball] = paddleBounceY;
                                    ballSpeed[ball] = paddleBounceSpeed;
                                    spinRate[ball] = paddleSpinRate;
                                    spinRemaining[ball] = paddleSpinAmount;
                                    spinAngle[ball] = paddleBounceAngle;
                                    ballBrickCombo[ball] = 0;
                                    // The paddle combo grows only if the ball hit a non-type-5
                                    // brick since its last bounce.
                                    if (ballHitSinceBounce[ball]) {
                                        ballPaddleCombo[ball]++;
                                        bestPaddleCombo = Math.max(ballPaddleCombo[ball], bestPaddleCombo);
                                    } else {
                                        ballPaddleCombo[ball] = 0;
                                    }
                                    ballHitSinceBounce[ball] = false;
                                    paddleHits++;
                                    ballIdleFrames[ball] = 0;
                                }
                            }
                        }

                        boolean hitApplied = false;
                        if (hitSomething) {
                            boolean flipX = false;
                            boolean flipY = false;
                            boolean forceDown = false;
                            // A sticky catch ends the ball's motion for this frame and parks it at
                            // the hit offset.
                            if (paddleHit && stickyPaddle) {
                                // Sticky paddle catches the ball
                                ballStepX[ball] = 0;
                                ballStepY[ball] = 0;
                                ballStuckOffset[ball] = -paddleHitOffset;
                                ballStuck[ball] = true;
                                collided = false;
                            } else {
                                for (int n = 0; n < hitTotal; n++) {
                                    boolean throughBrick = false;
                                    if (hitTime[n] == earliest) {
                                        hitApplied = true;
                                        int brick = bricks[hitRow[n]][hitCol[n]];
                                        if (brick != 5) {
                                            ballHitSinceBounce[ball] = true;
                                            ballIdleFrames[ball] = 0;
                                        }
                                        if (!paddleHit) {
                                            // At power 500, bricks no stronger than the ball are
                                            // passed through without deflecting it.
                                            if (ballPower == 500 && brick != 5 && brickStrength[hitRow[n]][hitCol[n]] <= ballPower) {
                                                throughBrick = true;
                                            }
                                            flipY = flipY || (!throughBrick && hitFlipY[n]);
                                            ballStepY[ball] = hitStepY[n];
                                            ballY[ball] = hitY[n];
                                            ballStepX[ball] = hitStepX[n];
                                            ballX[ball] = hitX[n];
                                        }
                                        if (!reversedX) {
                                            flipX = flipX || (!throughBrick && hitFlipX[n]);
                                        }
                                        // A side hit on brick type 7 forces the ball downward
                                        // below.
                                        if (brick == 7 && !throughBrick && hitFlipX[n]) {
                                            forceDown = true;
                                        }
                                        // Points, combo and a possible item drop come only when
                                        // hitCell reports the hit.
                                        if (hitCol[n] >= 0 && hitCell(hitCol[n], hitRow[n], false, ballPower)) {
                                            ballBrickCombo[ball]++;
                                            bestBrickCombo = Math.max(ballBrickCombo[ball], bestBrickCombo);
                                            spawnItem(brick, hitCol[n], hitRow[n]);
                                        }
                                    }
                                }
                                if (hitApplied) {
                                    if (flipX) {
                                        ballVelX[ball] = -ballVelX[ball];
                                        spinRemaining[ball] = 0;
                                        spinRate[ball] = 0;
                                    }
                                    if (flipY) {
                                        ballVelY[ball] = -ballVelY[ball];
                                        spinRemaining[ball] = 0;
                                        spinRate[ball] = 0;
                                    }
                                    if (!paddleHit) {
                                        // Align the remaining step with the velocity, nudging out of the brick
                                        if (ballVelX[ball] < 0) {
                                            ballStepX[ball] = -Math.abs(ballStepX[ball]);
                                            if (flipX) {
                                                ballX[ball]--;
                                            }
                                        } else {
                                            ballStepX[ball] = Math.abs(ballStepX[ball]);
                                            if (flipX) {
                                                ballX[ball]++;
                                            }
                                        }
                                        if (ballVelY[ball] < 0) {
                                            if (forceDown) {
                                                ballVelY[ball] = Math.abs(ballVelY[ball]);
                                                ballStepY[ball] = Math.abs(ballStepY[ball]);
                                            } else {
                                                ballStepY[ball] = -Math.abs(ballStepY[ball]);
                                            }
                                            if (flipY) {
                                                ballY[ball]--;
                                            }
                                        } else {
                                            ballStepY[ball] = Math.abs(ballStepY[ball]);
                                            if (flipY) {
                                                ballY[ball]++;
                                            }
                                        }
                                    }
                                }
                                collided = hitSomething;
                            }
                        } else {
                            // Nothing in the way: take the whole step
                            ballX[ball] = newLeft;
                            ballY[ball] = newTop;
                            ballStepX[ball] = 0;
                            ballStepY[ball] = 0;
                            collided = hitSomething;
                        }
                    } else {
                        collided = false;
                    }

                    // A ball leaves the pending list only when it moved without collision;
                    // otherwise it is retried with the leftover step.
                    if (!collided) {
                        // Spin turns the direction by at most spinRate per frame until
                        // spinRemaining is used up, keeping the ball moving upward.
                        if (spinRemaining[ball] != 0) {
                            // Turn the ball by its spin, up to the remaining amount
                            int angle = spinAngle[ball];
                            int remainingSpin = spinRemaining[ball];
                            int turn;
                            if (spinRate[ball] > 0) {
                                turn = Math.min(spinRate[ball], spinRemaining[ball]);
                            } else {
                                turn = Math.max(spinRate[ball], spinRemaining[ball]);
                            }
                            remainingSpin = remainingSpin - turn;
                            int newAngle = angle + turn;
                            ballVelX[ball] = fromFixedRounded(Trig.cos(newAngle) * ballSpeed[ball]);
                            ballVelY[ball] = -Math.abs(fromFixedRounded(Trig.sin(newAngle) * ballSpeed[ball]));
                            if (remainingSpin == 0) {
                                spinRate[ball] = 0;
                                spinRemaining[ball] = 0;
                            } else {
                                spinRemaining[ball] = remainingSpin;
                                spinAngle[ball] = newAngle;
                            }
                        }
                        if (ballStuck[ball]) {
                            ballY[ball] = paddleY - stuckBallLift;
                        }
                        // Swap-remove keeps the list packed; iterating backward keeps the
                        // unvisited entries valid.
                        pendingBalls[p] = pendingBalls[pendingCount - 1];
                        pendingCount--;
                        lowestBallY = Math.max(ballY[ball], lowestBallY);
                    } else {
                        ballIdleFrames[ball]++;
                        ballRetries++;
                        // Each collision pass also speeds the ball up, capped by advanceBall.
                        advanceBall(ball, ballAcceleration);
                    }
                }
            }

            int killLine = paddleY + fallMargin;
            for (int i = ballCount - 1; i >= 0; i--) {
                // The next frame's step is the full velocity again.
                ballStepX[i] = ballVelX[i];
                ballStepY[i] = ballVelY[i];
                // Balls below the kill line count as fallen; balls out of bounds or idle for over
                // 200 retries count as lost.
                if (ballY[i] > killLine) {
                    removeSprite(i);
                    ballsFallen++;
                } else if (ballY[i] >= 0 && ballX[i] >= 0 && ballX[i] <= fieldWidth) {
                    if (ballIdleFrames[i] > 200) {
                        removeSprite(i);
                        lostBalls++;
                        removedBalls++;
                    }
                } else {
                    removeSprite(i);
                    lostBalls++;
                    removedBalls++;
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Accelerates a ball along its current direction, capping its speed.
     */
    private void advanceBall(int id, int ratio) {
        int vx = ballVelX[id];
        int vy = ballVelY[id];
        int curAngle = FixedMath.angle(vx, vy);
        int newVx = vx + fromFixedRounded(Trig.cos(curAngle) * ratio);
        int newVy = vy + fromFixedRounded(Trig.sin(curAngle) * ratio);
        if (FixedMath.magnitude(newVx, newVy) > ballSpeedLimit) {
            ballVelX[id] = fromFixedRounded(Trig.cos(curAngle) * ballSpeedCap);
            ballVelY[id] = fromFixedRounded(Trig.sin(curAngle) * ballSpeedCap);
            return;
        }
        ballVelX[id] = newVx;
        ballVelY[id] = newVy;
    }

    /**
     * Records a brick hit: counts it, may drop an item from the cell and adds the brick's points.
     */
    private void spawnItem(int v, int i, int j) {
        brickHitCounts[v]++;
        int randIndex = randomIndex(100);
        // Chance check against a percentage table entry, inclusive of the bound.
        if (randIndex <= ITEM_DROP_CHANCE[v]) {
            int rand = randomIndex(100);
            int itemType = itemKindPool[rand];
            if (itemCount < 30) {
                int x = cellLeft[i] + boardOffsetX - itemWidth / 2;
                int y = cellTop[j] + boardOffsetY - itemHeight / 2;
                itemTypes[itemCount] = itemType;
                // Item positions are stored with 10 fractional bits.
                itemX[itemCount] = x << 10;
                itemY[itemCount] = y << 10;
                itemVelocityY[itemCount] = -1 * dropSpeedFactor * (dropSpeedBase / 2);
                itemCount++;
            }
        }
        score += (long) BRICK_POINTS[v];
        bricksHit++;
    }
}
