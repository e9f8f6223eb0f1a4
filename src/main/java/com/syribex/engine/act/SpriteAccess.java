/*
 * Declares an empty base class, which GameConstants extends without gaining members.
 */
package com.syribex.engine.act;

public class SpriteAccess
{
}
