// A skier: the player, or the recorded run that a player races against
public final class Monster extends Actor {
    public byte stepSize;
    public int count;

    public Monster() {
        stepSize = 7;
    }

    public Monster(int spriteIndex) {
        super(sprites[spriteIndex]);
        stepSize = 7;
    }

    /**
     * Does nothing while inactive. A skier other than GameState.player, with recorded samples
     * left, is placed from the recording at recordIndex. Outside the visible stretch it is only
     * marked out of range. Otherwise x comes from its segment offset plus the scaled recorded
     * steering, y is the segment top, and its step follows the segment depth. The player instead
     * gets its trackX from x minus scrollOffset and is pinned to the top of segment 1.
     */
    public final void update() {
        if (!active) {
            return;
        }
        super.update();

        if (GameState.player != this && GameState.recordIndex < GameState.recordedPos.length) {
            short recPos;
            if ((recPos = GameState.recordedPos[GameState.recordIndex]) < GameState.activeGame.scrollPos || 
                recPos > GameState.activeGame.scrollPos + GameState.segmentEnds[GameState.visibleSegments - 1]) {
                inRange = false;
                return;
            }

            inRange = true;
            trackX = GameState.recordedSteer[GameState.recordIndex];

            int segOffset;
            if ((segOffset = recPos - GameState.activeGame.scrollPos) < 0) {
                segOffset += GameState.activeGame.dataSize;
            }
            // Clamping keeps a position past the end of the map on its last segment.
            if (segOffset >= GameState.segmentMap.length) {
                segOffset = GameState.segmentMap.length - 1;
            }
            byte segIdx = GameState.segmentMap[segOffset];

            x = GameState.activeGame.segmentOffsets[segIdx] + GameState.activeGame.scaleOffset(trackX, segIdx);

            // Offset difference to the previous segment
            int slopeDelta = 0;
            if (segIdx > 0) {
                slopeDelta = GameState.activeGame.segmentOffsets[segIdx - 1] - GameState.activeGame.segmentOffsets[segIdx];
            }

            // Interpolate within the segment for segments > 12
            if (segIdx > 12) {
                int segLen = GameState.segmentEnds[segIdx] - GameState.segmentEnds[segIdx - 1];
                int slopeAdj = slopeDelta - (segOffset - GameState.segmentEnds[segIdx - 1]) * slopeDelta / segLen;
                x += slopeAdj;
            }

            y = GameState.activeGame.segmentTops[segIdx];
            // The step grows with segment depth: stepSize 7, segment 3 and pixelScale 4 give (21 -
            // 1) / 4 = 5.
            int newStep = (segIdx * stepSize - 1) / GameState.pixelScale;

            // Track steering changes
            int steerDelta = 0;
            if (GameState.recordIndex > 0) {
                steerDelta = GameState.recordedSteer[GameState.recordIndex] - GameState.recordedSteer[GameState.recordIndex - 1];
            }

            // A change in steering since the previous sample adds one stepSize, and direction
            // becomes 1 for a rising value and 3 for a falling one.
            if (steerDelta != 0) {
                newStep += stepSize;
                if (steerDelta > 0) {
                    direction = 1;
                } else {
                    direction = 3;
                }
            } else {
                direction = 1;
            }

            // The target and turn are reset only when the step changes, so each new step is
            // applied once.
            if (currentStep != newStep) {
                setTarget(newStep, 0);
                turnTo(newStep, false);
                return;
            }
        } else {
            trackX = x - GameState.scrollOffset;
            y = GameState.activeGame.segmentTops[1];
        }
    }

    /**
     * Draws at the given offsets through Actor.draw and returns its result.
     */
    public final boolean setState(int dx, int dy) {
        return super.draw(dx, dy);
    }
}
