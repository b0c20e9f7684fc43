// A plain stand-in for the game engine's runtime, not the engine: one action call's parameters, already evaluated.
package Actions;

import RunLoop.CRun;

public class CActExtension {

	private final Object[] parameters;

	public CActExtension(Object... parameters) {
		this.parameters = parameters;
	}

	public String getParamExpString(CRun rh, int n) {
		return (String) parameters[n];
	}

	public int getParamExpression(CRun rh, int n) {
		return ((Number) parameters[n]).intValue();
	}

	public float getParamExpFloat(CRun rh, int n) {
		return ((Number) parameters[n]).floatValue();
	}
}
