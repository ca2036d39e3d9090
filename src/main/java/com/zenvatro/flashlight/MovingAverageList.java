package com.zenvatro.flashlight;

import java.util.ArrayList;

/**
 * Dedicated List for Moving Average use.
 */

public class MovingAverageList extends ArrayList<Float> {

	private final int max;

	// Default constructor with a LIMIT.
	public MovingAverageList() {
		this(10);
	}

	//Constructor with a given limit
	public MovingAverageList(int limit) {
		this.max = limit;
	}

	@Override
	public boolean add(Float object) {
		// Keeps only the newest max values by dropping the oldest; the default is 10.
		if (this.size() >= max) {
			remove(0);
		}
		return super.add(object);
	}

	public Float addAndGetAverage(Float newItem) {
		add(newItem);
		return getAverage();
	}

	public Float getAverage() {
		Float total_float = 0f;

		for(Float value: this){
			total_float += value;
		}

		// An empty list gives 0/0, which is NaN.
		return total_float / this.size();
	}
}
