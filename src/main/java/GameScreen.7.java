import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares one game.
 */
public final class GameScreen
        extends GameCanvas implements Runnable {

    public static short[][] tileData;
    public static int[] labels;
    public static int volume = 100;
    public static int screenWidth;
    public static int screenHeight;
    public static int textColor;
    public static int selectedIndex = -1;
    public static int menuItem = 0;
    public static int pointerX;
    public static int pointerY;
    public static int keyState;
    public static int originX;
    public static int originY;
    public static int layoutWidth;
    public static boolean paused;
    public static String[] texts = new String[121];
    public static int[] levelScores = new int[20];
    public static boolean soundOn = false;
    public static boolean vibrationOn;
    public static int level;
    public static String[] textLines;
    public static String title;
    public static short[] layoutData = new short[80];
    public static String message;
    public static String caption;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static String status;
    public static int specialAnimTime;
    /**
     * Shared pool of 120 balls; chains are singly linked through next, with -1 ending a chain.
     */
    public static Ball[] balls;
    /**
     * Index of each of the three chains' first ball, or -1 when that chain is empty.
     */
    public static int[] chainHeads;
    public static int insertStartTime;
    public static int insertOffsetX;
    public static int insertOffsetY;
    public static boolean insertAfter;
    /**
     * Index of the ball being inserted, or -1 when there is none.
     */
    public static int insertingBall;
    public static int insertAngle;
    public static int lastColor;
    public static int[] colorCounts;
    public static int leadingDistance;
    public static int[] insertSpacingTable;
    public static int effectCounter;
    public static byte[] levelData;
    public static int overlayY;
    public static int overlayX;
    public static int overlayPhase;
    public static int overlayFrame;
    public static int overlayAngle;
    public static int overlayWidth;
    public static int overlayHalfWidth;
    public static int overlayTimer;
    public static int overlayVelocityY;
    public static short[] overlayData;
    public static int overlayVelocityX;
    public static int overlayAccelX;
    public static int overlayAccelY;
    public static int maxSpeed;
    public static int speedAtMark1;
    public static int speedAtMark2;
    public static int speedAtEnd;
    public static int repeatChance;
    public static byte[] colorAvailable;
    public static short[] spriteData;
    public static int pendingEvent;
    public static int phase;
    public static int removedCount;
    public static int combo;
    public static int comboScore;
    public static int pathMark1;
    public static int pathMark2;
    public static boolean chainNearEnd;
    public static int dangerTime;
    public static int[] pathPoints;
    public static int pathLength;
    public static int pathPointCount;
    public static int introMode;
    public static int introEndTime;
    public static int introSpeed;
    public static int leadingChain;
    public static boolean chainReachedEnd;
    public static int clock;
    public static int frameTick;
    public static boolean chainFull;
    public static boolean silentRemoval;
    public static short[] frameTable;
    public static boolean finalAttempt;
    public static short lastSound;

    // Speed of a ball; recomputed every fourth tick while playing.
    private static int chainSpeed(int chain, int ball, int prev) {
        Ball[] pool = balls;
        // Speeds are only recomputed every fourth tick during phase 2; otherwise the stored speed
        // is returned unchanged.
        if (phase == 2 && (frameTick & 3) == 0) {
            int head;
            if ((head = chainHeads[chain]) < 0) {
                return 0;
            }
            int mark1 = pathMark1;
            int mark2 = pathMark2;
            boolean leading = false;
            // A ball leads its group when it is the head, has no predecessor, or follows a gap.
            if (ball == head || prev < 0 || pool[prev].gapAfter) {
                leading = true;
            }
            int speed;
            if (clock < introEndTime && introMode == 1) {
                if (leading && ball == chainTail(chain)) {
                    int target = introSpeed;
                    // Speeds ease towards the target by a quarter per update: a current 100 and a
                    // target 200 give (300 + 200) >> 2 = 125.
                    speed = pool[ball].speed * 3 + target >> 2;
                } else {
                    speed = 0;
                }
            } else if (pool[ball].kind == 7) {
                int dist;
                int target;
                // For kind 7 the target falls linearly with distance: from maxSpeed at the start
                // to speedAtMark1 at mark1, to speedAtMark2 at mark2, and to speedAtEnd at
                // pathLength. The divisors assume 0 < mark1 < mark2 < pathLength.
                if ((dist = pool[ball].distance) < mark1) {
                    target = speedAtMark1 + (maxSpeed - speedAtMark1) * (mark1 - dist) / mark1;
                } else if (dist < mark2) {
                    target = speedAtMark2 + (speedAtMark1 - speedAtMark2) * (mark2 - dist) / (mark2 - mark1);
                } else {
                    target = speedAtEnd + (speedAtMark2 - speedAtEnd) * (pathLength - dist) / (pathLength - mark2);
                }
                if (clock < introEndTime) {
                    target = introSpeed;
                }
                speed = pool[ball].speed * 3 + target >> 2;
            } else if (leading && prev >= 0) {
                // && binds tighter than ||, so the kind test only stops the group when the earlier
                // ball is not kind 7 and cannot join. The group also stops when either ball is in
                // state 6 or the gap is under half a spacing (16880).
                if (pool[prev].kind != 7 && !canJoin(pool[prev].kind, pool[ball].kind) || pool[prev].state == 6
                        || pool[ball].state == 6 || pool[ball].distance - pool[prev].distance < 16880) {
                    speed = 0;
                } else if (pool[prev].kind == 7) {
                    // A negative speed pulls the group backwards to close the gap, half again as
                    // fast while a combo is running.
                    speed = -(speedAtMark1 << 1);
                } else {
                    speed = -(speedAtMark1 << 1);
                    if (combo > 1) {
                        speed = speed * 3 >> 1;
                    }
                }
            } else {
                speed = pool[head].speed;
            }
            // The result is kept between -2 * maxSpeed and maxSpeed.
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
            if (speed < -2 * maxSpeed) {
                speed = -2 * maxSpeed;
            }
            return speed;
        }
        return pool[ball].speed;
    }

    private static int insertSpacing() {
        int elapsed;
        // From 256 ticks on, the full spacing of 33760 between neighbouring balls applies.
        if ((elapsed = clock - insertStartTime) >= 256) {
            return 33760;
        }
        // Before 256 ticks the spacing comes from an 8-entry table indexed by elapsed / 32; for
        // 100 ticks elapsed the index is 800 >> 8 = 3.
        return insertSpacingTable[elapsed << 3 >> 8];
    }

    // Moves every ball of a chain along the path; returns the distance reached.
    private static int moveChain(int chain, int step) {
        int prev = -1;
        Ball[] pool = balls;
        int head;
        if ((head = chainHeads[chain]) < 0) {
            return 0;
        }
        int pathIndex = pool[head].pathIndex;
        int x = pool[head].x;
        int y = pool[head].y;
        int speed = pool[head].speed;
        int distance = pool[head].distance;
        int count = 0;
        if (step >= 0) {
            pathIndex++;
        }
        int current = head;
        while (current >= 0) {
            int next = pool[current].next;
            // Balls being inserted are not advanced along the path; once no insertion is running
            // they are switched to state 3.
            if (balls[current].state >= 1 && balls[current].state < 3) {
                if (insertingBall < 0) {
                    pool[current].state = 3;
                }
                if (!pool[prev].gapAfter) {
                    step = insertSpacing() << 1;
                }
            } else {
                pathIndex = advanceOnPath(current, pathIndex, x, y, step);
                distance += step;
                // advanceOnPath returns -1 past the end of the path. When moving forward outside
                // phase 4, the head is parked on the second-to-last point and removed, leaving the
                // chain empty; any other ball is unlinked and freed.
                if (pathIndex == -1) {
                    if (phase != 4 && step >= 0) {
                        if (phase != 3) {
                            chainReachedEnd = true;
                        }
                        if (current == head) {
                            pool[current].x = pathPoints[pathPointCount - 2 << 1];
                            pool[current].y = pathPoints[(pathPointCount - 2 << 1) + 1];
                            pool[current].pathIndex = pathPointCount - 2;
                            removeHead(chain);
                            chainHeads[chain] = -1;
                        } else {
                            pool[current].next = -1;
                            pool[current].used = false;
                        }
                        if (current == insertingBall) {
                            insertingBall = -1;
                            return distance;
                        }
                    }
                    return distance;
                }
                x = pool[current].x;
                y = pool[current].y;
                // When moving backwards, the search for the next ball starts just after this
                // ball's path index.
                if (step < 0) {
                    pathIndex = pool[current].pathIndex + 1;
                }
                // Every later ball in the same group sits one spacing (33760) behind the one
                // before.
                step = 33760;
                pool[current].distance = distance;
            }
            pool[current].speed = speed;
            if (current == insertingBall) {
                if (insertAfter) {
                    moveInsertingBall(next);
                } else {
                    moveInsertingBall(prev);
                }
            }
            if (next < 0) {
                break;
            }
            if (pool[current].gapAfter) {
                int spacing = 0;
                int front = current;
                int back = next;
                // A ball in state 1 or 2 is still sliding into place, so it is skipped as an end
                // of the gap and the insertion spacing is used instead.
                if (balls[current].state >= 1 && balls[current].state < 3) {
                    spacing = insertSpacing();
                    front = prev;
                } else if (balls[next].state >= 1 && balls[next].state < 3) {
                    spacing = insertSpacing();
                    back = pool[next].next;
                }
                speed = chainSpeed(chain, back, current);
                step = 25 * speed;
                x = pool[back].x;
                y = pool[back].y;
                distance = pool[back].distance;
                if (step < 0) {
                    pathIndex = pool[back].pathIndex;
                } else {
                    pathIndex = pool[back].pathIndex + 1;
                }
                boolean closed;
                if (spacing > 0) {
                    // Closing is tested one tick ahead. The back ball's distance after its step
                    // must come within one spacing of the front ball, or within two insertion
                    // spacings while a ball is being inserted at the gap.
                    closed = pool[back].distance + step - pool[front].distance <= spacing << 1;
                } else {
                    closed = pool[back].distance + step - pool[front].distance <= 33760;
                }
                if (closed) {
                    pool[current].gapAfter = false;
                    if (spacing == 0 && canJoin(balls[front].kind, pool[back].kind)) {
                        pool[front].state = 7;
                    }
                    int behind = 0;
                    for (int b = back; b >= 0; b = pool[b].next) {
                        behind++;
                        if (pool[b].gapAfter) {
                            break;
                        }
                    }
                    // Speeds of the two touching groups are averaged by ball count. With three
                    // balls ahead at 100 (count 2) and two behind at -200, the merged speed is
                    // (300 - 400) / 5 = -20.
                    int merged = (pool[front].speed * (count + 1) + pool[back].speed * behind) / (1 + count + behind);
                    int push = 25 * speed;
                    if (spacing == 0) {
                        if (merged < 0) {
                            step = pool[back].distance + push - pool[front].distance - 33760;
                        } else {
                            step = 0;
                        }
                    } else if (merged < 0) {
                        step = pool[back].distance + push - pool[front].distance - (spacing << 1);
                    } else {
                        step = 0;
                    }
                    // A negative step means the groups overlap, so the loop restarts from the
                    // start of the front group and moves that whole group back by the overlap at
                    // the merged speed.
                    if (step < 0) {
                        speed = merged;
                        int start = groupStart(chain, front);
                        x = pool[start].x;
                        y = pool[start].y;
                        distance = pool[start].distance;
                        if (step < 0) {
                            pathIndex = pool[start].pathIndex;
                        } else {
                            pathIndex = pool[start].pathIndex + 1;
                        }
                        current = start;
                        count = positionInChain(chain, start);
                        continue;
                    }
                    pool[groupStart(chain, front)].speed = merged;
                    x = pool[front].x;
                    y = pool[front].y;
                    if (spacing > 0) {
                        step = spacing << 1;
                    } else {
                        step = 33760;
                    }
                    pathIndex = pool[front].pathIndex;
                    if (step >= 0) {
                        pathIndex++;
                    }
                    distance = pool[front].distance;
                }
            }
            count++;
            prev = current;
            current = next;
        }
        return distance;
    }

    // Slides a ball towards its slot beside the ball being inserted.
    private static void moveInsertingBall(int ball) {
        Ball[] pool = balls;
        int anchor = insertingBall;
        int startX = pool[ball].x;
        int startY = pool[ball].y;
        int anchorX = pool[anchor].x;
        int anchorY = pool[anchor].y;
        int curX = anchorX + insertOffsetX;
        int curY = anchorY + insertOffsetY;
        int spacing = 33760;
        int targetDistance;
        // advanceOnPath writes the slot one spacing after or before the anchor into the ball's x
        // and y, which become the target. The ball's current point is the anchor plus the stored
        // offset.
        if (insertAfter) {
            targetDistance = pool[anchor].distance + spacing;
            advanceOnPath(ball, pool[anchor].pathIndex + 1, anchorX, anchorY, spacing);
        } else {
            targetDistance = pool[anchor].distance - spacing;
            advanceOnPath(ball, pool[anchor].pathIndex, anchorX, anchorY, -spacing);
        }
        int targetX = pool[ball].x;
        int targetY = pool[ball].y;
        int dx = targetX - curX;
        int dy = targetY - curY;
        // The differences are shifted down by 8 before squaring to keep the products small.
        int shortDx = dx >> 8;
        int shortDy = dy >> 8;
        int stepX;
        int stepY;
        if (shortDx == 0) {
            stepX = 0;
            stepY = shortDy >= 0 ? 5000 : -5000;
        } else if (shortDy == 0) {
            stepY = 0;
            stepX = shortDx >= 0 ? 5000 : -5000;
        } else {
            int length;
            if ((length = isqrt(shortDx * shortDx + shortDy * shortDy) >> 4) != 0) {
                stepX = 5000 * shortDx / length;
                stepY = 5000 * shortDy / length;
            } else {
                stepX = 0;
                stepY = 0;
            }
        }
        int newX = curX + stepX;
        int newY = curY + stepY;
        // Each axis is clamped so a step never passes the target slot.
        if (curX <= targetX && newX > targetX) {
            newX = targetX;
        }
        if (curX >= targetX && newX < targetX) {
            newX = targetX;
        }
        if (curY <= targetY && newY > targetY) {
            newY = targetY;
        }
        if (curY >= targetY && newY < targetY) {
            newY = targetY;
        }
        pool[ball].x = newX;
        pool[ball].y = newY;
        insertOffsetX = newX - anchorX;
        insertOffsetY = newY - anchorY;
        pool[ball].distance += pathDistance(startX, startY, newX, newY);
        if (newX == targetX && newY == targetY) {
            insertAngle = -1;
            if (pool[ball].spin == 0) {
                // Leftover distance is folded into spin in [0, 53051) unless spin is already set,
                // and then the distance snaps to the slot.
                pool[ball].spin = (targetDistance - pool[ball].distance) % 53051;
                if (pool[ball].spin < 0) {
                    pool[ball].spin += 53051;
                }
            }
            pool[ball].distance = targetDistance;
        } else {
            insertAngle = angleOf(targetX - startX, startY - targetY);
        }
        // The insertion ends once the ball has arrived and 256 ticks have passed, or after 384
        // ticks whether it has arrived or not.
        if (newX == targetX && newY == targetY && clock - insertStartTime >= 256 || clock - insertStartTime >= 384) {
            if (pool[ball].spin == 0) {
                pool[ball].spin = (targetDistance - pool[ball].distance) % 53051;
                if (pool[ball].spin < 0) {
                    pool[ball].spin += 53051;
                }
            }
            pool[ball].distance = targetDistance;
            pool[ball].state = 3;
            insertingBall = -1;
        }
    }

    private static void updateChains() {
        int previous = -1;
        chainReachedEnd = false;
        chainNearEnd = false;
        leadingChain = -1;
        leadingDistance = 0;
        int chain;
        if ((chain = firstChainIndex()) < 0) {
            return;
        }
        int n = 0;
        while (n < 3) {
            int head;
            if ((head = chainHeads[chain]) >= 0 && head < 120) {
                int speed = chainSpeed(chain, head, -1);
                int step = 25 * speed;
                balls[head].speed = speed;
                int reached = moveChain(chain, step);
                // Effects spawn only in phase 4 and only when four random bits are all zero; every
                // fifth effect is a burst instead of a spark.
                if (phase == 4 && (randomBits() & 0x78) == 0) {
                    if (++effectCounter == 5) {
                        spawnBurst(balls[head].x, balls[head].y);
                        effectCounter = 0;
                    } else {
                        spawnSpark(balls[head].x, balls[head].y);
                    }
                }
                // join this chain's tail to the previous chain once they touch
                if ((phase == 2 || phase == 3) && previous >= 0 && chainHeads[previous] >= 0) {
                    int tail = head;
                    for (int b = head; b >= 0; b = balls[b].next) {
                        tail = b;
                    }
                    if (isTouching(tail, chainHeads[previous])) {
                        int otherHead = chainHeads[previous];
                        // The previous chain's head ball is dropped, and the rest of that chain is
                        // appended behind this tail, separated by a gap.
                        balls[tail].next = balls[otherHead].next;
                        removeBallAt(previous, 0);
                        chainHeads[previous] = -1;
                        balls[tail].gapAfter = true;
                    }
                }
                // Within 262144 of the path end in phase 2 the chain counts as near the end.
                // dangerTime is set only while it is 0, and the furthest such chain becomes
                // leadingChain.
                if (reached > pathLength - 262144 && phase == 2) {
                    chainNearEnd = true;
                    if (dangerTime == 0) {
                        dangerTime = clock + 100;
                    }
                    if (reached > leadingDistance) {
                        leadingDistance = reached;
                        leadingChain = chain;
                    }
                }
                previous = chain;
            }
            n++;
            // Chains are visited cyclically starting from firstChainIndex(), three in all.
            chain = (chain + 1) % 3;
        }
        if (specialAnimTime != 0 && clock >= specialAnimTime) {
            specialAnimTime = 0;
            // Kind 10 balls cycle through frames 140 to 143, one step every 100 clock units while
            // any exist.
            for (int b = 0; b < 120; b++) {
                if (balls[b].kind == 10) {
                    if (balls[b].frame == 143) {
                        balls[b].frame = 140;
                    } else {
                        balls[b].frame++;
                    }
                    specialAnimTime = clock + 100;
                }
            }
        }
        if ((frameTick & 3) == 0) {
            updateEffects();
        }
        // Reaching the end in phase 2 moves to phase 5 on the final attempt, otherwise to phase 3.
        if (phase == 2 && chainReachedEnd) {
            if (finalAttempt) {
                setPhase(5);
                return;
            }
            setPhase(3);
        }
    }

    private static void setKind(int ball, int kind) {
        balls[ball].kind = kind;
        switch (kind) {
            case 7:
            case 12:
                balls[ball].frame = 85;
                return;
            case 10:
                balls[ball].frame = 140;
                specialAnimTime = clock + 100;
                return;
            case 11:
                balls[ball].frame = 273;
                return;
            default:
                // Kinds other than 7, 10, 11 and 12 are counted here; removal subtracts only kinds
                // 0 to 6.
                balls[ball].frame = 78 + kind;
                colorCounts[kind]++;
                return;
        }
    }

    private static int countUsedBalls() {
        Ball[] pool = balls;
        int count = 0;
        for (int b = 0; b < 120; b++) {
            if (pool[b].used) {
                count++;
            }
        }
        return count;
    }

    private static int insertBall(int chain, int position, int kind, boolean afterAnchor, boolean option) {
        Ball[] pool = balls;
        int slot = 0;
        while (slot < 120) {
            Ball ball;
            if ((ball = pool[slot]).used) {
                slot++;
                continue;
            }
            int head = chainHeads[chain];
            // Position 0 without afterAnchor makes the ball the new head at the old head's point.
            // Otherwise the ball is linked after the ball reached by walking position links
            // (after) or position - 1 links (before); walking off the end returns -1.
            if (position != 0 || afterAnchor) {
                int at = head;
                int steps = afterAnchor ? position : position - 1;
                for (int n = 0; n < steps; n++) {
                    if (at < 0) {
                        return -1;
                    }
                    at = pool[at].next;
                }
                if (at >= 0) {
                    Ball anchor;
                    int following = (anchor = pool[at]).next;
                    anchor.next = slot;
                    ball.next = following;
                    ball.gapAfter = false;
                    ball.speed = anchor.speed;
                    ball.distance = 0;
                    ball.spin = nextRandom() % 106102;
                    if (afterAnchor) {
                        // A gap after the anchor moves to the new ball, so the gap stays at the
                        // end of the group.
                        if (anchor.gapAfter) {
                            anchor.gapAfter = false;
                            ball.gapAfter = true;
                        }
                    } else {
                        if (following >= 0) {
                            // A ball inserted before the following ball takes that ball's speed
                            // and a distance one spacing behind it.
                            ball.distance = pool[following].distance - 33760;
                            ball.speed = pool[following].speed;
                        }
                        if (anchor.gapAfter) {
                            anchor.gapAfter = true;
                            ball.gapAfter = false;
                        }
                    }
                }
            } else {
                if (head >= 0) {
                    ball.x = pool[head].x;
                    ball.y = pool[head].y;
                }
                ball.next = head;
                ball.gapAfter = false;
                ball.pathIndex = 0;
                ball.distance = 0;
                ball.spin = 0;
                chainHeads[chain] = slot;
            }
            ball.state = 0;
            ball.kind = kind;
            ball.used = true;
            ball.pathIndex = 0;
            setKind(slot, kind);
            break;
        }
        // The count check runs after the ball is linked and marked used, so returning -1 here does
        // not undo the insertion. chainFull is set at 110 used balls and cleared in removeBallAt
        // below 95.
        if (countUsedBalls() >= 110) {
            chainFull = true;
            return -1;
        }
        if (slot >= 120) {
            return -1;
        }
        return slot;
    }

    private static void removeHead(int chain) {
        int head = chainHeads[chain];
        Ball ball;
        int kind = (ball = balls[head]).kind;
        chainHeads[chain] = ball.next;
        ball.speed = 0;
        ball.next = -1;
        ball.state = 6;
        if (head == insertingBall) {
            int next;
            if ((next = ball.next) >= 0) {
                balls[next].state = 3;
            }
            insertingBall = -1;
        }
        if (kind >= 0 && kind <= 6) {
            colorCounts[kind]--;
            return;
        }
        if (ball.kind == 7) {
            if (phase == 2) {
                spawnExplosion(ball.x, ball.y);
                spawnParticles(ball.x, ball.y, 0, 0, 0);
            }
            if (phase == 4) {
                playSound(14, 128, 1);
            }
        }
    }

    private static void removeNext(int index) {
        Ball[] pool;
        Ball ball;
        int removed = (ball = (pool = balls)[index]).next;
        Ball victim = pool[removed];
        ball.next = victim.next;
        boolean gap = false;
        // The predecessor gets a gap when balls remain after the removed one, so the two parts
        // move separately until they touch again.
        if (victim.next >= 0) {
            gap = true;
        }
        ball.gapAfter = gap;
        // Removing the ball being inserted ends the insertion and settles the ball that was
        // sliding beside it.
        if (removed == insertingBall) {
            int moving;
            if ((moving = insertAfter ? victim.next : index) >= 0) {
                pool[moving].state = 3;
            }
            insertingBall = -1;
        }
        if (removed >= 0) {
            victim.speed = 0;
            victim.next = -1;
            victim.state = 6;
            int kind;
            if ((kind = victim.kind) >= 0 && kind <= 6) {
                colorCounts[kind]--;
            } else if (victim.kind == 7) {
                spawnExplosion(victim.x, victim.y);
            }
            // removedCount ignores removals made while silentRemoval is set.
            if (!silentRemoval) {
                removedCount++;
            }
        }
    }

    private static void removeBallAt(int chain, int position) {
        Ball[] pool = balls;
        if (position == 0) {
            removeHead(chain);
        } else {
            int head;
            int at = head = chainHeads[chain];
            int n = 0;
            // walk to the ball just before the one to remove
            for (; n < position - 1 && at >= 0; at = pool[at].next, n++) {}
            if (at >= 0) {
                removeNext(at);
                // If the ball before the removed one is kind 7 and now ends the chain, the chain's
                // head is removed too. Otherwise, when balls remain behind it, the head speeds up
                // by half, capped at maxSpeed.
                if (pool[at].kind == 7 && pool[at].next < 0) {
                    removeHead(chain);
                } else if (pool[at].next >= 0) {
                    pool[head].speed = pool[head].speed * 3 / 2;
                    if (pool[head].speed > maxSpeed) {
                        pool[head].speed = maxSpeed;
                    }
                }
            }
        }
        if (chainFull && countUsedBalls() < 95) {
            chainFull = false;
        }
    }

    private static boolean canJoin(int kind1, int kind2) {
        // Kind 7 never joins, kind 10 joins any other kind, and all other kinds join only their
        // own kind.
        if (kind1 != 7 && kind2 != 7) {
            if (kind1 != 10 && kind2 != 10) {
                if (kind1 == kind2) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Looks for a run of three or more joined balls that contains the given ball.
    private static boolean checkMatch(int chain, int ball, boolean fromShot) {
        Ball[] pool = balls;
        int runLength = 1;
        int index = 0;
        int runStart = 0;
        int head = chainHeads[chain];
        boolean found = false;
        if (ball == head) {
            found = true;
        }
        if (head < 0) {
            return false;
        }
        int next;
        for (int current = head; current >= 0; current = next) {
            found |= current == ball;
            if ((next = pool[current].next) < 0) {
                break;
            }
            // A run continues only between joinable balls, only when the earlier ball is not being
            // inserted (state 1 or 2), and across a gap only while the two balls touch. Once the
            // run holding the ball breaks, the walk stops.
            if (canJoin(pool[current].kind, pool[next].kind) && (pool[current].state < 1 || pool[current].state >= 3)
                    && (!pool[current].gapAfter || isTouching(current, next))) {
                runLength++;
                index++;
            } else {
                if (found) {
                    break;
                }
                runLength = 1;
                index++;
                runStart = index;
            }
        }
        // For kinds A A B B B with the ball at index 3, runStart is 2 and runLength is 3.
        if (found && runLength >= 3) {
            destroyRun(chain, runStart, runLength, fromShot, pool[ball].x, pool[ball].y);
            return true;
        }
        // No match resets the combo to 1 and its score to 0.
        comboScore = 0;
        combo = 1;
        return false;
    }

    private static int pickNextColor() {
        int color = 0;
        boolean hasOther = false;
        // repeatChance is a chance per thousand.
        if (lastColor != -1 && nextRandom() % 1000 < repeatChance) {
            return lastColor;
        }
        // Every available colour weighs 1000. Up to ten draws try to avoid repeating lastColor
        // while another colour is available; with no colour available the scan ends with color 20.
        for (int attempt = 0; attempt < 10; attempt++) {
            int total = 0;
            for (int c = 0; c < 20; c++) {
                if (colorAvailable[c] != 0) {
                    if (c != lastColor) {
                        hasOther = true;
                    }
                    total += 1000;
                }
            }
            if (total == 0) {
                total = 1;
            }
            int roll = nextRandom() % total;
            int sum = 0;
            for (color = 0; color < 20; color++) {
                if (colorAvailable[color] != 0) {
                    sum += 1000;
                    if (roll <= sum) {
                        break;
                    }
                }
            }
            if (!hasOther || color != lastColor) {
                break;
            }
        }
        lastColor = color;
        return color;
    }

    private static boolean allChainsEmpty() {
        for (int chain = 0; chain < 3; chain++) {
            if (chainHeads[chain] >= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTouching(int first, int second) {
        Ball[] pool = balls;
        boolean touching = false;
        // Both balls must be on the path (distance above 0), and first may be at most one spacing
        // (33760) behind second.
        if (pool[first].distance > 0 && pool[second].distance > 0 && pool[first].distance - pool[second].distance >= -33760) {
            touching = true;
        }
        return touching;
    }

    private static void initOverlay() {
        resetOverlay();
        overlayData = loadShorts(0, 1992, 48, (short[]) null);
    }

    private static void freeOverlay() {
        overlayData = null;
    }

    private static void resetOverlay() {
        overlayX = 0;
        overlayY = 720896 - (screenHeight - 16 << 16) / 33 + (screenHeight - 16 - 33 + 16) * 1985;
        overlayFrame = 0;
        overlayPhase = 2;
        overlayTimer = 0;
        overlayAngle = 0;
        overlayWidth = 983040;
        overlayHalfWidth = 491520;
        overlayVelocityX = 0;
        overlayVelocityY = 0;
        overlayAccelX = 0;
        overlayAccelY = 0;
    }
}
