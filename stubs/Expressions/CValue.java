// A plain stand-in for the game engine's runtime, not the engine: a value, int, double or string.
package Expressions;

public class CValue {

	private double number;
	private boolean integer;
	private String string;

	public CValue(int value) {
		forceInt(value);
	}

	public CValue(double value) {
		forceDouble(value);
	}

	public void forceInt(int value) {
		number = value;
		integer = true;
		string = null;
	}

	public void forceDouble(double value) {
		number = value;
		integer = false;
		string = null;
	}

	public void forceString(String value) {
		string = value;
	}

	public int getInt() {
		return (int) number;
	}

	public double getDouble() {
		return number;
	}

	public String getString() {
		if (string != null)
			return string;
		return integer ? String.valueOf((int) number) : String.valueOf(number);
	}
}
