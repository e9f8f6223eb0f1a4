/*
 * Runs the per-frame behaviour of sprite slots held in SpriteTable subclasses, one instance per
 * group that GameCanvas keeps. update(i) first calls the inherited move(i), then picks a handler
 * by comparing this instance with GameCanvas's group references. Each handler branches on the
 * slot's type id and animation type, and tests it against the hero at slot 0 of GameCanvas.hero.
 * Handlers can add score, free slots, spawn effects into effectsA or effectsB, snap the hero
 * against solid sprites, or change level and lives state. The static fields below are shared by
 * every instance and carry state from one frame to the next.
 */
import com.syribex.engine.act.MapView;
import com.syribex.engine.act.SpriteTable;

/**
 * One class serves all six groups; which handler runs depends on object identity in update, not on
 * a subclass.
 */
public class ActorLogic extends SpriteTable {
    /**
     * Slot index of the type 111 or 112 sprite whose body the hero currently stands within, or -1.
     * Only the slot that set it clears it.
     */
    public static int touchedIndex = -1;
    /**
     * Shared step counter for the type 111/112 sequences. 0 means idle, positive values count up
     * while moving the hero 2 px per call, and negative values count down in the reverse
     * direction. It is static, so one sequence runs at a time across all such sprites.
     */
    public static byte animStep = 0;
    /**
     * Carry state for type 110: 0 when free, 1 once the hero grabs it, and 2 after the hero
     * reaches frame 38. Wall and floor collisions reset it to 0.
     */
    public static byte chainState = 0;
    /**
     * Slot the hero is resting on, or -1. Both groupLower (types 104, 105) and groupMiddle (106,
     * 107, 108) write it, so the index alone does not say which group it refers to. Each handler
     * clears it only when it equals that handler's own slot, so releasing one sprite does not
     * erase another sprite's claim.
     */
    public static int targetIndex = -1;
    /**
     * groupUpper slot of the type 110 sprite linked to the hero, or -1. updateBlock tests every
     * groupMiddle slot against it while it is 0 or more.
     */
    public static int linkedIndex = -1;
    /**
     * Set when the hero lands on a type 107 sprite with animation type 17. It lets frame 33
     * release that block, and it is cleared once the hero's animation type is no longer 15.
     */
    public static boolean pendingRelease = false;
    
    /**
     * Passes the flag straight to the SpriteTable constructor; this class adds no instance state.
     */
    public ActorLogic(boolean initEffects) {
        super(initEffects);
    }

    /**
     * True when the body box of slot index in other overlaps the viewport widened by 30 px on
     * every side. For example, with offsetX 0 and screenWidth 240, a left body edge at 265 passes
     * (265 <= 270) but one at 275 fails. The test reads other, not this.
     */
    public boolean isNearScreen(ActorLogic other, int index) {
        return 
        other.getWorldX(index) + other.getBodyX(index) <= MapView.getOffsetX() + GameConstants.screenWidth + 30 &&
        other.getWorldX(index) + other.getBodyX(index) + other.getBodyWidth(index) >= MapView.getOffsetX() - 30 &&
        other.getWorldY(index) + other.getBodyY(index) <= MapView.getOffsetY() + GameConstants.screenHeight + 30 &&
        other.getWorldY(index) + other.getBodyY(index) + other.getBodyHeight(index) >= MapView.getOffsetY() - 30;
    }

