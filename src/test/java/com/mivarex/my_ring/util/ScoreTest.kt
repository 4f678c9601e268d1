package com.mivarex.my_ring.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ScoreTest {

    @Test
    fun aCoefficientScoresItsShareOfTwentyFive() {
        // 10 below the two-week HRV: half of 25, rounded half to even
        assertEquals(12.0, hrvScore(40.0, 50.0).score, 0.0)
        assertEquals(19.0, hrvScore(50.0, 50.0).score, 0.0)
        assertEquals(12.0, (-1.2).temperatureFluctuationScore().score, 0.0)
    }
}
