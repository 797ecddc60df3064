/*
 * Tests the weighted roll by feeding the engine a fixed draw in place of a random number. The
 * crate helper builds rewards r0, r1 and so on from a list of weights, and the roll helper returns
 * the picked id. The draw is scaled to the weight total and compared against running sums of the
 * weights.
 */
package xyz.telsaza.crateloot.plugin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import xyz.telsaza.crateloot.api.model.CrateDefinition;
import xyz.telsaza.crateloot.api.model.RewardEntry;

/** The weighted roll that picks each crate reward. */
final class WeightedRollEngineTest {

    private static CrateDefinition crate(double... weights) {
        List<RewardEntry> rewards = new java.util.ArrayList<>();
        for (int index = 0; index < weights.length; index++) {
            rewards.add(new RewardEntry("r" + index, "item", weights[index], Map.of()));
        }
        return new CrateDefinition("c", "C", "k", true, "g", rewards);
    }

    private static String roll(double draw, CrateDefinition crate) {
        return new WeightedRollEngine(() -> draw).roll(crate).id();
    }

    @Test
    void theDrawWalksTheRunningSumsOfTheWeights() {
        CrateDefinition crate = crate(1, 3, 6);

        // The weights 1, 3 and 6 total 10, so the draw times 10 falls in [0,1) for r0, [1,4) for
        // r1 and [4,10) for r2. A draw of 0.35 gives 3.5 and picks r1, while 0.4 gives 4 and picks
        // r2.
        assertEquals("r0", roll(0.0, crate));
        assertEquals("r1", roll(0.35, crate));
        assertEquals("r2", roll(0.4, crate));
        assertEquals("r2", roll(0.999, crate));
        // A reward with weight 0 is never picked, even by a draw of 0.
        assertEquals("r1", roll(0.0, crate(0, 2)));
    }

    @Test
    void aCrateWithoutRewardsOrPositiveWeightsOrABadDrawIsRefused() {
        // The roll is refused for an empty reward list, for weights that are all zero, and for a
        // draw of 1.0, which lies outside [0,1).
        assertThrows(IllegalArgumentException.class, () -> roll(0.5, crate()));
        assertThrows(IllegalArgumentException.class, () -> roll(0.5, crate(0, 0)));
        assertThrows(IllegalArgumentException.class, () -> roll(1.0, crate(1)));
    }
}