    /**
     * Handler for effectsA slots; only type id 103 does anything. On contact it sets one of four
     * treasure flags chosen by the slot's layer, scores 50 and replaces itself with a type 98
     * effect.
     */
    private void collectItem(int i) {
        if (getTypeId(i) == 103) {
            // With no contact the item stays in place for the next frame.
            if (!GameConstants.touchesPlayer(this, i)) {
                return;
            }
            // Layer values 1 to 4 pick the flag. A 103 with any other layer still scores and is
            // freed, but sets no flag.
            if (getLayer(i) == 1) {
                GameCanvas.hasTreasure1 = true;
            } else if (getLayer(i) == 2) {
                GameCanvas.hasTreasure2 = true;
            } else if (getLayer(i) == 3) {
                GameCanvas.hasTreasure3 = true;
            } else if (getLayer(i) == 4) {
                GameCanvas.hasTreasure4 = true;
            }
            // Added regardless of which flag, if any, was set.
            GameCanvas.scoreDelta += 50;
            // Coordinates are read before setFree so the effect spawns where the item was.
            int fxX = getWorldX(i);
            int fxY = getWorldY(i);
            // Type 98 goes into effectsB, where updateTimed frees it once its animation type
            // reaches 2 or 3.
            GameCanvas.effectsB.spawn(fxX, fxY, (short) 98, (byte) 1, (byte) 0, 
                false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            setFree(i, true);
        }
    }

    /**
     * Handler for groupLower. Types 100, 101 and 102 are touch pickups, and 98 is a self-removing
     * effect. Type 104 is a platform that can be stomped, and 105 is a platform that ends the
     * level once the key and all four treasures are held.
     */
    private void updateByType(int i) {
        int fxX, fxY;
        
        // Types 100 and 101 behave the same, worth 50 points and spawning effect 98 with variant
        // byte 1.
        if (getTypeId(i) == 100) {
            if (GameConstants.touchesPlayer(this, i)) {
                GameCanvas.scoreDelta += 50;
                fxX = getWorldX(i);
                fxY = getWorldY(i);
                // Freeing before the spawn is harmless here because fxX and fxY were captured
                // first.
                setFree(i, true);
                GameCanvas.effectsB.spawn(fxX, fxY, (short) 98, (byte) 1, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        }
        else if (getTypeId(i) == 98) {
            // Same rule as type 98 in updateTimed: the slot is released once its animation leaves
            // types 0 and 1.
            if (getAnimType(i) == 2 || getAnimType(i) == 3) {
                setFree(i, true);
            }
        }
        else if (getTypeId(i) == 101) {
            if (GameConstants.touchesPlayer(this, i)) {
                GameCanvas.scoreDelta += 50;
                fxX = getWorldX(i);
                fxY = getWorldY(i);
                setFree(i, true);
                GameCanvas.effectsB.spawn(fxX, fxY, (short) 98, (byte) 1, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        }
        else if (getTypeId(i) == 102) {
            // Worth 10 points and spawns effect 98 with variant byte 0 instead of 1.
            if (GameConstants.touchesPlayer(this, i)) {
                GameCanvas.scoreDelta += 10;
                fxX = getWorldX(i);
                fxY = getWorldY(i);
                setFree(i, true);
                GameCanvas.effectsB.spawn(fxX, fxY, (short) 98, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        }
        else if (getTypeId(i) == 104) {
            // The platform is solid only while its animation type is 0; in any other state it
            // drops its claim on targetIndex below.
            if (getAnimType(i) == 0) {
                // A stomp switches the platform to animation 1. It spawns a type 103 item 35 px
                // above it into effectsA, carrying this slot's layer, which collectItem later uses
                // to choose the treasure flag. The hero is put into animation 16.
                if (GameConstants.isStomped(this, i)) {
                    setAnimation(i, 1, 0);
                    GameCanvas.effectsA.spawn(getWorldX(i), getWorldY(i) - 35, 
                        (short) 103, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, 
                        getLayer(i), (byte) 0);
                    GameCanvas.hero.setAnimation(0, 16, 0);
                }
                
                if (GameConstants.touchesPlayer(this, i)) {
                    // Falling case (velY > 0). Animation types 6 and 17 skip the from-above test
                    // and always land, in the else branch.
                    if (GameCanvas.hero.getVelY(0) > 0) {
                        if (GameCanvas.hero.getAnimType(0) != 6 && GameCanvas.hero.getAnimType(0) != 17) {
                            // worldY - velY is the hero's Y before this step. If that was above
                            // the surface at worldY(i) + bodyY(i), the hero came from above and
                            // lands. Example: surface 200, hero Y 204 with velY 6 gives 198 < 200,
                            // so the hero snaps to 200. A previous Y of 203 instead falls through
                            // to the sideways push.
                            if (GameCanvas.hero.getWorldY(0) - GameCanvas.hero.getVelY(0) < 
                                getWorldY(i) + getBodyY(i)) {
                                GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), 
                                    getWorldY(i) + getBodyY(i));
                                // Landing maps animation 19 or 20 to 21, and anything other than
                                // 15 to 0. If the hero is already in 15 nothing changes and
                                // targetIndex is not set here.
                                if (GameCanvas.hero.getAnimType(0) == 19 || GameCanvas.hero.getAnimType(0) == 20) {
                                    GameCanvas.hero.setAnimation(0, 21, 0);
                                    targetIndex = i;
                                } else if (GameCanvas.hero.getAnimType(0) != 15) {
                                    GameCanvas.hero.setAnimation(0, 0, 0);
                                    targetIndex = i;
                                }
                            } else {
                                // Sideways push-out. Moving right puts the hero's right body edge
                                // on the sprite's left body edge. Example: sprite edge 100, hero
                                // bodyX 2 and width 12 gives hero X 86. Moving left puts the
                                // hero's left body edge on the sprite's right body edge. With velX
                                // 0 the hero is not moved.
                                if (GameCanvas.hero.getVelX(0) > 0) {
                                    GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                        GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                        GameCanvas.hero.getWorldY(0));
                                } else if (GameCanvas.hero.getVelX(0) < 0) {
                                    GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                        getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                        GameCanvas.hero.getWorldY(0));
                                }
                            }
                        } else {
                            // In animation 6 or 17 the hero always lands on the surface and
                            // switches to 15, even without the previous-position test.
                            GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), 
                                getWorldY(i) + getBodyY(i));
                            GameCanvas.hero.setAnimation(0, 15, 0);
                            targetIndex = i;
                        }
                    } else {
                        // Not falling (velY <= 0): exact equality with the surface means the hero
                        // is standing on it, so the claim is kept. Otherwise the contact is
                        // treated as sideways.
                        if (GameCanvas.hero.getWorldY(0) == getWorldY(i) + getBodyY(i)) {
                            targetIndex = i;
                        } else {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                        }
                    }
                } else if (targetIndex == i) {
                    targetIndex = -1;
                }
            } else if (targetIndex == i) {
                targetIndex = -1;
            }
        }
        else if (getTypeId(i) == 105) {
            // Uses the same contact resolution as type 104, but with no stomp check and no
            // animation-type guard around it.
            if (GameConstants.touchesPlayer(this, i)) {
                if (GameCanvas.hero.getVelY(0) > 0) {
                    if (GameCanvas.hero.getAnimType(0) != 6 && GameCanvas.hero.getAnimType(0) != 17) {
                        if (GameCanvas.hero.getWorldY(0) - GameCanvas.hero.getVelY(0) < 
                            getWorldY(i) + getBodyY(i)) {
                            GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), 
                                getWorldY(i) + getBodyY(i));
                            if (GameCanvas.hero.getAnimType(0) == 19 || GameCanvas.hero.getAnimType(0) == 20) {
                                GameCanvas.hero.setAnimation(0, 21, 0);
                                targetIndex = i;
                            } else if (GameCanvas.hero.getAnimType(0) != 15) {
                                GameCanvas.hero.setAnimation(0, 0, 0);
                                targetIndex = i;
                            }
                            // Only a landing while holding the key and all four treasures switches
                            // the platform to animation 1. The animation system is then expected
                            // to advance it to 2, which the block below acts on.
                            if (GameCanvas.hasKey && GameCanvas.hasTreasure1 && 
                                GameCanvas.hasTreasure2 && GameCanvas.hasTreasure3 && 
                                GameCanvas.hasTreasure4) {
                                setAnimation(i, 1, 0);
                            }
                        } else {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                        }
                    } else {
                        // Same as the landing branch above, but without the previous-position
                        // test, as for type 104.
                        GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), 
                            getWorldY(i) + getBodyY(i));
                        GameCanvas.hero.setAnimation(0, 15, 0);
                        targetIndex = i;
                        if (GameCanvas.hasKey && GameCanvas.hasTreasure1 && 
                            GameCanvas.hasTreasure2 && GameCanvas.hasTreasure3 && 
                            GameCanvas.hasTreasure4) {
                            setAnimation(i, 1, 0);
                        }
                    }
                } else {
                    // Standing exactly on the surface keeps the claim; any other non-falling
                    // contact is pushed out sideways.
                    if (GameCanvas.hero.getWorldY(0) == getWorldY(i) + getBodyY(i)) {
                        targetIndex = i;
                    } else {
                        if (GameCanvas.hero.getVelX(0) > 0) {
                            GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                GameCanvas.hero.getWorldY(0));
                        } else if (GameCanvas.hero.getVelX(0) < 0) {
                            GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                GameCanvas.hero.getWorldY(0));
                        }
                    }
                }
            } else if (targetIndex == i) {
                targetIndex = -1;
            }
            
            // This check runs every call, whether or not there is contact. After level 4 the level
            // wraps to 0 and inGame is cleared; otherwise the level advances by one. Both paths
            // set loadPending and screenState 5.
            if (getAnimType(i) == 2) {
                if (GameConstants.level == 4) {
                    GameConstants.level = 0;
                    GameCanvas.inGame = false;
                } else {
                    GameConstants.level++;
                }
                GameCanvas.loadPending = true;
                GameCanvas.screenState = 5;
            }
        }
    }

    /**
     * Handler for groupMiddle. Type 106 can be broken by stomping, by hitting it from below, or by
     * hero animation 25 or frame 33. Type 107 breaks only after a landing that set pendingRelease.
     * Type 108 only blocks sideways. After the type branch, every slot is also tested against the
     * linked type 110 sprite.
     */
    private void updateBlock(int i) {
        if (getTypeId(i) == 106) {
            if (getAnimType(i) == 0) {
                // Unlike type 104, a stomp here spawns no item; it only starts the break animation
                // and puts the hero into animation 16.
                if (GameConstants.isStomped(this, i)) {
                    setAnimation(i, 1, 0);
                    GameCanvas.hero.setAnimation(0, 16, 0);
                }
                
                if (GameConstants.touchesPlayer(this, i)) {
                    if (GameCanvas.hero.getVelY(0) > 0) {
                        // Same from-above test as in updateByType, but here animations 6 and 17
                        // also go through it before being mapped to 15.
                        if (GameCanvas.hero.getWorldY(0) - GameCanvas.hero.getVelY(0) < 
                            getWorldY(i) + getBodyY(i)) {
                            GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), 
                                getWorldY(i) + getBodyY(i));
                            if (GameCanvas.hero.getAnimType(0) == 6 || GameCanvas.hero.getAnimType(0) == 17) {
                                GameCanvas.hero.setAnimation(0, 15, 0);
                                targetIndex = i;
                            } else if (GameCanvas.hero.getAnimType(0) == 19 || GameCanvas.hero.getAnimType(0) == 20) {
                                GameCanvas.hero.setAnimation(0, 21, 0);
                                targetIndex = i;
                            } else if (GameCanvas.hero.getAnimType(0) != 15) {
                                GameCanvas.hero.setAnimation(0, 0, 0);
                                targetIndex = i;
                            }
                        } else {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                        }
                    } else if (GameCanvas.hero.getVelY(0) < 0) {
                        if (GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getBodyY(0) - 
                            GameCanvas.hero.getVelY(0) > getWorldY(i)) {
                            setAnimation(i, 1, 0);
                            GameCanvas.hero.setAnimation(0, 7, 0);
                        } else {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                        }
                    } else {
                        // The not-moving-vertically branch also handles velY 0. The checks below
                        // run only when the hero is not standing exactly on the surface.
                        if (GameCanvas.hero.getWorldY(0) == getWorldY(i) + getBodyY(i)) {
                            targetIndex = i;
                        } else if (GameCanvas.hero.getAnimType(0) == 2) {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                            GameCanvas.hero.setAnimation(0, 16, 0);
                        } else if (GameCanvas.hero.getAnimType(0) == 25) {
                            setAnimation(i, 1, 0);
                        } else {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                        }
                        
                        // Runs after whichever branch above was taken. Frame 33 during non-falling
                        // contact drops this slot's claim and starts the break.
                        if (GameCanvas.hero.getFrameId(0) == 33) {
                            if (targetIndex == i) {
                                targetIndex = -1;
                            }
                            setAnimation(i, 1, 0);
                        }
                    }
                } else if (targetIndex == i) {
                    targetIndex = -1;
                }
            } else if (getAnimType(i) == 2) {
                setFree(i, true);
                if (targetIndex == i) {
                    targetIndex = -1;
                }
                GameCanvas.effectsB.spawn(getWorldX(i), getWorldY(i), 
                    (short) 99, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        }
        else if (getTypeId(i) == 107) {
            if (getAnimType(i) == 0) {
                if (GameConstants.touchesPlayer(this, i)) {
                    if (GameCanvas.hero.getVelY(0) > 0) {
                        if (GameCanvas.hero.getWorldY(0) - GameCanvas.hero.getVelY(0) < 
                            getWorldY(i) + getBodyY(i)) {
                            GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), 
                                getWorldY(i) + getBodyY(i));
                            if (GameCanvas.hero.getAnimType(0) == 6) {
                                GameCanvas.hero.setAnimation(0, 15, 0);
                                targetIndex = i;
                            } else if (GameCanvas.hero.getAnimType(0) == 17) {
                                // Arms the release that the frame-33 check below waits for; the
                                // landing from 6 just above does not.
                                pendingRelease = true;
                                GameCanvas.hero.setAnimation(0, 15, 0);
                                targetIndex = i;
                            } else if (GameCanvas.hero.getAnimType(0) == 19 || GameCanvas.hero.getAnimType(0) == 20) {
                                GameCanvas.hero.setAnimation(0, 21, 0);
                                targetIndex = i;
                            } else if (GameCanvas.hero.getAnimType(0) != 15) {
                                GameCanvas.hero.setAnimation(0, 0, 0);
                                targetIndex = i;
                            }
                        } else {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                        }
                    } else {
                        if (GameCanvas.hero.getWorldY(0) == getWorldY(i) + getBodyY(i)) {
                            targetIndex = i;
                        } else if (GameCanvas.hero.getAnimType(0) == 2) {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                            GameCanvas.hero.setAnimation(0, 16, 0);
                        } else if (GameCanvas.hero.getAnimType(0) == 25) {
                            setAnimation(i, 1, 0);
                        } else {
                            if (GameCanvas.hero.getVelX(0) > 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                                    GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                                    GameCanvas.hero.getWorldY(0));
                            } else if (GameCanvas.hero.getVelX(0) < 0) {
                                GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                                    getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                                    GameCanvas.hero.getWorldY(0));
                            }
                        }
                        
                        // Unlike type 106, frame 33 breaks this block only when pendingRelease was
                        // armed by an earlier landing from animation 17.
                        if (pendingRelease && GameCanvas.hero.getFrameId(0) == 33) {
                            if (targetIndex == i) {
                                targetIndex = -1;
                            }
                            setAnimation(i, 1, 0);
                        }
                        // The flag survives only while the hero stays in animation 15, so once the
                        // landed state ends the next frame 33 cannot break the block.
                        if (GameCanvas.hero.getAnimType(0) != 15) {
                            pendingRelease = false;
                        }
                    }
                } else if (targetIndex == i) {
                    targetIndex = -1;
                }
            } else if (getAnimType(i) == 2) {
                // Frees the slot and spawns effect 99 at its position.
                setFree(i, true);
                GameCanvas.effectsB.spawn(getWorldX(i), getWorldY(i), 
                    (short) 99, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        }
        else if (getTypeId(i) == 108) {
            // Type 108 stops the hero only horizontally and never sets targetIndex, though it
            // still clears it if it equals this slot.
            if (GameConstants.touchesPlayer(this, i)) {
                if (GameCanvas.hero.getVelX(0) > 0) {
                    GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) - 
                        GameCanvas.hero.getBodyX(0) - GameCanvas.hero.getBodyWidth(0), 
                        GameCanvas.hero.getWorldY(0));
                } else if (GameCanvas.hero.getVelX(0) < 0) {
                    GameCanvas.hero.setPosition(0, getWorldX(i) + getBodyX(i) + 
                        getBodyWidth(i) - GameCanvas.hero.getBodyX(0), 
                        GameCanvas.hero.getWorldY(0));
                }
            } else if (targetIndex == i) {
                targetIndex = -1;
            }
        }
        
        // Runs for every type in this group, including the ones handled above, whenever a type 110
        // sprite is linked.
        if (linkedIndex >= 0) {
            if (GameConstants.touchesBox(this, i)) {
                // On a hit the linked groupUpper sprite goes to animation 2. It is placed 6 px
                // outside the block's body on the side it approached from; velX 0 counts as
                // approaching from the right.
                GameCanvas.groupUpper.setAnimation(linkedIndex, 2, 0);
                if (GameCanvas.groupUpper.getVelX(linkedIndex) > 0) {
                    GameCanvas.groupUpper.setPosition(linkedIndex, 
                        getWorldX(i) + getBodyX(i) - 6, 
                        GameCanvas.groupUpper.getWorldY(linkedIndex));
                } else {
                    GameCanvas.groupUpper.setPosition(linkedIndex, 
                        getWorldX(i) + getBodyX(i) + getBodyWidth(i) + 6, 
                        GameCanvas.groupUpper.getWorldY(linkedIndex));
                }
                // Type 108 is removed outright with effect 99; any other type starts animation 1
                // instead.
                if (getTypeId(i) == 108) {
                    setFree(i, true);
                    GameCanvas.effectsB.spawn(getWorldX(i), getWorldY(i), 
                        (short) 99, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                } else {
                    setAnimation(i, 1, 0);
                }
            }
        }
    }

    /**
     * Handler for groupUpper. Types 111 and 112 move the hero down or up through animStep. Type
     * 110 can be grabbed and carried, and stops on tile collisions. Type 109 is picked up once and
     * then follows the hero.
     */
    private void updateMechanism(int i) {
        if (getTypeId(i) == 111) {
            // Needs contact and the hero's body to lie horizontally within the sprite's body, with
            // 4 px slack on each side. Example: for a sprite body from 100 to 132, the hero's left
            // edge must be at least 96 and its right edge at most 136.
            if (GameConstants.touchesPlayer(this, i) &&
                GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) + 4 >= getWorldX(i) + getBodyX(i) &&
                GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) + GameCanvas.hero.getBodyWidth(0) - 4 <= 
                getWorldX(i) + getBodyX(i) + getBodyWidth(i)) {
                touchedIndex = i;
                // Pressing down centres the hero on the sprite's X, starts the sequence only if it
                // is idle, and sets hero animation 0.
                if (GameCanvas.selectedAction == GameConstants.actionDown) {
                    GameCanvas.hero.setPosition(0, getWorldX(i), GameCanvas.hero.getWorldY(0));
                    if (animStep == 0) {
                        animStep = 1;
                    }
                    GameCanvas.hero.setAnimation(0, 0, 0);
                }
                // Each call from 1 to 11 increments the counter and moves the hero down 2 px: 11
                // calls, 22 px in total. On reaching 12, transitionSize is set to 1. The counter
                // then stays at 12, so both branches stop.
                if (animStep > 0 && animStep < 12) {
                    animStep++;
                    GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), GameCanvas.hero.getWorldY(0) + 2);
                    if (animStep == 12) {
                        GameCanvas.transitionSize = 1;
                    }
                } else if (animStep < 0) {
                    animStep--;
                    GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), GameCanvas.hero.getWorldY(0) - 2);
                    if (animStep < -8) {
                        animStep = 0;
                    }
                }
            } else if (touchedIndex == i) {
                touchedIndex = -1;
            }
        }
        else if (getTypeId(i) == 112) {
            if (GameConstants.touchesPlayer(this, i) &&
                GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) + 4 >= getWorldX(i) + getBodyX(i) &&
                GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) + GameCanvas.hero.getBodyWidth(0) - 4 <= 
                getWorldX(i) + getBodyX(i) + getBodyWidth(i)) {
                touchedIndex = i;
                if (GameCanvas.selectedAction == GameConstants.actionUp) {
                    GameCanvas.hero.setPosition(0, getWorldX(i), GameCanvas.hero.getWorldY(0));
                    if (animStep == 0) {
                        animStep = 1;
                    }
                    GameCanvas.hero.setAnimation(0, 0, 0);
                }
                if (animStep > 0 && animStep < 9) {
                    animStep++;
                    GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), GameCanvas.hero.getWorldY(0) - 2);
                    if (animStep == 9) {
                        GameCanvas.transitionSize = 1;
                    }
                } else if (animStep < 0) {
                    animStep--;
                    GameCanvas.hero.setPosition(0, GameCanvas.hero.getWorldX(0), GameCanvas.hero.getWorldY(0) + 2);
                    if (animStep < -16) {
                        animStep = 0;
                    }
                }
            } else if (touchedIndex == i) {
                touchedIndex = -1;
            }
        }
        else if (getTypeId(i) == 110) {
            // A grab needs contact, hero animation 1 and a free chain. It links this slot and puts
            // the hero into animation 18.
            if (GameConstants.touchesPlayer(this, i) && GameCanvas.hero.getAnimType(0) == 1 && chainState == 0) {
                chainState = 1;
                linkedIndex = i;
                GameCanvas.hero.setAnimation(0, 18, 0);
            }
            
            // Tile test at the leading body edge, at two heights: worldY and worldY + bodyY. A hit
            // (collision value 1) unlinks the chain state and starts animation 2, but leaves
            // linkedIndex as it is.
            if (getVelX(i) < 0) {
                if (MapView.getCollision(getWorldX(i) + getBodyX(i), getWorldY(i)) == 1 ||
                    MapView.getCollision(getWorldX(i) + getBodyX(i), getWorldY(i) + getBodyY(i)) == 1) {
                    chainState = 0;
                    setAnimation(i, 2, 0);
                    // Moves the left body edge to the tile boundary just right of the wall.
                    // Example: worldX 37, bodyX 2 gives edge 39, which rounds down to 32 and then
                    // becomes 48, so worldX becomes 46. Integer division rounds toward zero, so
                    // this snapping assumes non-negative coordinates.
                    setPosition(i, (getWorldX(i) + getBodyX(i)) / 16 * 16 - getBodyX(i) + 16, getWorldY(i));
                }
            } else if (getVelX(i) > 0) {
                if (MapView.getCollision(getWorldX(i) + getBodyX(i) + getBodyWidth(i), getWorldY(i)) == 1 ||
                    MapView.getCollision(getWorldX(i) + getBodyX(i) + getBodyWidth(i), getWorldY(i) + getBodyY(i)) == 1) {
                    chainState = 0;
                    setAnimation(i, 2, 0);
                    // Moves the right body edge down to a tile boundary. Example: worldX 40, bodyX
                    // 2, width 12 gives edge 54, which rounds down to 48, so worldX becomes 34.
                    setPosition(i, (getWorldX(i) + getBodyX(i) + getBodyWidth(i)) / 16 * 16 - 
                        (getBodyX(i) + getBodyWidth(i)), getWorldY(i));
                }
            }
            
            // While falling, a tile hit at (worldX, worldY) lands the sprite. This fully unlinks
            // it, resets it to animation 0 and snaps worldY down to a multiple of 16; for example,
            // 93 becomes 80.
            if (getVelY(i) > 0) {
                if (MapView.getCollision(getWorldX(i), getWorldY(i)) == 1) {
                    chainState = 0;
                    linkedIndex = -1;
                    setAnimation(i, 0, 0);
                    setPosition(i, getWorldX(i), getWorldY(i) / 16 * 16);
                }
            }
            
            // Only while held (state 1) does the sprite follow the hero. State 2 stops the
            // following, and it is entered when the hero reaches frame 38, at which point the
            // sprite copies the hero's visible flag and starts animation 1.
            if (chainState == 1 && linkedIndex == i) {
                if (GameCanvas.hero.getFrameId(0) == 38) {
                    setVisible(i, GameCanvas.hero.isVisible(0));
                    setAnimation(i, 1, 0);
                    chainState = 2;
                }
                // The hero's visible flag picks the side. The offset is 15 px while the hero is in
                // animation 7 and 7 px otherwise, always 18 px above the hero's worldY.
                if (GameCanvas.hero.getAnimType(0) == 7) {
                    if (GameCanvas.hero.isVisible(0)) {
                        setPosition(i, GameCanvas.hero.getWorldX(0) + 15, GameCanvas.hero.getWorldY(0) - 18);
                    } else {
                        setPosition(i, GameCanvas.hero.getWorldX(0) - 15, GameCanvas.hero.getWorldY(0) - 18);
                    }
                } else {
                    if (GameCanvas.hero.isVisible(0)) {
                        setPosition(i, GameCanvas.hero.getWorldX(0) + 7, GameCanvas.hero.getWorldY(0) - 18);
                    } else {
                        setPosition(i, GameCanvas.hero.getWorldX(0) - 7, GameCanvas.hero.getWorldY(0) - 18);
                    }
                }
            }
        }
        else if (getTypeId(i) == 109) {
            // Before hasKey is set, contact sets it. After that, every call places this sprite 15
            // px beyond the hero's right body edge (or before the left one) and 6 px above the
            // body top. The hero's current velocity is subtracted, and the sprite's visible flag
            // is set opposite to the hero's.
            if (GameCanvas.hasKey) {
                if (GameCanvas.hero.isVisible(0)) {
                    setVisible(i, false);
                    setPosition(i, GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) + 
                        GameCanvas.hero.getBodyWidth(0) - GameCanvas.hero.getVelX(0) + 15, 
                        GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getBodyY(0) - GameCanvas.hero.getVelY(0) - 6);
                } else {
                    setVisible(i, true);
                    setPosition(i, GameCanvas.hero.getWorldX(0) + GameCanvas.hero.getBodyX(0) - 
                        GameCanvas.hero.getVelX(0) - 15, 
                        GameCanvas.hero.getWorldY(0) + GameCanvas.hero.getBodyY(0) - GameCanvas.hero.getVelY(0) - 6);
                }
            } else if (GameConstants.touchesPlayer(this, i)) {
                GameCanvas.hasKey = true;
            }
        }
    }

    /**
     * Handler for groupTop. When idle, most types flip their visible flag as they cross a column
     * threshold. They react to stomps and side contact with the hero, and may trigger, hurt or
     * trap the hero. Any slot moving down far below the view is freed at the end.
     */
    private void updateWalker(int i) {
        if (getTypeId(i) == 117) {
            // Type 117 is simply removed when stomped.
            if (GameConstants.isStomped(this, i)) {
                setFree(i, true);
            }
        }
        else if (getTypeId(i) == 113 || getTypeId(i) == 118 || getTypeId(i) == 115) {
            if (getAnimType(i) == 0) {
                // The column is layer when layer >= 0, and otherwise 127 + getExtra. The flag
                // becomes true past column*16 + 16 and false before column*16 - 16, and it is
                // unchanged in between. Example: layer 10 gives thresholds 176 and 144.
                if (getLayer(i) >= 0) {
                    if (getWorldX(i) > getLayer(i) * 16 + 16) {
                        setVisible(i, true);
                    } else if (getWorldX(i) < getLayer(i) * 16 - 16) {
                        setVisible(i, false);
                    }
                } else {
                    if (getWorldX(i) > (127 + getExtra(i)) * 16 + 16) {
                        setVisible(i, true);
                    } else if (getWorldX(i) < (127 + getExtra(i)) * 16 - 16) {
                        setVisible(i, false);
                    }
                }
                
                // A stomp puts the hero into animation 16 and this sprite into 1. The sprite's
                // visible flag is set opposite to the hero's, and effect 99 is spawned into
                // effectsB.
                if (GameConstants.isStomped(this, i) && getAnimType(i) == 0) {
                    GameCanvas.hero.setAnimation(0, 16, 0);
                    setAnimation(i, 1, 0);
                    setVisible(i, !GameCanvas.hero.isVisible(0));
                    GameCanvas.effectsB.spawn(getWorldX(i), getWorldY(i), 
                        (short) 99, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                }
                
                // Side contact, unless the hero is already in animation 22 or 5. The hero's
                // visible flag is set by which side it is on (true when its X is at or right of
                // the sprite's), then the hero goes to animation 22.
                if (GameConstants.touchesPlayer(this, i) && GameCanvas.hero.getAnimType(0) != 22 && 
                    GameCanvas.hero.getAnimType(0) != 5) {
                    if (GameCanvas.hero.getWorldX(0) >= getWorldX(i)) {
                        GameCanvas.hero.setVisible(0, true);
                    } else {
                        GameCanvas.hero.setVisible(0, false);
                    }
                    GameCanvas.hero.setAnimation(0, 22, 0);
                }
            }
        }
        else if (getTypeId(i) == 116) {
            // Type 116 uses the same thresholds, but between them it can also trigger: the hero
            // within 10 px vertically and 50 px horizontally (both exclusive) sets its facing flag
            // and animation 2.
            if (getAnimType(i) == 0) {
                if (getLayer(i) >= 0) {
                    if (getWorldX(i) > getLayer(i) * 16 + 16) {
                        setVisible(i, true);
                    } else if (getWorldX(i) < getLayer(i) * 16 - 16) {
                        setVisible(i, false);
                    } else if (GameCanvas.hero.getWorldY(0) > getWorldY(i) - 10 && 
                              GameCanvas.hero.getWorldY(0) < getWorldY(i) + 10) {
                        if (GameCanvas.hero.getWorldX(0) > getWorldX(i) - 50 && 
                           GameCanvas.hero.getWorldX(0) < getWorldX(i) + 50) {
                            if (GameCanvas.hero.getWorldX(0) > getWorldX(i)) {
                                setVisible(i, false);
                            } else {
                                setVisible(i, true);
                            }
                            setAnimation(i, 2, 0);
                        }
                    }
                } else {
                    if (getWorldX(i) > (127 + getExtra(i)) * 16 + 16) {
                        setVisible(i, true);
                    } else if (getWorldX(i) < (127 + getExtra(i)) * 16 - 16) {
                        setVisible(i, false);
                    } else if (GameCanvas.hero.getWorldY(0) > getWorldY(i) - 10 && 
                              GameCanvas.hero.getWorldY(0) < getWorldY(i) + 10) {
                        if (GameCanvas.hero.getWorldX(0) > getWorldX(i) - 50 && 
                           GameCanvas.hero.getWorldX(0) < getWorldX(i) + 50) {
                            if (GameCanvas.hero.getWorldX(0) > getWorldX(i)) {
                                setVisible(i, false);
                            } else {
                                setVisible(i, true);
                            }
                            setAnimation(i, 2, 0);
                        }
                    }
                }
                
                if (GameConstants.touchesPlayer(this, i) && GameCanvas.hero.getAnimType(0) != 22 && 
                    GameCanvas.hero.getAnimType(0) != 5) {
                    if (GameCanvas.hero.getWorldX(0) >= getWorldX(i)) {
                        GameCanvas.hero.setVisible(0, true);
                    } else {
                        GameCanvas.hero.setVisible(0, false);
                    }
                    GameCanvas.hero.setAnimation(0, 22, 0);
                }
            } else if (getAnimType(i) == 4) {
                // Animation 4 hurts the hero only while hurtTimer is 0, setting it to 1 and taking
                // a life. At zero lives the game ends, with the same load flags as finishing the
                // last level.
                if (GameCanvas.hurtTimer == 0 && GameConstants.touchesPlayer(this, i)) {
                    GameCanvas.hurtTimer = 1;
                    GameCanvas.lives--;
                    if (GameCanvas.lives <= 0) {
                        GameCanvas.inGame = false;
                        GameCanvas.loadPending = true;
                        GameCanvas.screenState = 5;
                    }
                }
            } else if (getAnimType(i) == 2) {
                // In animation 2 the sprite still pushes the hero into animation 22 on contact, as
                // in the idle state.
                if (GameConstants.touchesPlayer(this, i) && GameCanvas.hero.getAnimType(0) != 22 && 
                    GameCanvas.hero.getAnimType(0) != 5) {
                    if (GameCanvas.hero.getWorldX(0) >= getWorldX(i)) {
                        GameCanvas.hero.setVisible(0, true);
                    } else {
                        GameCanvas.hero.setVisible(0, false);
                    }
                    GameCanvas.hero.setAnimation(0, 22, 0);
                }
            }
            
            // Checked after the state branches, in any animation except 1 and 3, so a triggered or
            // hurting type 116 can still be stomped.
            if (GameConstants.isStomped(this, i) && getAnimType(i) != 1 && getAnimType(i) != 3) {
                GameCanvas.hero.setAnimation(0, 16, 0);
                setAnimation(i, 1, 0);
                setVisible(i, !GameCanvas.hero.isVisible(0));
                GameCanvas.effectsB.spawn(getWorldX(i), getWorldY(i), 
                    (short) 99, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        }
        else if (getTypeId(i) == 114) {
            // Type 114 inverts the visibility flags, and for a negative layer its column is 256 +
            // layer rather than using getExtra. It triggers when the hero is not in animation 8,
            // lies more than 20 but less than 100 px below it, and is within 50 px horizontally.
            if (getAnimType(i) == 0) {
                if (getLayer(i) >= 0) {
                    if (getWorldX(i) > getLayer(i) * 16 + 16) {
                        setVisible(i, false);
                    } else if (getWorldX(i) < getLayer(i) * 16 - 16) {
                        setVisible(i, true);
                    } else if (GameCanvas.hero.getAnimType(0) != 8 && 
                              GameCanvas.hero.getWorldY(0) > getWorldY(i) + 20) {
                        if (GameCanvas.hero.getWorldY(0) < getWorldY(i) + 100) {
                            if (GameCanvas.hero.getWorldX(0) > getWorldX(i) - 50 && 
                               GameCanvas.hero.getWorldX(0) < getWorldX(i) + 50) {
                                if (GameCanvas.hero.getWorldX(0) > getWorldX(i)) {
                                    setVisible(i, true);
                                } else {
                                    setVisible(i, false);
                                }
                                setAnimation(i, 1, 0);
                            }
                        }
                    }
                } else {
                    if (getWorldX(i) > (256 + getLayer(i)) * 16 + 16) {
                        setVisible(i, false);
                    } else if (getWorldX(i) < (256 + getLayer(i)) * 16 - 16) {
                        setVisible(i, true);
                    } else if (GameCanvas.hero.getAnimType(0) != 8 && 
                              GameCanvas.hero.getWorldY(0) > getWorldY(i) + 20) {
                        if (GameCanvas.hero.getWorldY(0) < getWorldY(i) + 100) {
                            if (GameCanvas.hero.getWorldX(0) > getWorldX(i) - 50 && 
                               GameCanvas.hero.getWorldX(0) < getWorldX(i) + 50) {
                                if (GameCanvas.hero.getWorldX(0) > getWorldX(i)) {
                                    setVisible(i, true);
                                } else {
                                    setVisible(i, false);
                                }
                                setAnimation(i, 1, 0);
                            }
                        }
                    }
                }
            } else if (getAnimType(i) == 1) {
                // While in animation 1, overlapping the hero forces hero animation 8 unless the
                // hero is already in 8 or 24.
                if (GameConstants.overlapsPlayer(this, i) && 
                    GameCanvas.hero.getAnimType(0) != 8 && GameCanvas.hero.getAnimType(0) != 24) {
                    GameCanvas.hero.setAnimation(0, 8, 0);
                }
            }
        }
        else if (getAnimType(i) == 0) {
            // Any other type only gets the idle visibility toggling, using the same thresholds as
            // types 113, 115 and 118.
            if (getLayer(i) >= 0) {
                if (getWorldX(i) > getLayer(i) * 16 + 16) {
                    setVisible(i, true);
                } else if (getWorldX(i) < getLayer(i) * 16 - 16) {
                    setVisible(i, false);
                }
            } else {
                if (getWorldX(i) > (127 + getExtra(i)) * 16 + 16) {
                    setVisible(i, true);
                } else if (getWorldX(i) < (127 + getExtra(i)) * 16 - 16) {
                    setVisible(i, false);
                }
            }
        }
        
        // Boundary check
        if (getVelY(i) > 0 && getWorldY(i) > MapView.getOffsetY() + GameConstants.screenHeight + 50) {
            // Applies to every type in this group: a slot moving down whose worldY lies more than
            // 50 px below the viewport bottom (offsetY + screenHeight) is released.
            setFree(i, true);
        }
    }

    /**
     * Handler for effectsB. Type 98 is freed once its animation reaches 2 or 3. Every other type
     * is a short-lived pickup that disappears after 60 frames or when touched.
     */
    private void updateTimed(int i) {
        if (getTypeId(i) == 98) {
            if (getAnimType(i) == 2 || getAnimType(i) == 3) {
                setFree(i, true);
            }
        } else {
            // spriteTimers is indexed by slot number and shared with GameCanvas. It must be at
            // least as long as this table, and it is reset to 0 whenever this method frees the
            // slot, so a reused slot starts counting from zero.
            GameCanvas.spriteTimers[i]++;
            // Starting from 0, the 61st call makes the count 61, which exceeds 60 and frees the
            // slot.
            if (GameCanvas.spriteTimers[i] > 60) {
                setFree(i, true);
                GameCanvas.spriteTimers[i] = 0;
            }
            
            if (GameConstants.touchesPlayer(this, i)) {
                // A touched pickup scores 10 and spawns effect 98, variant 0, into this same
                // effectsB table.
                GameCanvas.scoreDelta += 10;
                int fxX = getWorldX(i);
                int fxY = getWorldY(i);
                setFree(i, true);
                GameCanvas.effectsB.spawn(fxX, fxY, (short) 98, 
                    (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                // Reset so that the next sprite placed in this slot gets the full lifetime.
                GameCanvas.spriteTimers[i] = 0;
            }
        }
    }
    
    /**
     * Picks the handler by reference identity with the six GameCanvas groups; an instance matching
     * none of them does nothing. move runs first in every case. The handlers subtract the current
     * velocity from the position to recover where the hero was before this step, so the collision
     * tests rely on movement having already been applied this frame.
     */
    public void update(int i) {
        if (this == GameCanvas.groupTop) {
            move(i);
            updateWalker(i);
        } else if (this == GameCanvas.groupUpper) {
            move(i);
            updateMechanism(i);
        } else if (this == GameCanvas.groupMiddle) {
            move(i);
            updateBlock(i);
        } else if (this == GameCanvas.groupLower) {
            move(i);
            updateByType(i);
        } else if (this == GameCanvas.effectsA) {
            move(i);
            collectItem(i);
        } else if (this == GameCanvas.effectsB) {
            move(i);
            updateTimed(i);
        }
    }
}
