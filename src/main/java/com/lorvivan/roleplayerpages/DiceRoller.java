/*
 * Provides one shared random source for the whole process, created lazily under synchronization.
 * It is used to roll dice and to draw bounded integers.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.Random;

public class DiceRoller {

	private Random random;
	private Context context;
	private static DiceRoller instance;
	
	public static synchronized DiceRoller getInstance(Context ctx) {
		// Only the application context is kept, so the shared instance does not hold on to the
		// Activity that first asked for it.
		if (instance == null) instance = new DiceRoller(ctx.getApplicationContext());
		return instance;
	}

	public int rollDie(int faces) {
		// Shifts nextInt's range of 0 to faces-1 up by one, so rollDie(6) yields 1 to 6. Faces
		// must be positive, or Random.nextInt throws IllegalArgumentException.
		return randomBelow(faces) + 1;
	}
	public int randomBelow(int faces) {
		return random.nextInt(faces);
	}

	private DiceRoller(Context ctx) {
		context = ctx;
		random = new Random();
	}

}
