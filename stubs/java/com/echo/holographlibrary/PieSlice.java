/*
 * Small replacement written for this project for the holographlibrary pie chart (not served by any
 * package registry): one slice of a PieGraph, its colour, title, value and the value
 * PieGraph.animateToGoalValues moves it to.
 */
package com.echo.holographlibrary;

public class PieSlice {

	private int color;
	private float value;
	private float goalValue;
	private String title;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	public void setGoalValue(float goalValue) {
		this.goalValue = goalValue;
	}

	public float getGoalValue() {
		return goalValue;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
