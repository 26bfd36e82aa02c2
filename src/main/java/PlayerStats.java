/**
 * Position, shape and combat figures shared by the player and every enemy. Actor extends it, and
 * checkHit and aimAt read these fields through PlayerStats-typed parameters.
 */
public class PlayerStats {
    public int posX, posY, width, height, hitX, hitY, extraX, extraY, drawX, drawY, homeX, homeY;
    /**
     * x is the animation tick counter of the current state, not a position.
     */
    public int patrolRange, moveSpeed, x, pushDir;
    public byte state, mode;
    public boolean facingRight;
    public int level = 1, health, healthCap, energy, energyMax, attack, defense, range, reach;
    public int minAttack, maxAttack, progress, progressGoal, dropChance;
}
