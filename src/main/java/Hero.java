/*
 * Runs one player sprite, slot 0 of the inherited sprite table, once per frame. update moves the
 * sprite, advances the drop-through counter, then resolves collisions against MapView tile codes:
 * 1 is solid, 3 is a one-way platform and 4 is a ladder. Vertical resolution runs first, then
 * horizontal, then the selected action is read, so a landing or wall snap is already applied
 * before input can start a new animation. Probe helpers sample points on the body box (world
 * position plus body offset and size), and snaps align to 16-pixel tiles. State is shared through
 * static fields of ActorLogic and GameCanvas.
 */
import com.syribex.engine.act.MapView;
import com.syribex.engine.act.SpriteTable;

public class Hero extends SpriteTable
{

    /**
     * While this is non-zero the platform probes report nothing, so code-3 tiles stop counting as
     * ground. From 1, the next three updates run collision with it at 2, 3 and 4, and the fourth
     * update resets it to 0 before collision runs.
     */
    public byte dropThroughTimer = 0;
    public Hero(boolean directCoords)
    {
        super(directCoords);
    }

    /**
     * Reserves one slot and spawns slot 0 with every other argument zero or false. Every method
     * here addresses slot 0, so this must run before update.
     */
    public void initialize()
    {
        allocate(1);
        spawn(0, 0, (short)0, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
        setOnScreen(0, true);
    }

    public void update(int relWorldX)
    {

        // The inherited move runs before collision, so every probe below sees the already moved
        // position.
        move(relWorldX);
        if (dropThroughTimer > 0)
        {
            dropThroughTimer++;
            if (dropThroughTimer > 4) dropThroughTimer = 0;
        }
        moveAndCollide();
    }

    public boolean isOnLadder()
    {
        // Checks the tile one pixel above the sprite's world position; only code 4 there counts as
        // ladder.
        if (MapView.getCollision(getWorldX(0), getWorldY(0)-1) == 4) return true;
        else return false;
    }

    private void moveAndCollide()
    {
        // Type 10 holds only while a ladder tile is present. Leaving the ladder drops back to
        // animation 0 before velocity is examined.
        if(getAnimType(0)==10 && !isOnLadder()) setAnimation(0, 0, 0);

        // vertical movement: snap against ceiling or floor tiles
        if (getVelY(0) < 0)
        {
            // Under types 8 and 24, a solid tile at any of the eight probes cancels back to
            // animation 0 instead of moving the sprite.
            if (getAnimType(0) == 8 || getAnimType(0) == 24)
            {
                if (isTopLeftBlocked() || isTopRightBlocked() || isLeftMidBlocked() || isRightMidBlocked() || isBottomCenterBlocked() || isTopCenterBlocked() || isBottomLeftBlocked() || isBottomRightBlocked())
                {setAnimation(0, 0, 0);}
            }
            else
            {
                // Rising to the right: the top-right corner alone counts as a ceiling only while
                // the right mid probe is clear, so a wall beside the body is not taken for a
                // ceiling. A hit moves the body top to row * 16 + 16; for row 2 that is y 48 minus
                // bodyY.
                if (getVelX(0) > 0)
                {
                    if ((!isRightMidBlocked() && (isTopLeftBlocked() || isTopRightBlocked() || isTopCenterBlocked())) || isTopCenterBlocked() || isTopLeftBlocked())
                    {setPosition(0, getWorldX(0), MapView.pixelToRow((long)(getWorldY(0) +getBodyY(0))) * 16 + 16 - getBodyY(0));}
                }
                else if (getVelX(0) < 0)
                {
                    // Mirror of the case above: here the top-left corner alone counts only while
                    // the left mid probe is clear.
                    if ((!isLeftMidBlocked() && (isTopLeftBlocked() || isTopRightBlocked() || isTopCenterBlocked())) || isTopRightBlocked() || isTopCenterBlocked())
                    {setPosition(0, getWorldX(0), MapView.pixelToRow((long)(getWorldY(0) + getBodyY(0))) * 16 + 16 - getBodyY(0));}
                }
                else
                {
                    // With no horizontal speed, the centre always counts, and each corner counts
                    // only when the mid probe on its side is clear.
                    if (isTopCenterBlocked() || (!isLeftMidBlocked() && isTopLeftBlocked()) || (!isRightMidBlocked() && isTopRightBlocked()))
                    {setPosition(0, getWorldX(0), MapView.pixelToRow((long)(getWorldY(0) + getBodyY(0))) * 16 + 16 - getBodyY(0));}
                }
            }
        }
        else if (getVelY(0) > 0)
        {
// Falling right: the bottom-right foot counts only if the right mid probe and the point one pixel
// above that foot are both free of solid tiles, so a wall ahead does not lift the sprite onto it.
// The centre and left feet always count.
if (getVelX(0) > 0)
{
    if ((!isRightMidBlocked() && !isBottomRightInside() && (isGroundedLeft() || isGroundedRight() || isGroundedCenter())) || isGroundedCenter() || isGroundedLeft())
    {
        // Lands on the top of the current row; if pixelToRow returns 5, worldY becomes 80. Type 19
        // lands into 21, and every other type lands into 0.
        setPosition(0, getWorldX(0), MapView.pixelToRow((long)getWorldY(0)) * 16);
        if (getAnimType(0) == 19) setAnimation(0, 21, 0);
        else setAnimation(0, 0, 0);
    }
}
else if (getVelX(0) < 0)
{
    if ((!isLeftMidBlocked() && !isBottomLeftInside() && (isGroundedLeft() || isGroundedRight() || isGroundedCenter())) || isGroundedCenter() || isGroundedRight())
    {
        setPosition(0, getWorldX(0), MapView.pixelToRow((long)getWorldY(0)) * 16);
        if (getAnimType(0) == 19) setAnimation(0, 21, 0);
        else setAnimation(0, 0, 0);
    }
}
else
{
    // Standing vertically still with no horizontal speed, each corner foot needs the mid probe on
    // its side clear, as in the rising case.
    if ((!isLeftMidBlocked() && isGroundedLeft()) || (!isRightMidBlocked() && isGroundedRight()) || isGroundedCenter())
    {
        setPosition(0, getWorldX(0), MapView.pixelToRow((long)getWorldY(0)) * 16);
        // Types 6 and 17 land into 15, type 20 into 21, and anything else into 0.
        if (getAnimType(0) == 6 || getAnimType(0) == 17) setAnimation(0, 15, 0);
        else if (getAnimType(0) == 20) setAnimation(0, 21, 0);
        else setAnimation(0, 0, 0);
    }
}
}
else if (ActorLogic.touchedIndex == -1 && ActorLogic.targetIndex == -1)
{

    // With zero vertical speed, support is rechecked only when both ActorLogic indices are -1 and
    // no ladder tile is present. Support re-snaps to the row top; losing it starts a fall,
    // animation 20 from type 18 and 14 from any other type.
    if(!isOnLadder())
    {
    if (getVelX(0) > 0)
    {
        if ((!isRightMidBlocked() && !isBottomRightInside() && (isGroundedLeft() || isGroundedRight() || isGroundedCenter())) || isGroundedCenter() || isGroundedLeft())
        {setPosition(0, getWorldX(0), MapView.pixelToRow((long)getWorldY(0)) * 16);}
        else
        {
            if (getAnimType(0) == 18) setAnimation(0, 20, 0);
            else setAnimation(0, 14, 0);
        }
    }
    else if (getVelX(0) < 0)
    {
        if ((!isLeftMidBlocked() && !isBottomLeftInside() && (isGroundedLeft() || isGroundedRight() || isGroundedCenter())) || isGroundedCenter() || isGroundedRight())
        {setPosition(0, getWorldX(0), MapView.pixelToRow((long)getWorldY(0)) * 16);}
        else
        {
            if (getAnimType(0) == 18) setAnimation(0, 20, 0);
            else setAnimation(0, 14, 0);
        }
    }
    else
    {
        if ((!isLeftMidBlocked() && isGroundedLeft()) || (!isRightMidBlocked() && isGroundedRight()) || isGroundedCenter())
        {setPosition(0, getWorldX(0), MapView.pixelToRow((long)getWorldY(0)) * 16);}
        else
        {
            if (getAnimType(0) == 18) setAnimation(0, 20, 0);
            else setAnimation(0, 14, 0);
        }
    }
}
}
        // horizontal movement: push out of walls
        if (getVelX(0) < 0)
        {
            // Moving left, if the top-left probe is solid but the left mid probe is clear and
            // there is no vertical motion, animation 4 starts instead of a push-back. A
            // non-negative ActorLogic.linkedIndex also sets chainState to 2 and gives that sprite
            // in GameCanvas.groupUpper animation 2. Any other left-side hit puts the body's left
            // edge at col * 16 + 16; col 3 gives 64.
            if (!isLeftMidBlocked() && isTopLeftBlocked() && getVelY(0) == 0)
            {
                setAnimation(0, 4, 0);
                if (ActorLogic.linkedIndex >= 0)
                {
                    ActorLogic.chainState = 2;
                    GameCanvas.groupUpper.setAnimation(ActorLogic.linkedIndex, 2, 0);
                }
            }
            else if (isTopLeftBlocked() || isBottomLeftInside() || isLeftMidBlocked())
            {setPosition(0, MapView.pixelToCol(getWorldX(0) + getBodyX(0)) * 16 + 16 - getBodyX(0), getWorldY(0));}

            // Type 4 ends in animation 1 once three points five pixels above the body top are all
            // free of solid tiles: at worldX, at the body's left edge and at its right edge.
            if (getAnimType(0) == 4 && !isSolidAt(getWorldX(0), getWorldY(0) + getBodyY(0) - 5) && !isSolidAt(getWorldX(0) + getBodyX(0), getWorldY(0) + getBodyY(0) - 5) && !isSolidAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0), getWorldY(0) + getBodyY(0) - 5))
            {setAnimation(0, 1, 0);}
        }
        else if (getVelX(0) > 0)
        {
            // Mirror for moving right, except that a hit puts the body's right edge at col * 16 -
            // 1, one pixel short of that column; col 4 gives 63.
            if (!isRightMidBlocked() && isTopRightBlocked() && getVelY(0) == 0)
            {
                setAnimation(0, 4, 0);
                if (ActorLogic.linkedIndex >= 0)
                {
                    ActorLogic.chainState = 2;
                    GameCanvas.groupUpper.setAnimation(ActorLogic.linkedIndex, 2, 0);
                }
            }
            else if (isTopRightBlocked() || isBottomRightInside() || isRightMidBlocked())
            {setPosition(0, MapView.pixelToCol(getWorldX(0) + getBodyX(0) + getBodyWidth(0)) * 16 - getBodyX(0) - getBodyWidth(0) - 1, getWorldY(0));}

            if (getAnimType(0) == 4 && !isSolidAt(getWorldX(0), getWorldY(0) + getBodyY(0) - 5) && !isSolidAt(getWorldX(0) + getBodyX(0), getWorldY(0) + getBodyY(0) - 5) && !isSolidAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0), getWorldY(0) + getBodyY(0) - 5)) setAnimation(0, 1, 0);
        }

        // player input
        if (ActorLogic.animStep == 0 && GameCanvas.transitionSize == 0)
        {
            // Input is read only while ActorLogic.animStep and GameCanvas.transitionSize are both
            // 0. From type 0, right or left starts animation 1 and up starts 3; right passes false
            // to setVisible and left passes true.
            if (getAnimType(0) == 0)
            {
                if (GameCanvas.selectedAction == GameConstants.actionRight)
                {
                    setVisible(0, false);
                    setAnimation(0, 1, 0);
                }
                else if (GameCanvas.selectedAction == GameConstants.actionLeft)
                {
                    setVisible(0, true);
                    setAnimation(0, 1, 0);
                }
                else if (GameCanvas.selectedAction == GameConstants.actionUp)
				setAnimation(0, 3, 0);
            }
            else if (getAnimType(0) == 21)
            {
                // Type 21 has its own transitions: 18 for either side and 19 for up.
                if (GameCanvas.selectedAction == GameConstants.actionRight)
                {
                    setVisible(0, false);
                    setAnimation(0, 18, 0);
                }
                else if (GameCanvas.selectedAction == GameConstants.actionLeft)
                {
                    setVisible(0, true);
                    setAnimation(0, 18, 0);
                }
                else if (GameCanvas.selectedAction == GameConstants.actionUp)
				setAnimation(0, 19, 0);
            }
            else if (getAnimType(0) == 14)
            {
                // Type 14 reacts only to sideways input, switching to 23; up is ignored here.
                if (GameCanvas.selectedAction == GameConstants.actionRight)
                {
                    setVisible(0, false);
                    setAnimation(0, 23, 0);
                }
                else if (GameCanvas.selectedAction == GameConstants.actionLeft)
                {
                    setVisible(0, true);
                    setAnimation(0, 23, 0);
                }
            }
        }
    }

    private boolean isTopLeftBlocked()
    {
        // Each corner and edge probe tests only tile code 1; the y of this point is the body top.
        return isSolidAt(getWorldX(0) + getBodyX(0), getWorldY(0) + getBodyY(0));
    }

    private boolean isBottomLeftBlocked()
    {
        return isSolidAt(getWorldX(0) + getBodyX(0), getWorldY(0) + getBodyY(0) + getBodyHeight(0));
    }

    private boolean isBottomLeftInside()
    {
        // One pixel higher than the isBottomLeftBlocked point, so a solid tile overlapping the
        // body's lowest pixel row is found.
        return isSolidAt(getWorldX(0) + getBodyX(0), getWorldY(0) + getBodyY(0) + getBodyHeight(0) - 1);
    }

    private boolean isTopRightBlocked()
    {
        return isSolidAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0), getWorldY(0) + getBodyY(0));
    }

    private boolean isBottomRightBlocked()
    {
        return isSolidAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0), getWorldY(0) + getBodyY(0) + getBodyHeight(0));
    }

    private boolean isBottomRightInside()
    {
        return isSolidAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0), getWorldY(0) + getBodyY(0) + getBodyHeight(0) - 1);
    }

    private boolean isLeftMidBlocked()
    {
        // The mid probes sit two pixels below the body's vertical midpoint; with bodyHeight 20
        // that is bodyY + 12.
        return isSolidAt(getWorldX(0) + getBodyX(0), getWorldY(0) + getBodyY(0) + getBodyHeight(0) / 2 + 2);
    }

    private boolean isRightMidBlocked()
    {
        return isSolidAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0), getWorldY(0) + getBodyY(0) + getBodyHeight(0) / 2 + 2);
    }

    private boolean isTopCenterBlocked()
    {
        return isSolidAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0) / 2, getWorldY(0) + getBodyY(0));
    }

    private boolean isBottomCenterBlocked()
    {
        return isSolidAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0) / 2, getWorldY(0) + getBodyY(0) + getBodyHeight(0));
    }

    private boolean isSolidAt(int x, int y)
    {
        // Only code 1 is solid here; platforms (3) and ladders (4) are not.
        if (MapView.getCollision(x, y) == 1) return true;
        else return false;
    }

    private boolean isPlatformBelowLeft()
    {
        // Reports false while dropThroughTimer is non-zero, which lets the sprite fall through a
        // platform.
        if (dropThroughTimer == 0) return isPlatformAt(getWorldX(0) + getBodyX(0), getWorldY(0) + getBodyY(0) + getBodyHeight(0));
        return false;
    }

    private boolean isPlatformBelowRight()
    {
        if (dropThroughTimer == 0) return isPlatformAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0), getWorldY(0) + getBodyY(0) + getBodyHeight(0));
        return false;
    }

    private boolean isPlatformBelowCenter()
    {
        if (dropThroughTimer == 0) return isPlatformAt(getWorldX(0) + getBodyX(0) + getBodyWidth(0) / 2, getWorldY(0) + getBodyY(0) + getBodyHeight(0));
        return false;
    }

    private boolean isPlatformAt(int x, int y)
    {
        if (MapView.getCollision(x, y) == 3) return true;
        else return false;
    }

    private boolean isGroundedLeft()
    {
        // Ground at a foot point is either a platform, subject to the timer, or a solid tile.
        return isPlatformBelowLeft() || isBottomLeftBlocked();
    }

    private boolean isGroundedRight()
    {
        return isPlatformBelowRight() || isBottomRightBlocked();
    }

    private boolean isGroundedCenter()
    {
        return isPlatformBelowCenter() || isBottomCenterBlocked();
    }

    public boolean isAtLedge()
    {
        // True when all three foot points are clear of solid tiles and at least one rests on a
        // platform, so the sprite is held only by platform tiles. It is always false while the
        // drop-through timer runs.
        return (!isBottomCenterBlocked() && !isBottomRightBlocked() && !isBottomLeftBlocked() && (isPlatformBelowCenter() || isPlatformBelowRight() || isPlatformBelowLeft()));
    }

}
