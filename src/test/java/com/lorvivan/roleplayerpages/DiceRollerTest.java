/*
 * Rolls a six-sided die 600 times through the shared DiceRoller and checks every result is between
 * 1 and 6, every face appears, and a one-sided die gives 1.
 */
package com.lorvivan.roleplayerpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiceRollerTest {

    @Test
    public void rollDieStaysWithinItsFaces() {
        DiceRoller roller = DiceRoller.getInstance(RuntimeEnvironment.getApplication());
        // Seven slots let each face index directly by its value; slot 0 stays unused.
        boolean[] seen = new boolean[7];
        // With 600 rolls, the chance that some face never appears is at most 6 times (5/6)^600,
        // which is negligible.
        for (int i = 0; i < 600; i++) {
            int roll = roller.rollDie(6);
            assertTrue(roll >= 1 && roll <= 6);
            seen[roll] = true;
        }
        for (int face = 1; face <= 6; face++) {
            assertTrue("face " + face + " never rolled", seen[face]);
        }
        assertEquals(1, roller.rollDie(1));
    }
}
