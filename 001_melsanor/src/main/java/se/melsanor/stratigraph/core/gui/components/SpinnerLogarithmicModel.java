package se.melsanor.stratigraph.core.gui.components;

import javax.swing.SpinnerNumberModel;

/**
 * A number model method where the output value is logaritimic dependent on the numbers.
 */
public class SpinnerLogarithmicModel extends SpinnerNumberModel {

	private static final long serialVersionUID = 181228321886331161L;

	/**
	 * Makes a new Logaritimic number model.
	 * 
	 * @param value
	 * @param minimum
	 * @param maximum
	 */
	public SpinnerLogarithmicModel(double value, double minimum, double maximum) {
		
		// The step size of 1 is unused, since each step multiplies or divides by ten. With value
		// 0.5 and maximum 100, next gives 5, then 50, then null because 500 exceeds the bound.
		// Null tells the spinner it has reached the end.
		super(value, minimum, maximum, 1);
	}

	@Override
	public Object getNextValue() {

		Double next = getNumber().doubleValue() * 10;

		if ((getMaximum() != null) && (getMaximum().compareTo(next) < 0)) {
			return null;
		}

		if ((getMinimum() != null) && (getMinimum().compareTo(next) > 0)) {
			return null;
		}

		return next;
	}

	@Override
	public Object getPreviousValue() {

		Double previous = getNumber().doubleValue() / 10;

		if ((getMaximum() != null) && (getMaximum().compareTo(previous) < 0)) {
			return null;
		}

		if ((getMinimum() != null) && (getMinimum().compareTo(previous) > 0)) {
			return null;
		}

		return previous;
	}
}
