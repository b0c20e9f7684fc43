// A plain stand-in for the game engine's runtime, not the engine: the answer to a permission request.
package Runtime;

public abstract class PermissionsResultAction {

	public abstract void onGranted();

	public abstract void onDenied(String permission);
}
