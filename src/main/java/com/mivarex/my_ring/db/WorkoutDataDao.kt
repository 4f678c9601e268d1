/*
 * Marks the interface for Room, which generates its implementation at compile time.
 */
package com.mivarex.my_ring.db

import androidx.room.Dao

@Dao
interface WorkoutDataDao
